package cn.rallatra.android.widget.shortcut;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class ShortcutUtils
{
	private static final String[] LAUNCHER_AUTHORITIES = {
			"com.android.launcher.settings", "com.android.launcher2.settings", "com.android.launcher3.settings" };

	/**
	 * Whether a launcher lists a shortcut titled with the app's label. False when no launcher
	 * lets the app read its favorites.
	 */
	public static boolean hasShortcut(Context context)
	{
		String title = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
		for (String authority : LAUNCHER_AUTHORITIES)
		{
			Cursor cursor = null;
			try
			{
				Uri uri = Uri.parse("content://" + authority + "/favorites?notify=true");
				cursor = context.getContentResolver().query(uri, new String[] { "title" }, "title=?", new String[] { title }, null);
				if (cursor != null && cursor.getCount() > 0)
				{
					return true;
				}
			}
			catch (Exception ignored)
			{
				// this launcher is absent or keeps its favorites private
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		return false;
	}
}
