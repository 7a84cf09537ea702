package cn.soldalix.groups.util;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Consumes Back and Search so a configured dialog is closed only by its buttons.
 */
final class DialogKeyListener implements DialogInterface.OnKeyListener {

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
