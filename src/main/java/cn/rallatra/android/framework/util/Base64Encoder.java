package cn.rallatra.android.framework.util;

import android.util.Base64;

public final class Base64Encoder
{
	/**
	 * Standard Base64 on one line, with padding.
	 */
	public static StringBuffer encode(byte[] bytes)
	{
		return new StringBuffer(Base64.encodeToString(bytes, Base64.NO_WRAP));
	}
}
