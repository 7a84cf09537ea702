/*
 * Runnable that opens the soft keyboard for whatever view in the chat fragment holds focus. It
 * returns quietly if there is no view, no focus or no input method service.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class ShowKeyboardRunnable implements Runnable {
    final ChatFragment fragment;

    ShowKeyboardRunnable(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        View view = this.fragment.getView();
        if (view == null) {
            return;
        }
        View focusView = view.findFocus();
        if (focusView == null) {
            return;
        }
        Context context = this.fragment.getActivity();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService("input_method");
        if (imm == null) {
            return;
        }
        // SHOW_IMPLICIT marks this as a request not made directly by the user.
        imm.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
    }
}
