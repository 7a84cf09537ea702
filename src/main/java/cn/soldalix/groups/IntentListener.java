package cn.soldalix.groups;

import android.content.Intent;

/**
 * 服务回调的Intent监听者：MGApp.addIntentListener 按 action 注册，服务回调到来时 MGApp 调用 onIntent，
 * 子类在 onIntentReceived 中处理。
 */
public abstract class IntentListener {

    public final void onIntent(Intent intent) {
        onIntentReceived(intent);
    }

    protected abstract void onIntentReceived(Intent intent);
}
