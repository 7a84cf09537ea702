/*
 * Supplies EditGroupInfoFieldFragment to the EditSingleText base through createFragment. Its
 * arguments are the int type, group id and group number from newIntent.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.ui.fragment.EditGroupInfoFieldFragment;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;

/**
 * 修改群信息
 * Activity 页面入口类
 */
public class EditGroupInfoField extends EditSingleText {
    public static Intent newIntent(Context context, int type, String groupId, String groupNumber) {
        return new Intent(context, EditGroupInfoField.class)
                .putExtra("type", type)
                .putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber);
    }

    /**
     * Returns a new fragment built from whatever extras the given intent carries.
     */
    @Override
    protected final EditSingleTextFragment createFragment(Intent initData) {
        return EditGroupInfoFieldFragment.newInstance(initData.getExtras());
    }
}
