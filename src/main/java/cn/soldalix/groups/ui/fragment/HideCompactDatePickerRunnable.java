/*
 * Hides the date picker of a CompactPublishFragment when it is visible. The picker is read when
 * this runs, not when it is posted.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.View;

final class HideCompactDatePickerRunnable implements Runnable {
    final CompactPublishFragment fragment;

    HideCompactDatePickerRunnable(CompactPublishFragment compactPublishFragment) {
        fragment = compactPublishFragment;
    }

    public final void run() {
        // A null picker is skipped.
        if (fragment.datePicker != null && fragment.datePicker.getVisibility() == View.VISIBLE) {
            fragment.datePicker.setVisibility(View.GONE);
        }
    }
}
