/*
 * Runnable posted by AddGroupMemberFragment when the keyboard height changes; it hides that
 * fragment's date picker if the picker is visible.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.View;

/**
 * 隐藏日期控件任务
 */
final class HideDatePickerTask implements Runnable {

    final AddGroupMemberFragment mFragment;

    HideDatePickerTask(AddGroupMemberFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void run() {
        // The picker is null before onViewCreated binds it; the task then does nothing.
        if (mFragment.datePicker == null) {
            return;
        }
        if (mFragment.datePicker.getVisibility() == View.VISIBLE) {
            mFragment.datePicker.setVisibility(View.GONE);
        }
    }
}
