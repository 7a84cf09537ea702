/*
 * Sends log lines to logcat, and also appends them with a timestamp to app.log while a file writer
 * is open. Setup comes in steps that share static state: init(Context) stores the application
 * context, checkStorage records whether external storage is mounted, initLevel picks the
 * threshold, and openFile opens the writer. openFile does nothing unless the context and the
 * storage flag are both set, so those steps must run before it. The writer is read and replaced
 * only under the class lock, which openFile, closeFile and write all take.
 */
package cn.soldalix.groups.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 应用日志：写到 logcat，外部存储可用时同时追加到日志文件（getLogFile 给出，崩溃日志上传读取它）。
 */
public final class Logger {

    private static Context context;
    /**
     * checkStorage writes this flag without the class lock, and openFile reads it under that lock.
     */
    private static volatile boolean storageReady;
    /**
     * write drops any priority below this. It stays DEBUG until initLevel runs; at INFO, debug()
     * and d() output is dropped.
     */
    private static int level = Log.DEBUG;
    private static PrintWriter writer;
    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside write's synchronized block.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    private Logger() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** 服务启动时调用：沿用应用进程已给的 Context。 */
    public static void init() {
        checkStorage();
    }

    public static void initOutput() {
        openFile();
    }

    public static void initLevel() {
        // If init(Context) has not run, the context is null and the app counts as not debuggable,
        // so the level becomes INFO.
        boolean debuggable = context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        level = debuggable ? Log.DEBUG : Log.INFO;
    }

    public static void checkStorage() {
        storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static synchronized void openFile() {
        // Once a writer is open, later calls keep it. Without storage or a context, logging stays
        // on logcat only.
        if (writer != null || !storageReady || context == null) {
            return;
        }
        try {
            // Append mode keeps earlier runs' lines. Auto-flush writes each println through to the
            // file at once.
            writer = new PrintWriter(new FileWriter(getLogFile(0), true), true);
        } catch (IOException e) {
            // On failure the writer stays null, and later messages go to logcat only.
            Log.w("Logger", "open log file error", e);
        }
    }

    public static synchronized void closeFile() {
        if (writer != null) {
            writer.close();
            // Clearing the field lets a later openFile open the file again.
            writer = null;
        }
    }

    /** logType 0 是应用日志，其他值各有一个文件。 */
    public static File getLogFile(int logType) {
        // Needs the context from init(Context). getExternalFilesDir returns null when external
        // storage is unavailable, and then the files dir is used.
        File dir = context.getExternalFilesDir("log");
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        // For example, logType 0 gives app.log and logType 2 gives app2.log.
        return new File(dir, logType == 0 ? "app.log" : "app" + logType + ".log");
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Exception e) {
        write(Log.INFO, tag, msg, e);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable e) {
        write(Log.ERROR, tag, msg, e);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable e) {
        error(tag, msg, e);
    }

    private static void write(int priority, String tag, String msg, Throwable e) {
        // Android priorities rise DEBUG < INFO < WARN < ERROR. At level INFO, a DEBUG message
        // returns here.
        if (priority < level) {
            return;
        }
        // Logcat gets the stack trace appended to the message text. The file gets the message line
        // first, then the trace from printStackTrace.
        Log.println(priority, tag, e == null ? msg : msg + '\n' + Log.getStackTraceString(e));
        // Holding the same lock as openFile and closeFile means the writer cannot be closed or
        // swapped in the middle of a line.
        synchronized (Logger.class) {
            if (writer != null) {
                writer.println(timeFormat.format(new Date()) + ' ' + tag + ": " + msg);
                if (e != null) {
                    e.printStackTrace(writer);
                }
            }
        }
    }
}
