/*
 * Dialog button listener that passes its stored message text to ViewMessageFragment.deleteMessage
 * when clicked, whatever the button index.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

final class DeleteMessageConfirmListener implements DialogInterface.OnClickListener {

    DeleteMessageConfirmListener(ViewMessageFragment fragment, String text) {
        this.fragment = fragment;
        this.text = text;
    }

    private final ViewMessageFragment fragment;
    private final String text;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.deleteMessage(text);
    }
}
