/*
 * Dialog button listener that submits the reply text captured at construction through the
 * fragment's submitReply; the button index is not examined.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final CardMessageListFragment fragment;
    final String message;

    DialogClickListener(CardMessageListFragment fragment, String message) {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        this.fragment.submitReply(this.message);
    }
}
