/*
 * Reads and writes per-user settings. Each user's values live in a separate preference file named
 * "usr" plus the user id, so one user's settings never touch another's.
 */
package cn.soldalix.groups.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import cn.rallatra.android.framework.util.PrefsUtils;

/**
 * 用户设置
 * <p/>
 */
@SuppressLint("CommitPrefEdits")
public final class UserSettings {

    @SuppressLint("InlinedApi")
    public static SharedPreferences getUserPrefs(Context context, String userId) {
        // Example: user id "42" uses the file "usr42".
        return context.getSharedPreferences(String.format("usr%s", userId), 4);
    }

    public static void saveLastViewGroupId(Context context, String userId, String groupId) {
        SharedPreferences.Editor editor = getUserPrefs(context, userId).edit();
        editor.putString("last_view_group_id", groupId);
        PrefsUtils.apply(editor);
    }

    public static boolean isSoundOn(Context context, String userId) {
        // A missing key defaults to "1", and any value other than "0" counts as on, so only an
        // explicit "0" turns sound off.
        return !"0".equals(getUserPrefs(context, userId).getString("is_sound_on", "1"));
    }

    public static boolean isVibrateOn(Context context, String userId) {
        return !"0".equals(getUserPrefs(context, userId).getString("is_vibrate_on", "1"));
    }
}
