package cn.soldalix.groups.ui.fragment;

final class HideCompactDatePickerRunnable implements Runnable {
    final CompactPublishFragment fragment;

    HideCompactDatePickerRunnable(CompactPublishFragment compactPublishFragment) {
        fragment = compactPublishFragment;
    }

    public final void run() {
        // Values 0 and 8 are View.VISIBLE and View.GONE. A null picker is skipped.
        if (fragment.datePicker != null && fragment.datePicker.getVisibility() == 0) {
            fragment.datePicker.setVisibility(8);
        }
    }
}
