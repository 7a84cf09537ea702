/*
 * Hides the fragment's week picker if it is visible; it is posted to the picker's queue when the
 * keyboard height changes, so the picker closes after the keyboard appears.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.View;

final class PickerHideRunnable implements Runnable{
    private final PublishWeekPlanFragment fragment;

    PickerHideRunnable(PublishWeekPlanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.weekPicker != null) {
            int visibility = fragment.weekPicker.getVisibility();
            if (visibility == View.VISIBLE) {
                fragment.weekPicker.setVisibility(View.GONE);
            }

        }
    }
}
