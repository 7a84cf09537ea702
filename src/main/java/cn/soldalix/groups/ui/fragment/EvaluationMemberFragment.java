/*
 * Lets the user tick group members to send an evaluation to. onCreate copies the group details
 * from the arguments, and onViewCreated builds the list in multi-choice mode with the confirm
 * button hidden. onActivityCreated shows the cached member list at once, then queries the server
 * with the cached ts; a successful non-empty reply goes through updateMembers in the same way.
 * Each tap toggles the member in selectedIds and selectedMembers together, and the adapter shares
 * selectedIds to draw its check marks. Confirm passes the chosen members to PublishEvaluation, and
 * tapping the empty view opens AddMembersEntry.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.ui.adapter.holder.ViewHolder;
import cn.rallatra.android.framework.ui.view.layout.CheckableLayout;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.AddMembersEntry;
import cn.soldalix.groups.ui.PublishEvaluation;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 发送评价页面
 */
@SuppressWarnings("unused")
public final class EvaluationMemberFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {


    /**
     * Filled from the arguments in onCreate and only passed on: to the subtitle, the cache key,
     * the member query and the intents that open the next screens.
     */
    private String groupId;
    private String groupName;
    private String groupNumber;
    private String groupType;
    private String messageType;

    // 布局文件中的控件
    private ListView listView;
    /**
     * Hidden in onViewCreated; updateMembers shows it only while the member list it receives is
     * non-empty.
     */
    private ImageButton confirmButton;

    // 适配器
    private MemberListAdapter adapter;
    // 网络请求句柄
    private RequestHandle request;
    // 模型－－选中项
    private ArrayList<String> selectedIds;
    /**
     * Both lists are created on the first item tap and are toggled together, so their order
     * matches the order of taps.
     */
    private ArrayList<GroupMember> selectedMembers;


