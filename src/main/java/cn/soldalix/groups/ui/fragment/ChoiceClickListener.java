/*
 * Dialog button listener that passes the value given at construction to host.markAsRead, whichever
 * button was pressed, since which is not read.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

final class ChoiceClickListener implements DialogInterface.OnClickListener {
    final OfficialAccountMessageFragment host;
    final String value;

    ChoiceClickListener(OfficialAccountMessageFragment fragment, String value) {
        host = fragment;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        host.markAsRead(value);
    }
}
