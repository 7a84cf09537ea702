/*
 * Dialog click listener holding a host fragment and a value; a click on any button, whatever which
 * is, passes that value to host.markAsRead.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

final class MarkReadConfirmListener implements DialogInterface.OnClickListener {
    final OfficialAccountMessageFragment host;
    final String value;

    MarkReadConfirmListener(OfficialAccountMessageFragment fragment, String value) {
        host = fragment;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        host.markAsRead(value);
    }
}
