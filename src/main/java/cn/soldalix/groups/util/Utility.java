/*
 * Static helpers for an Android client: logout on a worker thread, clipboard and network checks,
 * JSON and text caching under the app cache directory, file-size and extension formatting,
 * file-type icons, input filters, a batch reset of stored status values, dispatch of link actions
 * to screens, sender filling, and password and whitespace checks. The methods share no mutable
 * static state. The cache helpers all resolve files through getOrCreateCacheDir, so the same
 * directory name and file name must be used to save and read an entry. ByteLengthFilter and
 * byteLength count characters the same way, so a length shown to the user agrees with what the
 * filter allows.
 */
package cn.soldalix.groups.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;
import android.widget.Toast;

import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageNotifier;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.model.BehaviorEntry;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.ReplyInfo;
import cn.soldalix.groups.ui.AddMembersEntry;
import cn.soldalix.groups.ui.ChangePwd;
import cn.soldalix.groups.ui.PersonInfo;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.Settings;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.EmojiHelper;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.TopicUtils;
import cn.jalrovo.gz.yuyan.R;
import cn.jalrovo.gz.yuyan.logic.content.MGProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 提供一些公共的方法
 */
public final class Utility {
    /**
     * 退出登录
     */
    public static void logout(Context context, Callback listener) {
        // The application context is handed to the callback so that it can outlive the calling
        // screen, while the original context is passed along as well.
        final Context appContext = context.getApplicationContext();
        // The no-argument Handler binds to the calling thread's Looper, so logout must be called
        // from a thread that has one, such as the main thread.
        final Handler handler = new Handler();
        // Notifications are cancelled on the calling thread before the worker thread starts, so
        // they are gone even if the service logout later fails.
        MessageNotifier.cancelAll(context);
        new LogoutThread(new LogoutCallback(handler, appContext, context, listener)).start();
    }

    /**
     * Worker thread that calls the service logout and then notifies the listener, so onDone runs
     * on this background thread, not on the caller's thread.
     */
    public static final class LogoutThread extends Thread {
        private final Callback listener;

        public LogoutThread(Callback listener) {
            this.listener = listener;
        }

        @Override
        public final void run() {
            try {
                // Any exception from the service is logged and swallowed, so the listener is still
                // told the work is done whether or not logout succeeded.
                MGApp.getService().logout();
            } catch (Exception e) {
                Logger.error("Utility", "Service logout error.", e);
            }

            // A null listener is allowed; the thread then only performs the service call.
            if (listener != null) {
                listener.onDone();
            }
        }
    }

    /**
     * 退出回调函数
     */
    public interface Callback {
        /**
         * Called once from LogoutThread after the service logout attempt, on that worker thread.
         */
        public void onDone();
    }

    /**
     * 为文本添加表情、提及和话题的显示
     *
     * @param text   文本内容
     * @param length 长度
     */
    public static CharSequence ellipsizeText(Context context, CharSequence text, int length) {
        // The decorations are applied in a fixed order: emoji parsing over the range 0..length
        // runs first, then mention links are added to its result, then topic spans are added to
        // that.
        return TopicUtils.addTopicSpans(context, MentionUtils.linkifyMentions(context, EmojiHelper.getInstance(context).parse(text, 0, length)));
    }

