/*
 * Lets the user pick members of one group and returns the selection as the activity result.
 * onCreate reads the group and the selection options from the arguments, and leaves the screen if
 * the group number is blank. onViewCreated builds the list, adding a select-all header in
 * multi-select mode. onActivityCreated shows any cached member list first, then asks the server
 * for changes since the cached timestamp. Both the request and the cache key are chosen by
 * select_type and group_type. Checked state lives in the ListView at positions shifted by the
 * header count, and the click handlers keep the selectAll flag in step with it.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 从群成员里选人（GroupMembers 的 action_type 1）：单选或多选，可全选。成员先取缓存，再向服务器请求；
 * select_type 1 列出审批人，2 列出工作接收人。确定后默认把选中的成员以 JSON 放在 "text" 里返回。
 */
public class BaseSubmitListFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    private boolean multiSelect;
    /**
     * 1 means approvers, 2 means work receivers, and any other value means plain members; the
     * value chooses both the request and the cache key.
     */
    private int selectType;
    /**
     * Starts from the arguments, flips when the header is clicked, and is computed again after
     * each item click and on submit.
     */
    private boolean selectAll;
    /**
     * Ids to check when members are shown; a member matches on its user id or on its numeric id as
     * a string.
     */
    private ArrayList<String> selectedIds;
    /**
     * Ids of members to leave out; they are matched the same way as selected_ids_in.
     */
    private ArrayList<String> filterIds;

    private ListView listView;
    private CheckBox selectAllBox;
    private SelectListAdapter<GroupMember> adapter;
    /**
     * Makes showExistingTip run at most once per fragment instance, even when the list is shown
     * twice (cache, then server).
     */
    private boolean tipShown;

    public static BaseSubmitListFragment newInstance(Bundle args) {
        BaseSubmitListFragment f = new BaseSubmitListFragment();
        f.setArguments(args);
        return f;
    }

    protected final ListView getListView() {
        return listView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("group_id");
            groupNumber = args.getString("group_number");
            groupName = args.getString("group_name");
            groupType = args.getString("group_type");
            multiSelect = args.getBoolean("multi_select", false);
            selectType = args.getInt("select_type", 0);
            selectAll = args.getBoolean("select_all", false);
            selectedIds = args.getStringArrayList("selected_ids_in");
            filterIds = args.getStringArrayList("filter_ids");
        }
        // onActivityCreated tests the same condition again and skips loading, so nothing is
        // requested without a group number.
        if (StringUtils.isBlank(groupNumber)) {
            popOrFinish();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.showRightTextButton(view, R.string.ok, this);
        ViewUtil.setTitle(this, groupName != null ? groupName : getString(R.string.select_members_title));

        listView = (ListView) view.findViewById(R.id.list);
        // In single mode the ListView keeps at most one row checked.
        listView.setChoiceMode(multiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
        if (multiSelect) {
            View header = LayoutInflater.from(getActivity()).inflate(R.layout.select_all_view, listView, false);
            ((TextView) header.findViewById(R.id.text)).setText(R.string.select_all);
            selectAllBox = (CheckBox) header.findViewById(R.id.checkbox);
            selectAllBox.setChecked(selectAll);
            header.setOnClickListener(this);
            // The header is added as not selectable, so it takes no choice slot. It gets clicks
            // through its own listener, which sends them to onClick. It is added before
            // setAdapter, which older platform versions require.
            listView.addHeaderView(header, null, false);
        }
        // getName gives the text each row shows.
        adapter = new SelectListAdapter<GroupMember>(getActivity()) {
            @Override
            String getName(GroupMember item) {
                return item.getName();
            }
        };
        listView.setAdapter(adapter);
        ViewUtil.bindEmptyView(listView, view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (StringUtils.isBlank(groupNumber)) {
            return;
        }
        String userId = UserInfo.getInstance().getUserId();
        // The cache key follows the same branches as the request below, so a cached reply is read
        // back from the table it was stored in.
        GroupListResp cached = Utility.readCacheJson(getActivity(), userId, getCacheKey(userId), GroupListResp.class);
        // ts stays 0 when there is no usable cache or the cache has no timestamp; otherwise the
        // cached timestamp goes with the request.
        long ts = 0L;
        if (cached != null && cached.getCode() == 1) {
            showMembers(cached.getRelations());
            if (cached.getTs() != null) {
                ts = cached.getTs();
            }
        }
        initHandler();
        GroupManager manager = new GroupManager(getActivity().getApplicationContext());
        ResponseCallback callback = new ResponseCallback(this);
        if (selectType == 1) {
            manager.queryApprovers(userId, groupNumber, ts, callback);
        } else if (selectType == 2) {
            manager.queryDelegaters(userId, groupNumber, ts, callback);
        } else {
            // Group type "5" uses the school-members path, which matches the school-members cache
            // key in getCacheKey.
            String url = "5".equals(groupType) ? "/rest/group/querySchoolMembers/%1$s.json?ts=%2$d&version=n"
                    : "/rest/group/query/member/%1$s.json?ts=%2$d&version=n";
            manager.requestGroupInfo(userId, groupType, groupNumber, url, ts, callback);
        }
    }

    /**
     * Must choose the same kind of data as the request branch in onActivityCreated.
     */
    private String getCacheKey(String userId) {
        if (selectType == 1) {
            return GroupManager.getApprovalsTable(userId, groupNumber);
        } else if (selectType == 2) {
            return GroupManager.getWorkTable(userId, groupNumber);
        }
        return "5".equals(groupType) ? GroupManager.getSmembersNewTable(userId, groupNumber)
                : GroupManager.getMembersNewTable(userId, groupNumber);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        if (!isAdded()) {
            return;
        }
        switch (response.getHeader().getType()) {
            // These three response types stand for the approver, work-receiver and member
            // requests; they are handled alike.
            case 261:
            case 267:
            case 277: {
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // 没有变化时服务器返回空列表，缓存里的仍然有效
                    List<GroupMember> members = resp.getRelations();
                    // An empty or missing list leaves the current rows, cached or not, as they
                    // are.
                    if (members != null && !members.isEmpty()) {
                        showMembers(members);
                    }
                } else {
                    // On failure the error is shown and any cached rows stay on screen.
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }
            default:
                break;
        }
    }

    /** 列出成员：filter_ids 里的人不列出，selected_ids_in 里的人选中 */
    private void showMembers(List<GroupMember> members) {
        ArrayList<GroupMember> items = new ArrayList<GroupMember>();
        boolean filtered = false;
        if (members != null) {
            for (GroupMember m : members) {
                if (m == null) {
                    continue;
                }
                // For example, filter_ids ["42"] hides the member whose id is 42, even when its
                // user id differs.
                if (filterIds != null && (filterIds.contains(m.getUserId()) || filterIds.contains(String.valueOf(m.getId())))) {
                    filtered = true;
                    continue;
                }
                items.add(m);
            }
        }
        // Each call builds a new list, so the items from the previous response are replaced, not
        // merged.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        int headers = listView.getHeaderViewsCount();
        // Old checks are cleared first, because the positions may now belong to different members.
        listView.clearChoices();
        for (int i = 0; i < items.size(); i++) {
            GroupMember m = items.get(i);
            // && binds tighter than ||, so the select-all flag counts only in multi mode. A member
            // listed in selected_ids_in is checked in either mode.
            boolean checked = selectAll && multiSelect
                    || (selectedIds != null && (selectedIds.contains(m.getUserId()) || selectedIds.contains(String.valueOf(m.getId()))));
            if (checked) {
                // Item i sits at list position i + headers; with the select-all header, item 0 is
                // at position 1.
                listView.setItemChecked(i + headers, true);
            }
        }
        // The tip appears only the first time a member is filtered out.
        if (filtered && !tipShown) {
            tipShown = true;
            showExistingTip();
        }
    }

    /** 有成员因 filter_ids 没有列出时 */
    protected void showExistingTip() {
    }

    private ArrayList<GroupMember> getCheckedMembers() {
        // Reads the checked state from the list view, which holds the selection.
        return adapter.getCheckedItems(listView);
    }

    /**
     * 确定：默认返回选中的成员。多选时 "text" 是成员列表，单选时是一个成员；"select_all" 表示全选。
     */
    protected void submitMembers(ArrayList<GroupMember> members, boolean startFriendChat) {
        Intent data = new Intent();
        if (multiSelect) {
            // In multi mode "text" is a JSON array of all checked members, possibly empty.
            data.putExtra("text", GsonProvider.getGson().toJson(members));
            data.putExtra("select_all", selectAll);
        } else if (!members.isEmpty()) {
            // In single mode with nothing checked, "text" is left out, but an intent is still
            // returned.
            data.putExtra("text", members.get(0).toJson());
        }
        finishWithResult(data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            popOrFinish();
        } else if (id == R.id.title_right_btn) {
            ArrayList<GroupMember> members = getCheckedMembers();
            // True only in multi mode when the selection is not empty and every row is checked;
            // for example 5 of 5 gives true, and 0 of 0 gives false.
            selectAll = multiSelect && !members.isEmpty() && members.size() == adapter.getCount();
            submitMembers(members, false);
        } else if (selectAllBox != null) {
            // 全选行
            selectAll = !selectAll;
            selectAllBox.setChecked(selectAll);
            // Any other clicked view reaching this branch is the select-all header. Every item row
            // is set to the new state at position i + headers.
            int headers = listView.getHeaderViewsCount();
            for (int i = 0; i < adapter.getCount(); i++) {
                listView.setItemChecked(i + headers, selectAll);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (multiSelect && selectAllBox != null) {
            // After each tap the header box shows whether every row is checked; unchecking one of
            // 5 rows clears it.
            selectAll = getCheckedMembers().size() == adapter.getCount();
            selectAllBox.setChecked(selectAll);
        }
    }
}
