/*
 * Deferred task that, if its fragment is still added, moves the cursor to the end of an EditText's
 * text and shows the soft keyboard; ViewUtil.showKeyboardDelayed posts it after 50 ms.
 */
package cn.soldalix.groups.util;

import android.support.v4.app.Fragment;
import android.widget.EditText;

import cn.rallatra.android.framework.util.KeyboardUtils;

final class FocusEditRunnable implements Runnable {

    final Fragment fragment;
    final EditText editText;

    FocusEditRunnable(Fragment fragment, EditText editText) {
        this.fragment = fragment;
        this.editText = editText;
    }

    @Override
    public final void run() {
        // The fragment may have been detached during the delay, so nothing is done then.
        if (fragment.isAdded()) {
            EditText input = editText;
            input.setSelection(input.getText().length());
            KeyboardUtils.showKeyboard(input.getContext(), input);
        }
    }
}
