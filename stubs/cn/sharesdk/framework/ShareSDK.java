package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for ShareSDK's ShareSDK (a share service, not rebuilt): there is no SDK to stop.
 */
public class ShareSDK {

    private ShareSDK() {
    }

    public static void stopSDK(Context context) {
    }
}
