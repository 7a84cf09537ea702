/*
 * Dialog button handler that, when pressed, passes the chooser's current selected path to its
 * returnPath, which ends the chooser with that path as its result.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final FileChooserFragment owner;

    ConfirmClickListener(FileChooserFragment f) {
        owner = f;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.returnPath(owner.getSelectedPath());
    }
}
