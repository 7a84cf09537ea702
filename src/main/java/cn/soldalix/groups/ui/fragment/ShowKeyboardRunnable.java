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
        // Runs deferred, so pieces may be missing. A missing view, focused child or input service
        // each ends the call quietly with no keyboard shown.
        View localView = this.fragment.getView();
        if (localView == null) {
            return;
        }
        View localFocusView = localView.findFocus();
        if (localFocusView == null) {
            return;
        }
        Context localContext = this.fragment.getActivity();
        InputMethodManager localInputMethodManager = (InputMethodManager) localContext
                .getSystemService("input_method");
        if (localInputMethodManager == null) {
            return;
        }
        // The keyboard targets whichever view holds focus at the moment this runs.
        localInputMethodManager.showSoftInput(localFocusView, InputMethodManager.SHOW_IMPLICIT);
    }
}
