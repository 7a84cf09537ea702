/*
 * Holds one static helper that forwards an activity to MessageNotifier.cancelAll; the class is
 * never instantiated.
 */
package cn.soldalix.groups.logic;

import android.app.Activity;

/**
 * 界面状态的辅助方法
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * 界面回到前台（onResume）时调用：用户已在应用内，清掉通知栏中的消息通知。
     */
    public static void notifyActivity(Activity activity) {
        MessageNotifier.cancelAll(activity);
    }
}
