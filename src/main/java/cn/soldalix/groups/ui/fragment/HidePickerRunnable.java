/*
 * Hides the homework fragment's date picker when it is visible. Posting it to the picker's queue
 * makes the hide run after the current keyboard-height callback returns.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.View;

final class HidePickerRunnable implements Runnable {
    final PublishHomeworkFragment fragment;

    HidePickerRunnable(PublishHomeworkFragment publishHomeworkFragment) {
        fragment = publishHomeworkFragment;
    }

    public final void run() {
        // This is posted from onKeyboardHeight.
        if (fragment.datePicker != null && fragment.datePicker.getVisibility() == View.VISIBLE) {
            fragment.datePicker.setVisibility(View.GONE);
        }
    }
}
