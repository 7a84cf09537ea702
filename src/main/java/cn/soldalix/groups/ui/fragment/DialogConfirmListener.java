/*
 * Dialog button listener that calls the chat fragment's revokeSelectedMessage; neither the dialog
 * nor the button index is examined.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

final class DialogConfirmListener implements DialogInterface.OnClickListener {
    final ChatFragment fragment;

    DialogConfirmListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        this.fragment.revokeSelectedMessage();
    }
}
