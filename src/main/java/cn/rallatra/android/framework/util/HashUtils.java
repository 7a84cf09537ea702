/*
 * Hashes a byte array with MD5 and writes the 16-byte digest as hex text.
 */
package cn.rallatra.android.framework.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils
{
	/**
	 * The MD5 digest of the bytes as 32 lower-case hex digits.
	 */
	public static String hash(byte[] bytes)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest)
			{
				// The mask gives the byte's unsigned value, 0 to 255, and %02x pads it to two
				// digits, so 10 becomes 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
