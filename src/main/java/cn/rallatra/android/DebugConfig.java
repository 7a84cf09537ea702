package cn.rallatra.android;

import android.util.Log;

/**
 * Debug output of the framework, turned on with the log level of the tag "DebugConfig"
 * (setprop log.tag.DebugConfig DEBUG).
 */
public final class DebugConfig
{
	public static boolean isEnabled()
	{
		return Log.isLoggable("DebugConfig", Log.DEBUG);
	}
}
