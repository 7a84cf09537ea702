package cn.soldalix.groups.ui.fragment;

final class HidePickerRunnable implements Runnable {
    final PublishHomeworkFragment fragment;

    HidePickerRunnable(PublishHomeworkFragment publishHomeworkFragment) {
        fragment = publishHomeworkFragment;
    }

    public final void run() {
        // 0 and 8 are View.VISIBLE and View.GONE. This is posted from onKeyboardHeight.
        if (fragment.datePicker != null && fragment.datePicker.getVisibility() == 0) {
            fragment.datePicker.setVisibility(8);
        }
    }
}
