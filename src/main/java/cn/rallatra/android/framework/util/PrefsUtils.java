package cn.rallatra.android.framework.util;

import android.content.SharedPreferences;

/**
 * Saves preference edits: apply writes in the background, commit waits for the write.
 */
public final class PrefsUtils
{
	public static void apply(SharedPreferences.Editor editor)
	{
		editor.apply();
	}

	public static void applyCompat(SharedPreferences.Editor editor)
	{
		apply(editor);
	}

	public static boolean commit(SharedPreferences.Editor editor)
	{
		return editor.commit();
	}

	public static boolean commitEditor(SharedPreferences.Editor editor)
	{
		return commit(editor);
	}

	public static boolean save(SharedPreferences.Editor editor)
	{
		return commit(editor);
	}
}
