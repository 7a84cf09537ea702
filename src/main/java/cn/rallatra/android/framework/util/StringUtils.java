/*
 * Static helpers for joining strings, checking for blank or empty, and comparing with null
 * tolerated.
 */
package cn.rallatra.android.framework.util;

public final class StringUtils
{
	/**
	 * Concatenates in order, so join("a","b","c") gives "abc". It needs at least one argument and
	 * a non-null first one, or it throws; a later null is appended as "null".
	 */
	public static String join(String... strings)
	{
		StringBuilder builder = new StringBuilder(strings[0]);
		for (int i = 1; i < strings.length; i++)
		{
			builder.append(strings[i]);
		}
		return builder.toString();
	}

	public static boolean isBlank(String value)
	{
		// A string of only whitespace counts as blank, since " " trims to length 0.
		return (value == null || value.trim().length() <= 0);
	}

	/**
	 * Only null and the empty string are empty; whitespace is not.
	 */
	public static boolean isEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

	public static boolean equals(String str1, String str2)
	{
		return isEqual(str1, str2);
	}

	/**
	 * Two nulls are equal through the reference check, while exactly one null gives false.
	 */
	public static boolean isEqual(String str1, String str2)
	{
		return str1 == str2 || equalsNullSafe(str1, str2);
	}

	public static String nullToEmpty(String value)
	{
		return value != null ? value : "";
	}

	public static boolean equalsNullSafe(String a, String b)
	{
		return a != null && a.equals(b);
	}

	public static boolean equalsIgnoreCaseNullSafe(String a, String b)
	{
		// A null first argument gives false, even when the second argument is null too.
		return a != null && a.equalsIgnoreCase(b);
	}
}
