/*
 * Dialog click handler that asks its CardMessageListFragment to delete the message identified by
 * value, whichever button it is attached to.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final CardMessageListFragment owner;
    final String value;

    DeleteConfirmListener(CardMessageListFragment owner, String value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.deleteMessage(value);
    }
}
