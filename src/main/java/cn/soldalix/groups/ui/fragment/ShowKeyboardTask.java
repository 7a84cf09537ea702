/*
 * Runnable that asks the input method to show the soft keyboard for whichever view has focus
 * inside the fragment. It does nothing if the fragment has no view, nothing in it has focus, or no
 * input method service is available.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class ShowKeyboardTask
        implements Runnable {

    final PublishMessageFragment owner;

    ShowKeyboardTask(PublishMessageFragment f) {
        this.owner = f;
    }

    @Override
    public final void run() {
        View view = owner.getView();
        if (view != null) {
            View currentFocus = view.findFocus();
            if (currentFocus != null) {
                InputMethodManager imm = (InputMethodManager) owner.getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // SHOW_IMPLICIT requests the keyboard without a direct user action, so the
                    // system may decline to show it.
                    imm.showSoftInput(currentFocus, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    }
}
