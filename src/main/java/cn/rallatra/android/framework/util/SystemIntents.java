/*
 * Builds Android intents to install a package file, dial a number, send a text or write an email,
 * and starts the last three from the given Context. Each start method catches any exception from
 * startActivity, logs it under one tag and returns false, so the caller learns only whether the
 * start worked.
 */
package cn.rallatra.android.framework.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import cn.soldalix.groups.util.Logger;

public final class SystemIntents
{
	private final static String tag = "SystemFunction";

	/**
	 * Only builds the intent, which the caller must start; the data is a file URI for the given
	 * path with the package-archive MIME type.
	 */
	public static Intent createInstallIntent(File installerFile)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(installerFile), "application/vnd.android.package-archive");
		return intent;
	}

	public static boolean dialNumber(Context context, String phoneNumber)
	{
		// ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
		Uri uri = Uri.fromParts("tel", phoneNumber, null);
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);

		try
		{
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			Logger.error(tag, "toDial error", e);
			return false;
		}
		return true;
	}

	public static boolean sendSms(Context context, String phoneNumber, String content)
	{
		// A null number becomes empty, so the smsto URI can still be built.
		Uri uri = Uri.fromParts("smsto", StringUtils.nullToEmpty(phoneNumber), null);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		// The message body and forwarded flag are added only when content is non-null, while
		// exit_on_sent is added on every call.
		if (content != null)
		{
			intent.putExtra("sms_body", content);
			intent.putExtra("forwarded_message", true);
		}
		intent.putExtra("exit_on_sent", true);

		try
		{
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			Logger.error(tag, "toSendSMS error", e);
			return false;
		}

		return true;
	}

	public static boolean sendMail(Context context, String toEmail)
	{
		// Unlike in sendSms, a null address is passed to fromParts unchanged.
		Uri uri = Uri.fromParts("mailto", toEmail, null);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

		try
		{
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			Logger.error(tag, "toSendMail error", e);
			return false;
		}

		return true;
	}

}
