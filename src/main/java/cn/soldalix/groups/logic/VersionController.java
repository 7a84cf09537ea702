/*
 * Runs data migration at startup by comparing the version code stored in preferences with the
 * installed package's version code. When the stored code is below 50901, it keeps the default
 * login account name, then deletes old databases, selected preference files and the contents of
 * the app's file directories, and re-sends a launcher shortcut broadcast. Two specific stored
 * versions mark the floating layer as shown. Finally, when the installed version is newer, it
 * writes that version under curr_version_code in the default_v2 preferences.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.SystemClock;

import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.PrefsUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.rallatra.android.widget.shortcut.ShortcutUtils;
import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.util.Logger;

import java.io.File;

/**
 * 版本控制器
 * <p/>
 */
public final class VersionController {

    /**
     * 处理存储在本地的版本信息，
     * 主要是处理对应的版本存储变更后需要做的处理
     * 判断版本跟Preference中保存的版本信息的一致性
     * 如果不一致，则处理
     *
     * @param context 上下文环境
     */
    public static void checkAndSetVersion(Context context) {

        final String tag = "VersionCtrl";
        long start = SystemClock.uptimeMillis();

        // 获取存储的版本号
        int storeVersion = AppPreferences.getCurrentVersionCode(context);
        // 获取程序的版本号
        int currentVersion = 0;
        // If the package lookup fails, currentVersion stays 0. The cleanup still runs, since it
        // depends only on the stored version, but the final save is skipped for any stored version
        // of 0 or more.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            currentVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // 旧版本升级时清理旧数据
        if (storeVersion < 50901) {
            // 1. 保存默认帐号
            File file = context.getDatabasePath("Main.db");
            // The account name is read before step 2 deletes Main.db; reading it afterwards would
            // find no database.
            if (file.exists()) {
                String account = getDefaultAccountName(file);
                if (!StringUtils.isBlank(account)) {
                    AppPreferences.saveLastLoginAccount(context, account);
                }
            }

            // 2. 删除数据库
            context.deleteDatabase("Main.db");
            context.deleteDatabase("MsgCache.db");
            context.deleteDatabase("Msg.db");

            // 3. 删除SharedPreferences
            try {
                // Removes only preference files whose names start with "user" or that are exactly
                // default.xml or cache_index.xml. The "usr"-prefixed files from UserSettings and
                // the default_v2 file written below do not match.
                File dir = new File("/data/data/" + context.getPackageName() + "/shared_prefs");
                if (dir.exists()) {
                    File[] files = dir.listFiles();
                    if (files != null && files.length > 0) {
                        for (File f : files) {
                            String fn = f.getName();
                            // 用户设置和缓存设置删除
                            if (fn.startsWith("user") || "default.xml".equals(fn) || "cache_index.xml".equals(fn)) {
                                NetworkUtils.deleteFile(f);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(tag, "upgradeToXiaolaba delete shared prefs error", e);
            }


            // 4. 删除/internal/files目录内容
            try {
                // Each cleanup step has its own try, so a failure in one still lets the later
                // steps and the version save run.
                String attach = "/data/data/" + context.getPackageName() + "/files";
                deleteFilesRecursively(new File(attach));
            } catch (Exception e) {
                Logger.error(tag, "upgradeToXiaolaba delete internal files error", e);
            }

            // 5. 删除/external/Android/data/files目录内容
            if (NetworkUtils.isExternalStorageMounted()) {
                try {
                    String attach = "Android/data/" + context.getPackageName() + "/files";
                    File f = new File(Environment.getExternalStorageDirectory(), attach);
                    // The external path is checked for existence here. The internal path instead
                    // relies on listFiles returning null for a missing directory.
                    if (f.exists()) {
                        deleteFilesRecursively(f);
                    }
                } catch (Exception e) {
                    Logger.error(tag, "upgradeToXiaolaba delete external files error", e);
                }
            }

            // 6. 修改快捷方式
            try {
                // Asks the launcher, through its install-shortcut action, to install a shortcut
                // with the current name and icon and duplicates disallowed. The broadcast is sent
                // only when a shortcut already exists.
                if (ShortcutUtils.hasShortcut(context)) {
                    String applicationName = context.getString(R.string.app_name);
                    String packageName = context.getPackageName();
                    Intent launcherIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
                    shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    shortcutIntent.setComponent(launcherIntent.getComponent());
                    shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // 发送快捷方式修改请求的相关广播
                    Intent i = new Intent();
                    i.putExtra("duplicate", false);
                    i.putExtra(Intent.EXTRA_SHORTCUT_NAME, applicationName);
                    i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
                    i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    i.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

                    context.sendBroadcast(i);
                }
            } catch (Exception e) {
                Logger.error(tag, "refreshShortcut error", e);
            }
        }

        // 特定旧版本升级后的处理
        if (storeVersion == 51009 || storeVersion == 51014) {
            // These two exact stored versions mark the floating layer as shown, independently of
            // the cleanup above.
            AppPreferences.markFloatingLayerShown(context);
        }

        // The installed version is written only when it is newer, so a downgrade or a failed
        // lookup leaves the stored value as it is. The timing is logged, at error level, only on
        // this path.
        if (currentVersion > storeVersion) {
            // 保存当前版本号
            SharedPreferences.Editor editor = context.getSharedPreferences("default_v2", Context.MODE_MULTI_PROCESS).edit();
            editor.putInt("curr_version_code", currentVersion);
            PrefsUtils.apply(editor);

            Logger.error(tag, String.format("checkAndSetVersion cost %dms", (SystemClock.uptimeMillis() - start)));
        }
    }

    /**
     * Deletes writable files below f except any named .nomedia (in any case), recursing into
     * subdirectories. Directories themselves and read-only files are kept. If f is missing or
     * cannot be listed, listFiles returns null and nothing is deleted.
     */
    private static void deleteFilesRecursively(File f) {
        File[] files = f.listFiles();
        if (files != null && files.length > 0) {
            for (File ff : files) {
                if (ff.isFile() && ff.canWrite()) {
                    if (!".nomedia".equalsIgnoreCase(ff.getName())) {
                        NetworkUtils.deleteFile(ff);
                    }
                } else if (ff.isDirectory()) {
                    deleteFilesRecursively(ff);
                }
            }
        }
    }

    /**
     * Opens the old database read-only and returns the accountName of the first LoginAccount row
     * whose autoLogin is 1 or 2. With no ORDER BY, SQLite decides which of several matching rows
     * comes first. No match, or any error (which is logged), gives null.
     */
    private static String getDefaultAccountName(File db) {
        Cursor c = null;
        SQLiteDatabase dbase = null;
        try {
            dbase = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            if (dbase != null) {
                final String s = "LoginAccount";
                final String where = "autoLogin IN (?,?)";
                c = dbase.query(s, new String[]{"accountName"}, where, new String[]{String.valueOf(1), String.valueOf(2)}, null, null, null);
                if (c != null && c.moveToFirst()) {
                    return c.getString(0);
                }
            }
        } catch (Exception e) {
            Logger.error("VersionCtrl", "upgradeToXiaolaba getDefaultAccountName error", e);
        } finally {
            // The cursor is closed before the database on every path, including after the early
            // return inside the try.
            if (c != null) {
                c.close();
            }
            if (dbase != null) {
                dbase.close();
            }
        }
        return null;
    }

}
