/*
 * Listener that JoinGroupFragment sets on its class-search progress dialog. It keeps that fragment
 * and the RequestHandle returned by queryGroup, so the dialog's cancel event reaches an object
 * holding both.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

import cn.soldalix.groups.util.RequestHandle;

/**
 * 加群取消
 */
final class JoinGroupCancelListener implements DialogInterface.OnCancelListener {
    /** 请求句柄 */
    private final RequestHandle requestHandle;
    /** 显示取消进度条的父fragment */
    private final JoinGroupFragment fragment;

    JoinGroupCancelListener(JoinGroupFragment fragment, RequestHandle handle) {
        this.fragment = fragment;
        this.requestHandle = handle;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The running request is left as it is.
        RequestHandle handle = this.requestHandle;
    }
}