    /**
     * 复制到剪切板
     */
    @SuppressLint("NewApi")
    public static void copyToClipboard(Context context, CharSequence text) {
        // API 11 and later use android.content.ClipboardManager with a plain-text ClipData; older
        // devices fall back to the deprecated android.text.ClipboardManager, which only takes
        // text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", text);
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }
    }

    /**
     * 判断网络是否可用
     *
     * @param context 上下文
     */
    public static boolean isNetworkAvailable(Context context) {
        // The result is true only when an active network exists and reports both available and
        // connected; a missing ConnectivityManager counts as offline.
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            // isAvailable alone can be true while no link is up, so isConnected is checked as
            // well.
            if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断Wifi网络是否可用
     *
     * @param context 上下文
     */
    public static boolean isWifiConnected(Context context) {
        // Unlike isNetworkAvailable, this scans every network the system reports rather than only
        // the active one, so it is true when any Wi-Fi network is connected even if another
        // network is active.
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo anInfo : info) {
                    // The type is matched by its name, compared case-insensitively against "WIFI".
                    if ("WIFI".equalsIgnoreCase(anInfo.getTypeName())) {
                        if (anInfo.isConnected()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 检查SD卡是否可用，不可用时提示
     *
     * @param context 上下文
     */
    public static boolean checkSdCard(Context context) {
        // On failure a long toast is shown before returning false, so callers only need to stop
        // their own work.
        if (!NetworkUtils.isExternalStorageAvailable()) {
            Toast.makeText(context, R.string.sdcard_not_found, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * 获取缓存目录
     *
     * @param context 上下文
     * @param name    名字
     */
    private static File getOrCreateCacheDir(Context context, String name) {
        // The named subdirectory sits under the app's private cache directory and is created on
        // demand, so every save and read of a cache entry goes through this method.
        File file = context.getCacheDir();
        File cacheDir = new File(file, name);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * 保存Json缓存文件
     *
     * @param context 上下文
     * @param name    目录名字
     * @param url     缓存文件名字
     * @param json    内容
     */
    public static void saveJsonCache(Context context, String name, String url, Object json) {
        // Errors are logged and not rethrown, so a failed save leaves the caller unaware; the
        // writer is closed in finally in every case.
        File cacheDir = getOrCreateCacheDir(context, name);
        File file = new File(cacheDir, url);
        BufferedWriter bw = null;
        try {
            // Passing false to FileWriter overwrites any previous content of the entry instead of
            // appending to it.
            bw = new BufferedWriter(new FileWriter(file, false));
            GsonProvider.getGson().toJson(json, bw);
        } catch (Exception e) {
            Logger.error("Utility", "saveContentToCacheInJson error", e);
        } finally {
            NetworkUtils.closeQuietly(bw);
        }
    }

    /**
     * 保存文件缓存
     *
     * @param context 上下文
     * @param name    目录名字
     * @param url     缓存文件名字
     * @param content 文件内容
     */
    public static void saveStringCache(Context context, String name, String url, String content) {
        File cacheDir = getOrCreateCacheDir(context, name);
        File file = new File(cacheDir, url);
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file, false));
            bw.write(content);
            bw.flush();
        } catch (Exception e) {
            Logger.error("Utility", "saveContentToCache error", e);
        } finally {
            NetworkUtils.closeQuietly(bw);
        }
    }

    /**
     * 获取Json文件缓存
     *
     * @param context  上下文
     * @param name     目录名字
     * @param url      缓存文件名字
     * @param classOfT 类的对象
     */
    public static <T> T readCacheJson(Context context, String name, String url, Class<T> classOfT) {
        // The result is null when the file does not exist or when reading or parsing throws; the
        // directory is created even on a read.
        T obj = null;
        File cacheDir = getOrCreateCacheDir(context, name);
        File file = new File(cacheDir, url);
        // Only the FileInputStream is closed in finally; the readers wrap that stream.
        if (file.exists()) {
            FileInputStream parsedFileDate = null;
            try {
                parsedFileDate = new FileInputStream(file);
                JsonReader readerStream = new JsonReader(new BufferedReader(new InputStreamReader(parsedFileDate)));
                obj = GsonProvider.getGson().fromJson(readerStream, classOfT);
            } catch (Exception e) {
                Logger.error("Utility", "getContentFromCacheInJson error", e);
            } finally {
                NetworkUtils.closeQuietly(parsedFileDate);
            }
        }
        return obj;
    }

    /**
     * 格式化文件大小
     *
     * @param len 文件的大小
     */
    public static String formatFileSize(long len) {
        // Values below 1024 are printed as whole bytes; larger ones are scaled and printed with
        // two decimals. Examples: 1023 gives "1023B", 1536 gives 1536 / 1024 = 1.5, printed as
        // "1.50K", and 1048576 gives "1.00M".
        if (len < 1024) {
            return len + "B";
        } else {
            // The "#.00" pattern always prints two decimals; the integer part is never empty here
            // because every scaled value is at least 1.
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            if (len < 1024 * 1024) {
                return decimalFormat.format(len / 1024.0) + "K";
            } else if (len < 1024 * 1024 * 1024) {
                return decimalFormat.format(len / 1024.0 / 1024.0) + "M";
            } else {
                return decimalFormat.format(len / 1024.0 / 1024.0 / 1024.0) + "G";
            }
        }
    }

    /**
     * Only the extensions 3gp and mp4 count as video, in any letter case; a null url or a name
     * without an extension yields false.
     */
    public static boolean isVideoFile(String url) {
        String filename = getFileExtension(url);
        return "3gp".equalsIgnoreCase(filename) || "mp4".equalsIgnoreCase(filename);
    }

    /**
     * 获取文件后缀
     *
     * @param name 文件名称
     */
    public static String getFileExtension(String name) {
        // The text after the last dot is returned. For example, "a.mp4" gives "mp4", ".bashrc"
        // gives "bashrc", and "a.", "abc", "" and null all give null.
        if (name != null && name.length() > 0) {
            int index = name.lastIndexOf('.');
            // index < length - 1 rules out a trailing dot, which would otherwise give an empty
            // extension.
            if (index >= 0 && index < name.length() - 1) {
                return name.substring(index + 1);
            }
        }
        return null;
    }

    /**
     * 缓存图标文件
     */
    public static String cacheFileIcon(Context context, String type) {
        // The icon is cached as "<type>.png" in the app file cache directory, so each type is
        // rendered to disk once and later calls return the existing path without decoding again.
        String path = String.format("%s/%s.%s", MGApp.getFileCacheDir().getPath(), type, "png");
        File file = new File(path);
        if (file.exists()) {
            return path;
        }
        // The type "url" gets the link icon; any other type is treated as a file extension and
        // mapped by getFileIconRes, where unknown types get the generic icon.
        int res = "url".equals(type) ? R.drawable.ic_link_square : getFileIconRes(type);
        Resources resources = context.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 decoding keeps no alpha channel, so transparent parts of the drawable do not
        // survive in the written PNG.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, res, options);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(path);
            // PNG is lossless, so the quality value 50 is ignored by Bitmap.compress.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NetworkUtils.closeQuietly(stream);
        }
        // The path is returned even when writing threw, after the stack trace was printed.
        return path;
    }

    /**
     * 根据文件后缀获取图标资源
     *
     * @param ext 文件类型
     */
    public static int getFileIconResByExt(String ext) {
        // Extensions are compared case-insensitively; mp3 and wav share one icon, as do the short
        // and "x" variants of the office formats, and null or unknown extensions fall back to the
        // generic icon. It gives the same result as getFileIconRes for every input.
        if ("jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext)) {
            return R.drawable.ic_jpg_square;
        }
        if ("png".equalsIgnoreCase(ext)) {
            return R.drawable.ic_png_square;
        }
        if ("gif".equalsIgnoreCase(ext)) {
            return R.drawable.ic_gif_square;
        }
        if ("amr".equalsIgnoreCase(ext)) {
            return R.drawable.ic_amr_square;
        }
        if ("mp3".equalsIgnoreCase(ext) || "wav".equalsIgnoreCase(ext)) {
            return R.drawable.ic_mp3_square;
        }
        if ("aac".equalsIgnoreCase(ext)) {
            return R.drawable.ic_aac_square;
        }
        if ("avi".equalsIgnoreCase(ext)) {
            return R.drawable.ic_avi_square;
        }
        if ("mp4".equalsIgnoreCase(ext)) {
            return R.drawable.ic_mp4_square;
        }
        if ("3gp".equalsIgnoreCase(ext)) {
            return R.drawable.ic_3gp_square;
        }
        if ("pdf".equalsIgnoreCase(ext)) {
            return R.drawable.ic_pdf_square;
        }
        if ("txt".equalsIgnoreCase(ext)) {
            return R.drawable.ic_txt_square;
        }
        if ("rtf".equalsIgnoreCase(ext)) {
            return R.drawable.ic_rtf_square;
        }
        if ("doc".equalsIgnoreCase(ext) || "docx".equalsIgnoreCase(ext)) {
            return R.drawable.ic_doc_square;
        }
        if ("xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext)) {
            return R.drawable.ic_xls_square;
        }
        if ("ppt".equalsIgnoreCase(ext) || "pptx".equalsIgnoreCase(ext)) {
            return R.drawable.ic_ppt_square;
        }
        if ("zip".equalsIgnoreCase(ext)) {
            return R.drawable.ic_zip_square;
        }
        if ("rar".equalsIgnoreCase(ext)) {
            return R.drawable.ic_rar_square;
        }
        if ("apk".equalsIgnoreCase(ext)) {
            return R.drawable.ic_apk_square;
        }
        return R.drawable.ic_other_square;
    }

    /**
     * 根据文件后缀获取图标资源
     */
    public static int getFileIconRes(String ext) {
        // Same case-insensitive mapping as getFileIconResByExt; cacheFileIcon uses this one for
        // every type other than "url".
        if ("jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext)) {
            return R.drawable.ic_jpg_square;
        }
        if ("png".equalsIgnoreCase(ext)) {
            return R.drawable.ic_png_square;
        }
        if ("gif".equalsIgnoreCase(ext)) {
            return R.drawable.ic_gif_square;
        }
        if ("amr".equalsIgnoreCase(ext)) {
            return R.drawable.ic_amr_square;
        }
        if ("mp3".equalsIgnoreCase(ext) || "wav".equalsIgnoreCase(ext)) {
            return R.drawable.ic_mp3_square;
        }
        if ("aac".equalsIgnoreCase(ext)) {
            return R.drawable.ic_aac_square;
        }
        if ("avi".equalsIgnoreCase(ext)) {
            return R.drawable.ic_avi_square;
        }
        if ("mp4".equalsIgnoreCase(ext)) {
            return R.drawable.ic_mp4_square;
        }
        if ("3gp".equalsIgnoreCase(ext)) {
            return R.drawable.ic_3gp_square;
        }
        if ("pdf".equalsIgnoreCase(ext)) {
            return R.drawable.ic_pdf_square;
        }
        if ("txt".equalsIgnoreCase(ext)) {
            return R.drawable.ic_txt_square;
        }
        if ("rtf".equalsIgnoreCase(ext)) {
            return R.drawable.ic_rtf_square;
        }
        if ("doc".equalsIgnoreCase(ext) || "docx".equalsIgnoreCase(ext)) {
            return R.drawable.ic_doc_square;
        }
        if ("xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext)) {
            return R.drawable.ic_xls_square;
        }
        if ("ppt".equalsIgnoreCase(ext) || "pptx".equalsIgnoreCase(ext)) {
            return R.drawable.ic_ppt_square;
        }
        if ("zip".equalsIgnoreCase(ext)) {
            return R.drawable.ic_zip_square;
        }
        if ("rar".equalsIgnoreCase(ext)) {
            return R.drawable.ic_rar_square;
        }
        if ("apk".equalsIgnoreCase(ext)) {
            return R.drawable.ic_apk_square;
        }
        return R.drawable.ic_other_square;
    }


    /**
     * Accepts an insertion only if all of it is digits; otherwise the whole insertion is dropped
     * rather than stripped of non-digits.
     */
    private static final class DigitsOnlyFilter implements InputFilter {

        @Override
        public final CharSequence filter(CharSequence source, int start,
                                         int end, Spanned dest, int dstart, int dend) {
            // The full source string is tested, not just start..end. An empty source matches
            // "[0-9]*", so deletions always pass.
            return !Pattern.matches("[0-9]*", source.toString()) ? "" : source;
        }

    }

    /**
     * 设置输入过滤器，只允许输入数字，长度不能超过11
     */
    public static void setPhoneInputFilter(TextView v) {
        // The digit filter runs before the 11-character length filter; setFilters replaces any
        // filters the view already had.
        InputFilter[] filters = new InputFilter[2];

        filters[0] = new DigitsOnlyFilter();

        filters[1] = new InputFilter.LengthFilter(11);

        v.setFilters(filters);
    }

    /**
     * Rewrites status column "ls" across the cache tables in a single applyBatch call. Attachment
     * rows with ls 1 or 2 become -1. Reply, PS, IM and every per-group message and chat table with
     * ls -12 or -13 become -14. The per-group tables are discovered at run time by listing table
     * names through the provider.
     */
    public static void resetAllIllegalStates(Context context) {
        final ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        List<String> tablesNames = null;

        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
        ContentValues values = new ContentValues();

        // Both attachment URIs share the same selection and new value, so they are reset the same
        // way.
        values.put("ls", -1);
        list.add(ContentProviderOperation.newUpdate(CacheContract.Atta.URI).withValues(values).
                withSelection("ls IN (?,?)", new String[]{String.valueOf(2), String.valueOf(1)}).build());
        list.add(ContentProviderOperation.newUpdate(CacheContract.Atta.IATTA_URI).withValues(values).
                withSelection("ls IN (?,?)", new String[]{String.valueOf(2), String.valueOf(1)}).build());

        values.clear();
        values.put("ls", -14);
        // The values object is cleared before each new value is put so that no earlier column
        // setting carries over.
        list.add(ContentProviderOperation.newUpdate(CacheContract.Reply.URI).withValues(values).
                withSelection("ls IN (?,?)", new String[]{String.valueOf(-12), String.valueOf(-13)}).build());

        values.clear();
        values.put("ls", -14);
        list.add(ContentProviderOperation.newUpdate(CacheContract.M.PS_URI).withValues(values).
                withSelection("ls IN (?,?)", new String[]{String.valueOf(-12), String.valueOf(-13)}).build());

        try {
            // Lists the tables whose names start with "Message"; failures are logged and then the
            // method carries on with the operations gathered so far.
            c = cr.query(MGProvider.getTableNamesUri("Message"), null, null, null, null);
            if (c != null && c.getCount() > 0) {
                tablesNames = new ArrayList<String>();
                while (c.moveToNext()) {
                    final String tableName = c.getString(0);
                    // Message_PS is skipped here because it is already covered by the M.PS_URI
                    // operation above.
                    if ("Message_PS".equals(tableName)) {
                        continue;
                    }
                    // substring(7) removes the seven characters of the "Message" prefix, and names
                    // no longer than the prefix are ignored. The remainder is what buildMessageUri
                    // receives.
                    if (tableName != null && tableName.length() > 7) {
                        tablesNames.add(tableName.substring(7));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Utility", "resetAllIllegalStates queryMessageTableNames error", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // At this point values still holds ls = -14 from the step above, so every per-group
        // message table gets that value.
        if (tablesNames != null && !tablesNames.isEmpty()) {
            for (String tableName : tablesNames) {
                list.add(ContentProviderOperation.newUpdate(MessageManager.buildMessageUri(tableName)).withValues(values).
                        withSelection("ls IN (?,?)", new String[]{String.valueOf(-12), String.valueOf(-13)}).build());
            }
            tablesNames.clear();
        }

        values.clear();
        values.put("ls", -14);
        list.add(ContentProviderOperation.newUpdate(CacheContract.Im.URI).withValues(values).
                withSelection("ls IN (?,?)", new String[]{String.valueOf(-12), String.valueOf(-13)}).build());
        try {
            // The cursor and name list are reused for the IMMsg tables; the earlier cursor was
            // already closed in its own finally.
            c = cr.query(MGProvider.getTableNamesUri("IMMsg"), null, null, null, null);
            if (c != null && c.getCount() > 0) {
                tablesNames = new ArrayList<String>();
                while (c.moveToNext()) {
                    final String tableName = c.getString(0);
                    // substring(5) removes the five characters of "IMMsg", and
                    // IMManager.getChatUri receives the remainder.
                    if (tableName != null && tableName.length() > 5) {
                        tablesNames.add(tableName.substring(5));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Utility", "resetAllIllegalStates queryIMMsgTableNames error", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (tablesNames != null && !tablesNames.isEmpty()) {
            for (String tableName : tablesNames) {
                list.add(ContentProviderOperation.newUpdate(IMManager.getChatUri(tableName)).withValues(values).
                        withSelection("ls IN (?,?)", new String[]{String.valueOf(-12), String.valueOf(-13)}).build());
            }
            tablesNames.clear();
        }

        try {
            // All updates go to the provider in one batch. An exception is logged, never rethrown,
            // so callers get no signal of failure.
            ContentProviderResult[] r = cr.applyBatch("cn.jalrovo.gz.yuyan", list);
            // The batch counts as failed if no results come back, if there are fewer results than
            // operations, or if MGProvider rejects the results; that case is only logged as a
            // warning.
            if (r == null || r.length != list.size() || !MGProvider.isBatchSuccessful(r)) {
                Logger.warn("Utility", "resetAllIllegalStates failed.");
            }
        } catch (Exception e) {
            Logger.error("Utility", "resetAllIllegalStates error.", e);
        } finally {
            // The operation list is cleared in finally whether or not the batch ran.
            list.clear();
        }
    }

    /**
     * 关联到的点击事件
     */
    public static void dispatchLinkAction(BehaviorEntry action, Fragment fragment, String description,
                                          String groupNumber, String groupName, String groupType) {
        // Routes a link action by its internal URL prefix. "message:" needs a non-empty
        // groupNumber and opens a publish screen. "internal:" carries a code for one of four
        // screens. An empty URL or any unmatched case returns without doing anything.
        String url = action.getInternalUrl();
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // A "message:" URL with an empty groupNumber skips this branch and then fails the
        // "internal:" test, so nothing is opened.
        if (url.startsWith("message:") && !StringUtils.isEmpty(groupNumber)) {
            String publishType = url.substring("message:".length());
            // Type 1035 needs JSON data that is an object with primitive "time" and "msgId"
            // fields; if any part is missing or not a primitive, the method returns without
            // opening anything.
            if ("1035".equals(publishType)) {
                JsonElement data = action.getData();
                if (data != null && data.isJsonObject()) {
                    String time;
                    String msgId;
                    JsonObject object = data.getAsJsonObject();
                    // Both fields must exist before either is read; a missing or non-primitive
                    // field ends the method silently.
                    if (object.has("time") && object.has("msgId")) {
                        JsonElement timeElement = object.get("time");
                        JsonElement msgIdelement = object.get("msgId");
                        if (timeElement.isJsonPrimitive() && msgIdelement.isJsonPrimitive()) {
                            time = timeElement.getAsString();
                            msgId = msgIdelement.getAsString();
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }

                    // The fragment's activity supplies both the intent and the resources for the
                    // weekday title below.
                    final Context activity = fragment.getActivity();
                    Intent intent = PublishMessage.newIntent(fragment.getActivity(), description,
                            groupNumber, groupName, groupType, publishType);
                    PublishMessage.putData(intent, time);
                    PublishMessage.putMsgId(intent, msgId);

                    // 日志标题
                    Date date = TimeFormatUtil.parseGmtTime(time);
                    if (date != null) {
                        String[] weeks = activity.getResources().getStringArray(R.array.week_array);
                        Calendar c = Calendar.getInstance();
                        c.setTime(date);
                        // Calendar counts Sunday as 1 and Monday as 2, so subtracting 2 makes
                        // Monday index 0. A Wednesday gives 4 - 2 = 2, but a Sunday gives -1,
                        // fails the range check and gets no title; the intent then starts without
                        // one.
                        int i = c.get(Calendar.DAY_OF_WEEK) - 2;
                        if (i >= 0 && i < weeks.length) {
                            PublishMessage.putTitle(intent, activity.getString(R.string.week_log_title_fmt, weeks[i]));
                        }
                    }
                    fragment.startActivity(intent);
                }
            } else {
                // Any publish type other than 1035 opens the publish screen directly; there is no
                // data to check, and the type must be non-empty.
                if (!StringUtils.isEmpty(publishType) && !StringUtils.isEmpty(groupNumber)) {
                    fragment.startActivity(PublishMessage.newIntent(fragment.getActivity(), description,
                            groupNumber, groupName, groupType, publishType));
                }
            }
        } else if (url.startsWith("internal:")) {
            // The part after "internal:" is compared against the four codes below; any other code
            // does nothing.
            String publishType = url.substring("internal:".length());
            // Code 10001 needs primitive "id", "groupId" and "name" fields in the data object, and
            // id and groupId must be non-empty.
            if ("10001".equals(publishType)) {
                JsonElement data = action.getData();
                if (data != null && data.isJsonObject()) {
                    String id;
                    String groupId;
                    String name;
                    JsonObject object = data.getAsJsonObject();
                    // If any of the three required fields is missing, the branch ends without
                    // opening anything.
                    if (object.has("id") && object.has("groupId") && object.has("name")) {
                        JsonElement idElement = object.get("id");
                        JsonElement groupIdElement = object.get("groupId");
                        JsonElement nameElement = object.get("name");
                        if (idElement.isJsonPrimitive() && groupIdElement.isJsonPrimitive()
                                && nameElement.isJsonPrimitive()) {
                            id = idElement.getAsString();
                            groupId = groupIdElement.getAsString();
                        } else {
                            return;
                        }
                        // Empty id or groupId ends the method, since the add-members screen needs
                        // both.
                        if (StringUtils.isEmpty(id) || StringUtils.isEmpty(groupId)) {
                            return;
                        }
                        name = nameElement.getAsString();
                        JsonElement typeElement = object.get("type");
                        // The group stored locally for the current user overrides the passed-in
                        // name and type. The JSON name is used only if the name is still empty
                        // after that, and the JSON "type" only if the type is still empty.
                        DataHelper.Group g = DataHelper.Group.queryByNumber(fragment.getActivity(),
                                CacheContract.G.URI, groupId, UserInfo.getInstance().getUserId());
                        if (g != null) {
                            groupName = g.getName();
                            groupType = g.getType();
                        }
                        // A locally stored group with an empty name also falls back to the JSON
                        // name.
                        if (StringUtils.isEmpty(groupName)) {
                            groupName = name;
                        }
                        // "type" 是可选字段
                        if (StringUtils.isEmpty(groupType) && typeElement != null && typeElement.isJsonPrimitive()) {
                            groupType = typeElement.getAsString();
                        }
                        // The last argument is passed as null.
                        Intent addMembers = AddMembersEntry.newIntent(fragment.getActivity(), id, groupId, groupName, groupType, null);
                        fragment.startActivity(addMembers);
                    }
                }
            } else if ("10002".equals(publishType)) {
                // Codes 10002 and 10003 need no data and open the settings and change-password
                // screens.
                fragment.startActivity(Settings.createIntent(fragment.getActivity()));
            } else if ("10003".equals(publishType)) {
                fragment.startActivity(ChangePwd.newIntent(fragment.getActivity()));
            } else if ("10004".equals(publishType)) {
                // Code 10004 opens the current user's profile within the group named by a
                // primitive, non-empty "groupId"; anything else is silently ignored.
                JsonElement data = action.getData();
                if (data != null && data.isJsonObject()) {
                    JsonObject object = data.getAsJsonObject();
                    if (object.has("groupId")) {
                        JsonElement idElement = object.get("groupId");
                        if (idElement.isJsonPrimitive()) {
                            String groupId = idElement.getAsString();
                            if (!StringUtils.isEmpty(groupId)) {
                                fragment.startActivity(PersonInfo.newIntent(fragment.getActivity(),
                                        UserInfo.getInstance().getUserId(), groupId, "", false));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 填入消息需要发送者的消息
     *
     * @param messageInfo 消息内容
     */
    public static void fillSenderInfo(MessageInfo messageInfo) {
        final UserInfo userInfo = UserInfo.getInstance();
        // Long.parseLong throws NumberFormatException if the stored user id is null or not a
        // decimal number. The sender and "from" ids are set to the same value.
        messageInfo.setUserId(Long.parseLong(userInfo.getUserId()));
        messageInfo.setFromUserId(messageInfo.getUserId());
        messageInfo.setUserName(userInfo.getName());
    }

    /**
     * Same filling as the MessageInfo overload, applied to a reply.
     */
    public static void fillSenderInfo(ReplyInfo info) {
        final UserInfo userInfo = UserInfo.getInstance();
        info.setUserId(Long.parseLong(userInfo.getUserId()));
        info.setFromUserId(info.getUserId());
        info.setUserName(userInfo.getName());
    }

    /**
     * 获取媒体类型
     *
     * @param mediaType 图片，音频， 文件和视频
     */
    public static int getMediaTypeName(String mediaType) {
        // The names are compared exactly, so case matters, and anything other than audio, photo,
        // video or url, including null, is labelled as a file.
        if ("audio".equals(mediaType)) {
            return R.string.media_audio;
        }
        if ("photo".equals(mediaType)) {
            return R.string.media_image;
        }
        if ("video".equals(mediaType)) {
            return R.string.media_video;
        }
        if ("url".equals(mediaType)) {
            return R.string.media_url;
        }
        return R.string.media_file;
    }

    /**
     * null 和空串为空，空白不算空。
     */
    public static boolean isEmpty(String text) {
        return StringUtils.isEmpty(text);
    }

    /**
     * 利用正则表达式判断字符串是否是数字
     */
    public static boolean isNumeric(String str) {
        // Requires one or more ASCII digits and nothing else. For example, "" and null give false,
        // and "-1" and "1.5" are rejected.
        Pattern pattern = Pattern.compile("[0-9]+");
        return str != null && pattern.matcher(str).matches();
    }

    public static boolean validatePassword(String password, BaseFragment bf) {
        // The checks run in a fixed order and the first failure shows its toast and returns false,
        // so the user sees one message at a time. The length bounds 6 and 32 are both inclusive.
        if (password.length() < 6 || password.length() > 32) {
            bf.showShortToast(R.string.password_legitimate);
            return false;
        }
        //字母与数字的组合
        if (!password.matches("[0-9a-zA-Z~`!@#$%^&*()_+-=;\\\\:\"|,.<>?\\[\\]{}]*")) {
            // The whole password must consist of characters from the bracket class above; any
            // other character fails here before the space check runs.
            bf.showShortToast(R.string.password_unlegal_string);
            return false;
        }
        if (password.contains(" ")) {
            bf.showShortToast(R.string.password_contain_space);
            return false;
        }
        //同一字符大于等于6位的连续字符
        Pattern p = Pattern.compile("(.)\\1{5}");
        // "(.)\\1{5}" matches one character followed by five repeats of it, so "aaaaaa" is
        // rejected while "aaaaa1" passes.
        Matcher m = p.matcher(password);
        if (m.find()) {
            bf.showShortToast(R.string.password_contain_same_char);
            return false;
        }
        //判断是否是常用密码
        String weakPassWord = "01234567890";
        // A password fails if it appears as a substring of "01234567890". For example, "123456"
        // and "4567890" are rejected, while "654321" is not.
        boolean isCommonPassword = password != null && weakPassWord.contains(password);
        if (isCommonPassword) {
            bf.showShortToast(R.string.password_common_password);
            return false;
        }
        return true;
    }

    /**
     * 获取去空格的字符串，转换所有空格字符为一个‘ ’字符串
     *
     * @param text source
     * @return trimmed
     */
    public static String normalizeSpaces(String text) {
        if (text != null) {
            // Every run of whitespace, including tabs and newlines, becomes one space, and then
            // the ends are trimmed. For example, "  a \t\n b " becomes "a b". Null passes through
            // unchanged.
            text = text.replaceAll("\\s+", " ").trim();
        }
        return text;
    }

    /**
     * 移除所有空格
     *
     * @param text source
     * @return trimmed
     */
    public static String removeWhitespace(String text) {
        if (text != null) {
            // Deletes every whitespace run, so "a b\tc" becomes "abc"; null is returned as null.
            text = text.replaceAll("\\s+", "");
        }
        return text;
    }

    /**
     * 获取本文的长度
     *
     * @return byte length
     */
    public static int byteLength(CharSequence text) {
        // Characters from 1 to 126 count 1, and all others, including '\0', DEL and every
        // non-ASCII char, count 2. So "中a" gives 2 + 1 = 3, and a surrogate pair counts 4.
        int length = 0;
        for (int i = 0, l = text.length(); i < l; i++) {
            char c = text.charAt(i);
            if (c <= 0 || c >= 127) {
                length += 2;
            } else {
                length++;
            }
        }
        return length;
    }

    /**
     * 按每个汉字占用两个字节过滤输入的内容
     */
    public static final class ByteLengthFilter implements InputFilter {

        /**
         * Stays 0 until setMaxLength is called; with 0, any non-empty insertion is rejected.
         */
        private int maxLength;

        private Context context;

        private String hint;

        /**
         * One Toast is created lazily and then reused with new text, so repeated trimming updates
         * a single toast instead of stacking new ones.
         */
        private Toast toast;

        /**
         * Only the context is set here; maxLength and hint must be set separately.
         */
        public ByteLengthFilter(Context context) {
            this.context = context;
        }

        /**
         * With no hint, trimmed input is cut silently and no toast appears.
         */
        public final void clearHint() {
            hint = null;
        }

        /**
         * The limit is in the units counted by byteLength, not in characters.
         */
        public final void setMaxLength(int maxLength) {
            this.maxLength = maxLength;
        }

        /**
         * Bytes are counted like byteLength. First comes dest outside dstart..dend, then each
         * incoming char at 1 or 2. A char is kept while the running total stays below maxLength,
         * and the char that lands exactly on maxLength is kept too. Example: maxLength is 10 and
         * eight ASCII chars sit before the cursor. Pasting "中a" gives 8 + 2 = 10, so "中" is kept
         * and "a" is dropped. The replaced part of dest, dstart..dend, is not counted.
         */
        public final CharSequence filter(CharSequence source, int start, int end,
                                         Spanned dest, int dstart, int dend) {
            // Empty sources, such as deletions, are returned unchanged without counting.
            if (source.length() > 0) {
                int i = 0;
                int length = 0;
                int total = 0;
                if (dstart > 0) {
                    total += byteLength(dest.subSequence(0, dstart));
                }
                // The parts of dest before dstart and after dend are both counted, so text typed
                // in the middle is measured against the whole field.
                total += byteLength(dest.subSequence(dend, dest.length()));
                for (int l = source.length(); i < l; i++) {
                    char c = source.charAt(i);
                    // Uses the same 1-or-2 rule as byteLength, so the two never disagree.
                    total += (c <= 0 || c >= 127) ? 2 : 1;
                    if (total < maxLength) {
                        length++;
                        continue;
                    }
                    if (total == maxLength) {
                        length++;
                    }
                    break;
                }
                // The hint toast is shown only when something was actually cut.
                if (length != source.length() && hint != null) {
                    if (toast == null) {
                        toast = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
                    } else {
                        toast.setText(hint);
                    }
                    toast.show();
                }
                // When nothing fits, the empty string rejects the whole insertion.
                if (length <= 0) {
                    return "";
                }
                // Only a leading part of the source is kept. The start and end arguments are not
                // used, and the whole source is measured instead.
                if (length != source.length()) {
                    source = source.subSequence(0, length);
                }
            }
            return source;
        }
    }

    /**
     * 按每个汉字为占用一个字节过滤输入的内容
     */
    public static final class CharLengthFilter implements InputFilter {

        /**
         * Each character counts 1 here, whatever its code, and the limit is fixed at 16 by the
         * public constructor since there is no setter.
         */
        private int maxLength;

        private Context context;

        private String hint;

        private Toast toast;

        /**
         * The byte argument is ignored and only picks this public overload, which sets maxLength
         * to 16.
         */
        public CharLengthFilter(Context context, byte unused) {
            this(context);
            maxLength = 16;
        }

        /**
         * On its own, this constructor leaves maxLength at 0; it is only reached through the
         * public one.
         */
        private CharLengthFilter(Context context) {
            this.context = context;
        }

        public final CharSequence filter(CharSequence source, int start, int end,
                                         Spanned dest, int dstart, int dend) {
            // Example with maxLength 16 and 14 chars kept in dest, pasting "abc": 'a' makes 15 <
            // 16 and is kept, 'b' makes 16 and is kept, and the loop breaks, so "ab" is returned.
            // With 16 chars already in place, any insertion returns "".
            if (source.length() > 0) {
                int total = 0;
                int length = 0;
                if (dstart > 0) {
                    total += dest.subSequence(0, dstart).length();
                }
                // Characters after dend are counted the same way as those before dstart, so only
                // the replaced range is excluded.
                total += dest.length() - dend;
                // length advances through the loop update on each continue, and the "total ==
                // maxLength" branch adds the final char before breaking.
                for (int l = source.length(); length < l; length++) {
                    total++;
                    if (total < maxLength) {
                        continue;
                    } else if (total == maxLength) {
                        length++;
                    }
                    break;
                }
                if (length != source.length() && hint != null) {
                    if (toast == null) {
                        toast = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
                    } else {
                        toast.setText(hint);
                    }
                    toast.show();
                }
                // If even the first char would pass the limit, length is 0 and the insertion is
                // rejected as a whole.
                if (length <= 0) {
                    return "";
                }
                if (length != source.length()) {
                    source = source.subSequence(0, length);
                }
            }
            return source;
        }
    }
}
