/*
 * Edits category information by supplying SubmitFieldFragment to the EditSingleText base through
 * createFragment, fed by the extras that newIntent builds.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;
import cn.soldalix.groups.ui.fragment.SubmitFieldFragment;

/**
 * 修改分类信息
 */

public class EditCategory extends EditSingleText {
    public static Intent newIntent(Context context, String groupId, String categoryId, String type) {
        Intent intent = new Intent(context, EditCategory.class);
        // Blank ids are left out entirely, so the fragment sees those keys as absent rather than
        // empty. type is always stored, as a String, even when null.
        if (!StringUtils.isBlank(groupId)) {
            intent.putExtra("group_number", groupId);
        }
        if (!StringUtils.isBlank(categoryId)) {
            intent.putExtra("category_id", categoryId);
        }
        intent.putExtra("type", type);
        return intent;
    }
    @Override
    protected final EditSingleTextFragment createFragment(Intent initData) {
        return SubmitFieldFragment.newInstance(initData.getExtras());
    }
}
