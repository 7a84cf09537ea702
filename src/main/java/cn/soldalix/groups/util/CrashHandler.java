/*
 * Acts as an uncaught-exception handler. It builds a text report with the crash time, thread, app
 * version, device, memory and storage figures and the stack trace. It logs the report and appends
 * it to crash.log on external storage when that storage is mounted. The handler that was the
 * default at construction is called afterwards, so the normal crash behaviour still follows. The
 * public static append helpers write key=value entries joined by the given separator, without a
 * trailing one.
 */
package cn.soldalix.groups.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把设备信息和异常堆栈追加到崩溃日志（getLogFile），再交给原来的处理器。
 * 日志在下次启动时由 VersionUpdateManager.uploadCrashLog 上传。
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final String dirName;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * @param dirName 外部存储下的日志目录名
     */
    public CrashHandler(Context context, String dirName) {
        // Keeps the application context when there is one, so a handler that lives as long as the
        // process does not hold on to an Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.dirName = dirName;
        // Read at construction, so this is whatever was the default before this instance is
        // installed. When it is null, uncaughtException only writes the log.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * 外部存储下 dirName/crash.log。
     */
    public static File getLogFile(String dirName) {
        return new File(new File(Environment.getExternalStorageDirectory(), dirName), "crash.log");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while building or writing the report is logged and swallowed, so the
        // original exception still reaches the previous handler.
        try {
            writeLog(thread, ex);
        } catch (Throwable t) {
            Log.e("CrashHandler", "write crash log failed", t);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void writeLog(Thread thread, Throwable ex) throws IOException {
        String separator = "\n";
        StringBuilder builder = new StringBuilder();
        // Each report starts with a dashed line carrying the local time and thread name, which
        // separates successive crashes in the appended file.
        builder.append("----- ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                .append(" thread=").append(thread.getName()).append(separator);
        try {
            // If the package lookup fails, the AppVersion line is simply left out.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            builder.append("AppVersion=").append(info.versionName).append("_").append(info.versionCode).append(separator);
        } catch (Exception ignored) {
        }
        // The helpers end without a separator, hence the explicit separator appends between the
        // groups.
        appendSystemInfo(context, builder, separator);
        builder.append(separator);
        appendMemoryInfo(context, builder, separator);
        builder.append(separator);
        appendStorageInfo(context, builder, separator);
        builder.append(separator);
        StringWriter stack = new StringWriter();
        ex.printStackTrace(new PrintWriter(stack));
        builder.append(stack).append(separator);
        // The report goes to logcat first, so it is seen even when external storage is
        // unavailable.
        Log.e("CrashHandler", builder.toString());

        // Without mounted external storage the file step is skipped, and the report exists only in
        // logcat.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }
        File file = getLogFile(dirName);
        File dir = file.getParentFile();
        // getParentFile can be null, so mkdirs is guarded. A directory that already exists is left
        // as it is.
        if (dir != null) {
            dir.mkdirs();
        }
        // Opens the file in append mode, so earlier reports stay until they are uploaded. The
        // writer is closed in finally even when the write throws.
        FileWriter writer = new FileWriter(file, true);
        try {
            writer.write(builder.toString());
        } finally {
            writer.close();
        }
    }

    /**
     * 机型与系统版本，每项一行 key=value，以 separator 分隔。
     */
    public static void appendSystemInfo(Context context, StringBuilder builder, String separator) {
        // Density is the last entry and gets no separator, matching the other helpers.
        builder.append("Manufacturer=").append(Build.MANUFACTURER).append(separator)
                .append("Model=").append(Build.MODEL).append(separator)
                .append("Device=").append(Build.DEVICE).append(separator)
                .append("Release=").append(Build.VERSION.RELEASE).append(separator)
                .append("SDK=").append(Build.VERSION.SDK_INT).append(separator)
                .append("Display=").append(Build.DISPLAY).append(separator)
                .append("Density=").append(context.getResources().getDisplayMetrics().density);
    }

    /**
     * 系统可用内存与本进程的堆（字节）。
     */
    public static void appendMemoryInfo(Context context, StringBuilder builder, String separator) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getSystemService may return null. In that case only the heap figures below are written.
        if (am != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            builder.append("AvailMem=").append(info.availMem).append(separator)
                    .append("TotalMem=").append(info.totalMem).append(separator)
                    .append("LowMemory=").append(info.lowMemory).append(separator)
                    .append("MemoryClass=").append(am.getMemoryClass()).append(separator);
        }
        Runtime rt = Runtime.getRuntime();
        // maxMemory is the heap limit for this process. totalMemory and freeMemory describe the
        // heap as currently allocated.
        builder.append("HeapMax=").append(rt.maxMemory()).append(separator)
                .append("HeapTotal=").append(rt.totalMemory()).append(separator)
                .append("HeapFree=").append(rt.freeMemory());
    }

    /**
     * 内部存储与外部存储的可用/总空间（字节）。
     */
    public static void appendStorageInfo(Context context, StringBuilder builder, String separator) {
        appendStat(builder, "Data", context.getFilesDir(), separator);
        builder.append(separator);
        // When external storage is not mounted, its state string is written instead, e.g.
        // External=unmounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            appendStat(builder, "External", Environment.getExternalStorageDirectory(), separator);
        } else {
            builder.append("External=").append(Environment.getExternalStorageState());
        }
    }

    private static void appendStat(StringBuilder builder, String name, File dir, String separator) {
        try {
            // StatFs throws IllegalArgumentException for a path it cannot stat. That case becomes
            // a single entry such as Data=unknown.
            StatFs stat = new StatFs(dir.getPath());
            builder.append(name).append("Avail=").append(stat.getAvailableBytes()).append(separator)
                    .append(name).append("Total=").append(stat.getTotalBytes());
        } catch (IllegalArgumentException e) {
            builder.append(name).append("=unknown");
        }
    }
}
