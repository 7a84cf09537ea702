/*
 * Reuses SelectCourseFragment's category list with select type "14" and approval-category titles,
 * hints and toasts, but makes a row tap an immediate single choice. Tapping a category that has an
 * id finishes the screen, returning the id as a string under "category_id" and the name under
 * "category_name".
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.jalrovo.gz.yuyan.R;

public class SignTypeFragment extends SelectCourseFragment {

    public static SignTypeFragment newInstance(Bundle bundle) {
        SignTypeFragment fragment = new SignTypeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getTitleResId() {
        return R.string.sign_type_title;
    }

    @Override
    protected String getSelectType() {
        return "14";
    }

    @Override
    protected int getAddTitleResId() {
        return R.string.add_approval_type_title;
    }

    @Override
    protected String getHintText() {
        return getString(R.string.edit_approval_category_hint);
    }

    @Override
    protected int getEmptyToastResId() {
        return R.string.edit_approval_category_toast;
    }

    @Override
    protected String getEmptyToastText() {
        return getString(R.string.edit_approval_category_toast);
    }

    @Override
    protected String getCourseTitle() {
        return getString(R.string.edit_approval_category_title);
    }

    @Override
    protected String getSystemTipText() {
        return getString(R.string.edit_system_category_approval_type_tip);
    }

    @Override
    protected String getEditTitle() {
        return getString(R.string.edit_approval_category_title);
    }

    @Override
    protected String getDeleteText() {
        return getString(R.string.edit_category_approval_del);
    }

    /**
     * Replaces the parent's tap handling without calling it, so taps here never change the
     * parent's selection lists. Header rows are skipped because their position minus the header
     * count is negative, and a category whose id is null is ignored, leaving the screen open.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int headerViewsCount = ((ListView) parent).getHeaderViewsCount();
            if (position - headerViewsCount < 0) {
                return;
            }
        }
        CategoryResponse.CategoryInfo info = (CategoryResponse.CategoryInfo)parent.getItemAtPosition(position);
        if(info != null){
            Long id1 = info.getId();
            if(id1 != null){
                Intent data = new Intent();
                data.putExtra("category_id", String.valueOf(id1));
                data.putExtra("category_name", info.getName());
                finishWithResult(data);
            }
        }
    }
}
