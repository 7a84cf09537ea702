/*
 * Lets the user pick a category for an approval or work message from the list that
 * SelectCourseFragment shows, and gives that base class its titles, texts and a select type chosen
 * by the message type. The arguments read in onCreate decide what a tap does. On a first entry the
 * chosen category opens PublishApproval with the group data. Otherwise the id and name go back to
 * the caller as a result.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.ui.PublishApproval;
import cn.jalrovo.gz.yuyan.R;

public final class ApprovalCategoryFragment extends SelectCourseFragment {

    private String groupId;
    private String groupNumber5;
    private String groupName;
    private String messageType;
    private boolean isFirst;

    @Override
    protected int getTitleResId() {
        // Only message type "1001" gives the approval title. Any other value, including the null
        // left when is_first is false, gives the work title.
        String messageType = this.messageType;
        if("1001".equals(messageType)) {
            return R.string.approval_type_title;
        } else {
            return R.string.work_type_title;
        }
    }

    @Override
    protected String getSelectType() {
        // Same split as the title: "1001" maps to "6", and anything else, null included, maps to
        // "18".
        String messageType = this.messageType;
        if("1001".equals(messageType)) {
            return "6";
        } else {
            return "18";
        }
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

    public static ApprovalCategoryFragment newInstance(Bundle data) {
        ApprovalCategoryFragment f = new ApprovalCategoryFragment();
        f.setArguments(data);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // is_first defaults to true when absent. When it is false, the group fields and
        // messageType stay null, so the getters above fall to their non-"1001" branches.
        isFirst = data.getBoolean("is_first", true);
        if(isFirst) {
            groupId = data.getString("group_id");
            groupNumber5 = data.getString("group_number");
            groupName = data.getString("group_name");
            messageType = data.getString("message_type");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // A negative offset means a header row was tapped, and a header holds no category.
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }
        CategoryResponse.CategoryInfo categoryInfo = (CategoryResponse.CategoryInfo) parent.getItemAtPosition(position);
        if (categoryInfo != null) {
            Long id1 = categoryInfo.getId();
            // Rows without an id are ignored.
            if (id1 != null) {
                String text = categoryInfo.getName();
                if (isFirst) {
                    // String.valueOf turns a null name into the text "null" here, whereas the
                    // result branch passes the name as it is.
                    startActivityAndClose(PublishApproval.newIntent(getActivity(), groupId, groupNumber5, groupName, messageType, String.valueOf(id1), String.valueOf(text)));
                } else {
                    Intent i = new Intent();
                    i.putExtra("category_id", String.valueOf(id1));
                    i.putExtra("category_name", text);
                    finishWithResult(i);
                }
            }
        }
    }
}
