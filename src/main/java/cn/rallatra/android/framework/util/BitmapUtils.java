package cn.rallatra.android.framework.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapUtils
{
	/**
	 * Decodes with 2 bytes a pixel; null when the image does not fit in memory.
	 */
	public static Bitmap decodeResource(Resources resources, int id)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		try
		{
			return BitmapFactory.decodeResource(resources, id, options);
		}
		catch (OutOfMemoryError e)
		{
			return null;
		}
	}
}
