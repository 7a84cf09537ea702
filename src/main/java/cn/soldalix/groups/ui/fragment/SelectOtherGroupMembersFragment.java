/*
 * Lists the user's other groups so members can be picked from one of them for the current group.
 * onCreate reads the current group number and name and an optional list of ids to filter out.
 * removeExistingMembers takes the current group out of the list. Tapping a group opens
 * SelectOtherGroupMembers with request code 4107, passing the tapped group, the filter ids and the
 * current group. When that screen returns RESULT_OK for 4107, its result intent is passed straight
 * back to the caller. The title is fixed, search is off and the sub-title shows the current group
 * name.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.loader.GroupListLoader.GroupItem;
import cn.soldalix.groups.ui.SelectOtherGroupMembers;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 其他的组中选成员。
 */
public final class SelectOtherGroupMembersFragment extends BaseMemberListFragment {

    /**
     * groupNumber and groupName describe the group being added to. filterIds stays null unless the
     * "filter_ids" argument is present.
     */
    private String groupNumber;
    private String groupName;
    private ArrayList<String> filterIds;

    /**
     * 创建一个选择其他组成员的 Fragment 对象
     */
    public static SelectOtherGroupMembersFragment newInstance(Bundle args) {
        SelectOtherGroupMembersFragment f = new SelectOtherGroupMembersFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * 创建内容视图对象
     *
     * @param inflater 视图生成器
     * @return 内容视图
     */
    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.simple_list_with_sub_title, container, false);
    }

    /**
     * 获取标题
     *
     * @return 标题
     */
    @Override
    protected final String getTitleText() {
        return getString(R.string.add_group_member_from_other_group);
    }

    /**
     * @return 返回是否支持搜索
     */
    @Override
    protected final boolean isSearchable() {
        return false;
    }

    @Override
    protected final void removeExistingMembers(ArrayList<GroupItem> children) {

        // Nothing is removed when there is no current group number or the list is null or empty.
        if (StringUtils.isBlank(groupNumber) || children == null || children.isEmpty()) {
            return;
        }

        for (GroupItem item : children) {
            // Only the first group whose number matches is removed. The method returns right after
            // the removal, so the loop never goes on over a list that has just changed.
            if (StringUtils.equalsNullSafe(item.getNumber(), groupNumber)) {
                children.remove(item);
                return;
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results go to the base class unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 4107: {
                // The picked members' intent is passed back as it is, so this screen and the
                // member picker close together.
                finishWithResult(data);
            }
            break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupNumber = args.getString("group_number");
            groupName = args.getString("group_name");
            // The filter list is passed along to the next screen as it is.
            if (args.containsKey("filter_ids")) {
                filterIds = args.getStringArrayList("filter_ids");
            }
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Rows in the header area are ignored, so the cast below only sees group items.
        if ((adapterView instanceof ListView)) {
            int hc = ((ListView) adapterView).getHeaderViewsCount();
            if (position - hc < 0) {
                return;
            }
        }
        GroupItem item = (GroupItem) adapterView.getItemAtPosition(position);

        // A null item starts nothing. Otherwise the current group's number and name go along so
        // the next screen knows the target group.
        if (item != null) {
            Intent i = SelectOtherGroupMembers.createIntent(getActivity(), item.getGId(),
                    item.getNumber(), item.getName(),
                    filterIds, groupNumber, groupName);
            startActivityForResult(i, 4107);
        }
    }

    /**
     * @param view               Content view.
     * @param savedInstanceState 状态数据
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The sub-title is set only when a group name was passed.
        if (groupName != null) {
            ViewUtil.setSubTitle(this, groupName);
        }
    }
}
