/*
 * Declares the operations callers use on a confirmation prompt: a title from a resource id, a
 * message, up to two buttons, cancel and dismiss listeners, touch-outside cancelling, show and
 * isShowing. It extends DialogInterface, so it can also be dismissed or cancelled.
 */
package cn.soldalix.groups.util;

import android.content.DialogInterface;

/**
 * 确认对话框：标题、消息和至多两个按钮（ViewUtil.newCustomDialog 创建，MgAlertDialog 实现）。
 */
public interface ConfirmDialog extends DialogInterface {

    void setTitle(int titleId);

    void setMessage(CharSequence message);

    /** which 为 DialogInterface.BUTTON_POSITIVE 或 BUTTON_NEGATIVE；listener 可为 null，按下后对话框总会关闭。 */
    void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener);

    void setCanceledOnTouchOutside(boolean cancel);

    void setOnCancelListener(DialogInterface.OnCancelListener listener);

    void setOnDismissListener(DialogInterface.OnDismissListener listener);

    void show();

    boolean isShowing();
}
