/*
 * Reads and writes app settings in the "default_v2" SharedPreferences file opened with
 * MODE_MULTI_PROCESS: cached update info, the last login account, per-column display modes,
 * version counters and a one-time floating-layer flag. Each method reopens the file by name, and
 * each writer hands its editor to PrefsUtils.commit.
 */
package cn.soldalix.groups.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import cn.rallatra.android.framework.util.PrefsUtils;
import cn.soldalix.groups.logic.transport.data.CheckVersionUpdateResp;

/**
 * 应用使用的Shared Preference 组织管理
 */
@SuppressLint("CommitPrefEdits")
public final class AppPreferences {

    /**
     * 返回最新版本信息
     */
    public static CheckVersionUpdateResp.VersionInfo getVersionInfo(Context context) {
        // Missing keys fall back to defaults, so with nothing stored the result has build count 0,
        // an empty name, URL and description, size 0 and status 1.
        SharedPreferences prefs = context.getSharedPreferences("default_v2", Context.MODE_MULTI_PROCESS);
        CheckVersionUpdateResp.VersionInfo v = new CheckVersionUpdateResp.VersionInfo();
        v.setBuildCount(prefs.getInt("version_code_new", 0));
        v.setCurrentVersion(prefs.getString("version_name_new", ""));
        v.setDownloadUri(prefs.getString("version_url_new", ""));
        v.setFileSize(prefs.getLong("version_size_new", 0));
        v.setStatus(prefs.getInt("version_status_new", 1));
        v.setVersionDesc(prefs.getString("version_desc_new", ""));
        return v;
    }

    /**
     * 保存上次登录的帐号
     *
     * @param context 上下文环境
     * @param value   要保存的值
     */
    public static void saveLastLoginAccount(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences("default_v2", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor e = prefs.edit();
        // Only one account is kept under this key; each call overwrites the previous one.
        e.putString("last_login_account_name", value);
        PrefsUtils.commit(e);
    }

    /**
     * 保存指定栏目的显示模式
     *
     * @param context 上下文环境
     * @param id      栏目的id
     * @param model   栏目的显示模式
     */
    public static void saveColumnDisplayMode(Context context, String id, int model) {
        SharedPreferences prefs = context.getSharedPreferences("default_v2", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor e = prefs.edit();
        // The key embeds the id: id "42" gives "show_column_model_42", and a null id gives
        // "show_column_model_null".
        e.putInt(String.format("show_column_model_%s", id), model);
        PrefsUtils.commit(e);
    }

    /**
     * 当前版本号
     *
     * @param context 上下文
     * @return 版本号
     */
    public static int getCurrentVersionCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("default_v2", Context.MODE_MULTI_PROCESS);
        // Returns 0 when this key has never been stored.
        return prefs.getInt("curr_version_code", 0);
    }

    /**
     * 获得当前新手指导的版本号
     */
    public static int getUserGuideVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("default_v2", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("user_guide_version", 0);
    }

    /**
     * 是否要显示浮动层
     */
    public static boolean shouldShowFloatingLayer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("default_v2", Context.MODE_MULTI_PROCESS);
        // True while the key is absent (default 0) or non-positive; once markFloatingLayerShown
        // stores 1, this returns false.
        return prefs.getInt("show_floating_layer", 0) <= 0;
    }

    /**
     * 设置浮动层以显示过, 下次不再显示
     *
     * @param context 上下文环境
     */
    public static void markFloatingLayerShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("default_v2", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt("show_floating_layer", 1);
        PrefsUtils.commit(e);
    }
}
