package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

/**
 * Positive button of the delete confirmation opened from ViewMessageFragment's action popup.
 */
class ActionSheetDeleteListener implements DialogInterface.OnClickListener {
    final ViewMessageFragment host;
    final String msgId;

    ActionSheetDeleteListener(ViewMessageFragment fragment, String msgId) {
        host = fragment;
        this.msgId = msgId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        host.deleteMessage(msgId);
    }
}
