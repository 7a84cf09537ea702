/*
 * Holds the AddGroupFragment that owns a dialog and a RequestHandle passed in at construction, and
 * receives that dialog's cancel event through onCancel.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

import cn.soldalix.groups.util.RequestHandle;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

	final AddGroupFragment owner;

	final RequestHandle listener;

	DialogCancelListener(AddGroupFragment owner, RequestHandle l) {
        this.owner = owner;
        listener = l;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (listener != null) {
        }
    }
}
