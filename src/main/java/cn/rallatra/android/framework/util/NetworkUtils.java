package cn.rallatra.android.framework.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Network state, external storage state and small file helpers. The network checks read the
 * context given to init; before it they report no network.
 */
public final class NetworkUtils
{
	private static Context appContext;

	public static void init(Context context)
	{
		appContext = context.getApplicationContext();
	}

	private static NetworkInfo getActiveNetwork()
	{
		if (appContext == null)
		{
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	public static boolean isNetworkAvailable()
	{
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isConnected()
	{
		return isNetworkAvailable();
	}

	public static boolean isNetworkConnected()
	{
		return isNetworkAvailable();
	}

	public static boolean isAvailable()
	{
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isAvailable();
	}

	/**
	 * Downloads start by themselves only while the active network is both available and
	 * connected (the background-data setting is always on since Android 4).
	 */
	public static boolean isAutoDownloadEnabled()
	{
		NetworkInfo info = getActiveNetwork();
		return info != null
				&& info.isAvailable() && info.isConnected();
	}

	public static boolean isNetworkUrl(String url)
	{
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isExternalStorageAvailable()
	{
		return isExternalStorageMounted();
	}

	public static boolean isStorageAvailable()
	{
		return isExternalStorageMounted();
	}

	public static boolean isSdcardAvailable()
	{
		return isExternalStorageMounted();
	}

	public static boolean isSdCardAvailable()
	{
		return isExternalStorageMounted();
	}

	public static void closeQuietly(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static boolean deleteFile(File file)
	{
		if (file == null || !file.exists())
		{
			return false;
		}
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				deleteFile(child);
			}
		}
		return file.delete();
	}

	/**
	 * Makes the folder and marks it with .nomedia, so the media scanner skips the app's files.
	 */
	public static void prepareDir(File dir)
	{
		if (dir == null)
		{
			return;
		}
		dir.mkdirs();
		File noMedia = new File(dir, ".nomedia");
		try
		{
			noMedia.createNewFile();
		}
		catch (IOException ignored)
		{
		}
	}

	public static void copyFile(File from, File to) throws IOException
	{
		InputStream in = new FileInputStream(from);
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
		}
		finally
		{
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	public static boolean fileExists(String path)
	{
		return path != null && new File(path).exists();
	}

	/**
	 * A file that exists and is not empty.
	 */
	public static boolean isValidFile(String path)
	{
		if (path == null)
		{
			return false;
		}
		File file = new File(path);
		return file.isFile() && file.length() > 0;
	}
}
