/*
 * Runnable that hides the meeting fragment's date picker if it is showing. It is posted from
 * onKeyboardHeight.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.View;

final class PickerHideTask
        implements Runnable {

    final PublishMeetingFragment owner;

    PickerHideTask(PublishMeetingFragment f) {
        this.owner = f;
    }

    @Override
    public final void run() {
        // The picker is null until onViewCreated assigns it, so a task that runs earlier does
        // nothing.
        if (owner.datePicker != null) {
            if (owner.datePicker.getVisibility() == View.VISIBLE) {
                owner.datePicker.setVisibility(View.GONE);
            }
        }
    }
}