    public EvaluationMemberFragment() {
    }
    /**
     * 生产发送评价的实例
     *
     * @param bundle 参数
     * @return 实例对象
     */
    public static EvaluationMemberFragment newInstance(Bundle bundle) {
        EvaluationMemberFragment fragment = new EvaluationMemberFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Called with cached members from onActivityCreated and with server members from
     * onMessageReceived. It creates the adapter only if none exists yet, then hands over both the
     * items and the current selection, so rows ticked before a refresh stay ticked.
     */
    private synchronized void updateMembers(List<GroupMember> members) {
        if (members != null && !members.isEmpty()) {
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setVisibility(View.GONE);
        }
        if (adapter == null) {
            adapter = new MemberListAdapter(getActivity());
            listView.setAdapter(adapter);
        }

        adapter.setItems(members);
        // Passes the list reference itself, so later toggles in onItemClick are seen by bindView
        // without copying.
        adapter.setSelectedIds(selectedIds);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.select_evaluation_group_member, container, false);
    }

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // A reply can arrive after the fragment is detached, and updateMembers needs its views and
        // activity, so such replies are dropped.
        if (!isAdded()) {
            return;
        }
        int requestCode = response.getHeader().getType();
        switch (requestCode) {
            // The only header type handled here; its data is read as a GroupListResp.
            case 2054:
                List<GroupMember> members;
                GroupListResp resp = (GroupListResp) response.getData();
                if(resp != null) {
                    int code = resp.getCode();
                    if(code == 1) {
                        members = resp.getRelations();
                        // An empty list or a code other than 1 leaves the current list (for
                        // example the cached one) on screen, rather than clearing it.
                        if (members != null && !members.isEmpty()) {
                           updateMembers(members);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (groupName != null) {
            ViewUtil.setSubTitle(this, groupName);
        }

        String userId = UserInfo.getInstance().getUserId();
        // Stays 0 when there is no cache, the cached code is not 1, or the cached ts is null;
        // otherwise the cached ts is sent with the query below.
        long ts = 0l;
        String requestType = "4"; // 成员
        // The same user, group number and request type "4" build the key that the cached reply is
        // read under.
        String key = SchoolGroupTransport.joinWithDash(userId, groupNumber, requestType);
        GroupListResp cache = Utility.readCacheJson(getActivity(), UserInfo.getInstance().getUserId(), key, GroupListResp.class);
        if (cache != null) {
            if (cache.getCode() == 1) {
                if (cache.getTs() != null) {
                    ts = cache.getTs();
                }
                List<GroupMember> members = cache.getRelations();
                updateMembers(members);
            }
        }
        initHandler();
        SchoolGroupTransport transport = new SchoolGroupTransport(getActivity().getApplicationContext());
        // The handle is kept so that onDestroyView can cancel the query.
        request = transport.queryStudent(groupNumber, requestType, ts, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // Confirming with nothing ticked shows a toast and stays on this screen.
            if (selectedMembers == null || selectedMembers.isEmpty()) {
                showShortToast(R.string.please_select_encourage_person_tip);
                return;
            }
            if (isDualPanel()) {
                popOrFinish();
                startActivity(PublishEvaluation.newIntent(getActivity(), groupId,
                        groupName, groupNumber, messageType, selectedMembers));
            } else {
                startActivity(PublishEvaluation.newIntent(getActivity(), groupId,
                        groupName, groupNumber, messageType, selectedMembers));
                popOrFinish();
            }
        } else if (id == R.id.empty_text) {
            // The empty view was given this fragment as its click listener in onViewCreated, so
            // this branch only fires while the list shows no members.
            if (isDualPanel()) {
                popOrFinish();
                startActivity(AddMembersEntry.newIntent(getActivity(), groupId, groupNumber, groupName, groupType, null));
            } else {
                startActivity(AddMembersEntry.newIntent(getActivity(), groupId, groupNumber, groupName, groupType, null));
                popOrFinish();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupId = bundle.getString("group_id");
            groupName = bundle.getString("group_name");
            groupNumber = bundle.getString("group_number");
            groupType = bundle.getString("group_type");
            messageType = bundle.getString("message_type");
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The field is cleared before cancel is called on the local copy, so request holds no
        // handle once the view is gone.
        if (request != null) {
            RequestHandle request = this.request;
            this.request = null;
            request.cancel();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Taps on header rows are ignored; for other rows the raw position is still used with
            // getItemAtPosition, which already counts headers.
            int pos = position - ((ListView) parent).getHeaderViewsCount();
            if (pos < 0) {
                return;
            }
        }
        if (selectedIds == null) {
            selectedIds = new ArrayList<String>();
        }
        if (selectedMembers == null) {
            selectedMembers = new ArrayList<GroupMember>();
        }
        Object obj = parent.getItemAtPosition(position);
        GroupMember member = (GroupMember) obj;
        String uId = member.getUserId();
        // A member with a blank user ID cannot be selected, because selection is tracked by ID.
        if (StringUtils.isBlank(uId)) {
            return;
        }
        // A second tap on the same member deselects it. For example, taps on A, B, A leave
        // selectedIds as [B].
        if (selectedIds.contains(uId)) {
            selectedIds.remove(uId);
            selectedMembers.remove(member);
        } else {
            selectedIds.add(uId);
            selectedMembers.add(member);
        }
        // The adapter only exists once onViewCreated or updateMembers has run; the redraw updates
        // the check marks.
        if (adapter != null) {
            adapter.setSelectedIds(selectedIds);
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setTitle(this, getString(R.string.encourage_title));
        ViewUtil.showLeftBackButton(view, this);
        confirmButton = ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
        // Kept hidden until updateMembers receives a non-empty member list.
        confirmButton.setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.list);
        ViewUtil.setEmptyViewWithText(listView, getActivity(), R.string.attendance_empty_value, this);
        // The adapter field outlives the view, so when the view is recreated the existing adapter
        // and its items are attached to the new list.
        if (adapter == null) {
            adapter = new MemberListAdapter(getActivity());
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Multi-choice mode allows several rows to be checked at once; the selection itself is
        // tracked in selectedIds.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
    }

    /**
     * student适配器
     */
    public static final class MemberListAdapter extends BaseListAdapter {
        /**
         * The fragment's own selection list, set through setSelectedIds; null means no row is
         * checked.
         */
        private ArrayList<String> selectedIds;

        /**
         * 构造student适配器
         *
         * @param context 上下文
         */
        public MemberListAdapter(Context context) {
            super(context);
        }

        @Override
        public final View createItemView(ViewHolder vh, ViewGroup parent) {
            MemberViewHolder holder = (MemberViewHolder) vh;
            // Each row's CheckableLayout is linked to its CheckBox, and bindView sets the check
            // state.
            View view = getInflater().inflate(R.layout.select_list_item, parent, false);

            holder.container = view.findViewById(R.id.group);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.label = (TextView) view.findViewById(R.id.text);

            ((CheckableLayout) holder.container).setCheckBox(holder.checkBox);

            return view;
        }

        @Override
        public final ViewHolder createHolder() {
            return new MemberViewHolder();
        }

        @Override
        public final void bindView(ViewHolder vh, Object item, int position) {
            MemberViewHolder holder = (MemberViewHolder) vh;
            GroupMember members = (GroupMember) item;
            holder.label.setText(StringUtils.nullToEmpty(members.getName()));
            String id = members.getUserId();
            // A row is checked only when its user ID is non-null and is in the shared selection
            // list.
            boolean checked = id != null && selectedIds != null && selectedIds.contains(id);
            holder.checkBox.setChecked(checked);
        }

        public final void setSelectedIds(ArrayList<String> selectedIds) {
            this.selectedIds = selectedIds;
        }

        public static final class MemberViewHolder implements ViewHolder {
            public View container;
            public CheckBox checkBox;
            public TextView label;
        }
    }
}
