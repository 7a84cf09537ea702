/*
 * Shows and edits the managers of one group as a grid. Group fields are read from the arguments in
 * onCreate, and the grid is inflated in onViewCreated. In onActivityCreated, any cached manager
 * list is bound first and then a fresh query is sent with the cache's timestamp. Replies feed
 * bindMembersResponse and then showMembers, which keeps the current user first and hands the
 * shared members list to ManagerGridAdapter. Adding a manager goes through a member picker and
 * back into onActivityResult. Removal goes through a confirm dialog whose buttons call back into
 * setManager or refreshPermission. Both kinds of change end in a full re-query.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper.GroupStudent;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.PersonInfo;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.membergrid.GridAdapter;
import cn.soldalix.groups.ui.view.membergrid.GridHost;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.util.ConfirmDialog;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

public final class GroupManagersFragment extends BaseFragment implements View.OnClickListener,
        GridHost.GridListener {

    /**
     * Filled from the arguments bundle in onCreate; they stay null when no arguments were given.
     */
    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;

    /**
     * Grid adapter that draws each manager with name, avatar and an optional delete icon.
     */
    public static final class ManagerGridAdapter extends GridAdapter {

        private LayoutInflater mInflater;
        /**
         * Null until setData runs; getCount then reports 0, so the grid shows no members.
         */
        private List<GroupStudent> members;

        /**
         * The current user's id, compared per item so that user's own delete icon stays hidden.
         */
        private String mUserId;

        private View.OnClickListener deleteListener;

        private GroupStudent getMember(int position) {
            return members.get(position);
        }

        private final class ViewHolder {
            TextView nameView;
            ImageView iconView;
            ImageView deleteView;
        }

        public ManagerGridAdapter(Context context, String userId) {
            mInflater = LayoutInflater.from(context);
            mUserId = userId;
        }

        @Override
        public final int getCount() {
            return members != null ? members.size() : 0;
        }

        @Override
        public final Object getItem(int position) {
            return getMember(position);
        }

        @Override
        public final View getView(View convertView, ViewGroup parent, int position) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.grid_item_del, parent, false);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.iconView = (ImageView) view.findViewById(R.id.icon);
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.deleteView = (ImageView) view.findViewById(R.id.delete);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            GroupStudent member = getMember(position);
            holder.nameView.setText(StringUtils.nullToEmpty(member.getName()));
            ImageDisplay.showAvatar(holder.iconView, member.getAvatar());

            ImageView deleteView = holder.deleteView;
            if (deleteView != null) {
                deleteView.setImageResource(R.drawable.ic_grid_item_delete);

                // The member is put into the delete icon's tag only when a listener exists; the
                // fragment's onClick reads that tag to find which manager to remove.
                View.OnClickListener l = deleteListener;
                if (l != null) {
                    deleteView.setOnClickListener(l);
                    deleteView.setTag(member);
                }

                // the current user's own entry never shows a delete button
                if ((getMode() & 4) != 0 &&
                        !StringUtils.equalsNullSafe(member.getUserId(), mUserId)) {
                    deleteView.setVisibility(View.VISIBLE);
                } else {
                    deleteView.setVisibility(View.GONE);
                }
            }
            return view;
        }

        public final void setDeleteListener(View.OnClickListener l) {
            deleteListener = l;
        }

        /**
         * Stores the caller's list reference itself, so later changes to that list show on the
         * next redraw.
         */
        public final void setData(List<GroupStudent> members) {
            this.members = members;
        }
    }

    /**
     * Expects group_id, group_number, group_name and group_type in the bundle; see onCreate.
     */
    public static GroupManagersFragment newInstance(Bundle data) {
        GroupManagersFragment f = new GroupManagersFragment();
        f.setArguments(data);
        return f;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.group_members, container, false);
    }

    private MemberGridExtGridView gridView;

    private ManagerGridAdapter adapter;

    /**
     * Same list the adapter draws. onGridItemClick reads it to build the picker's exclusion list.
     */
    private List<GroupStudent> members;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // gridView already exists here because onViewCreated, which inflates it, runs before
        // onActivityCreated.
        gridView.setItemFactory(new GroupMembersFragment.AddDelGridItemFactory());

        Bundle data = getArguments();
        if (data != null && groupName != null) {
            // Group type "16" picks a different title string. Both formats take the group name.
            if ("16".equals(groupType)) {
                ViewUtil.setTitle(this, getString(R.string.group_managers_crm_client_title, groupName));
            } else {
                ViewUtil.setTitle(this, getString(R.string.group_managers_title, groupName));
            }
        }

        // Without a group number no permission check or query is made, and the grid stays empty.
        if (groupNumber != null) {
            String userId = UserInfo.getInstance().getUserId();
            refreshPermission(userId);

            initHandler();
            String managersTable = GroupManager.getManagersTable(userId, groupNumber);
            GroupListResp local = Utility.readCacheJson(getActivity(),
                    userId, managersTable, GroupListResp.class);
            // Cache-then-network: the cached list is shown at once, and the request carries its
            // ts. Without a cache, or with a null ts, 0 is sent.
            Long ts = null;
            if (local != null) {
                ts = local.getTs();
                bindMembersResponse(local);
            }

            final Context ac = getActivity().getApplicationContext();
            pendingRequest = new GroupManager(ac).queryManagers(userId, groupNumber, ts != null ? ts : 0L,
                    new ResponseCallback(this));
        }
    }

    /**
     * Handle of the most recent managers query, replaced on each re-query.
     */
    private RequestHandle pendingRequest;

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if(!isAdded()) {
            return;
        }
        switch (response.getHeader().getType()) {
            // Manager list reply. It is bound, and then a local broadcast carrying the group
            // number is sent.
            case 264: {
                GroupListResp resp = (GroupListResp)response.getData();
                if (resp != null && resp.getCode() == 1) {
                    bindMembersResponse(resp);

                    Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.GET_MANAGERS");
                    intent.putExtra("group_number", groupNumber);
                    GroupManager.sendLocalBroadcast(getActivity(), intent);
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }

            // Reply to a manager change. The progress dialog is closed. On success the list is
            // re-queried with ts 0 instead of the cached timestamp.
            case 269: {
                dismissProgressDialog();
                GroupListResp resp = (GroupListResp)response.getData();
                if (resp != null && resp.getCode() == 1) {
                    String userId = UserInfo.getInstance().getUserId();
                    final Context ac = getActivity().getApplicationContext();
                    pendingRequest = new GroupManager(ac).queryManagers(userId, groupNumber, 0L,
                            new ResponseCallback(this));
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }
        }
    }

    /**
     * Converts each relation into a GroupStudent. The numeric relation id is kept as a string in
     * PId, which RemoveManagerClickListener later parses back. A response without code 1 is
     * ignored. An empty or null relation list still calls showMembers with an empty list, which
     * clears the grid.
     */
    private void bindMembersResponse(GroupListResp resp) {
        if (resp != null && resp.getCode() == 1) {
            List<GroupMember> relations = resp.getRelations();
            ArrayList<GroupStudent> books = new ArrayList<GroupStudent>();
            if (relations != null && !relations.isEmpty()) {
                String userId = UserInfo.getInstance().getUserId();
                for (GroupMember relation : relations) {
                    GroupStudent book = new GroupStudent();
                    book.setUserId(relation.getUserId());
                    book.setGNo(relation.getGroupId());
                    book.setAvatar(relation.getAvatar());
                    book.setName(relation.getName());
                    book.setPId(String.valueOf(relation.getId()));
                    // The current user is inserted at index 0 and all others are appended. For
                    // relations A, me, B the order becomes me, A, B.
                    if (StringUtils.equalsNullSafe(relation.getUserId(), userId)) {
                        books.add(0, book);
                    } else {
                        books.add(book);
                    }
                }

                showMembers(books);
            } else {
                showMembers(books);
            }
        }
    }

    /**
     * A null id is ignored. toM is true when adding a manager from the picker result and false
     * when removing through RemoveManagerClickListener.
     */
    final void setManager(Long id, boolean toM) {
        if (id != null) {
            showProgressDialog(getString(R.string.submitting_data), false);

            final Context ac = getActivity().getApplicationContext();
            new GroupManager(ac).setRelationState(id, toM, new ResponseCallback(this));
        }
    }

    /**
     * The first call creates and attaches the adapter, moving the current user to the front in
     * case the list came in another order. Later calls only swap the data and ask the grid to
     * redraw.
     */
    private synchronized void showMembers(List<GroupStudent> books) {
        if (adapter == null) {
            if (books != null && !books.isEmpty()) {
                String userId = UserInfo.getInstance().getUserId();
                GroupStudent toT = null;
                for (GroupStudent student : books) {
                    if (StringUtils.equalsNullSafe(userId, student.getUserId())) {
                        toT = student;
                        break;
                    }
                }
                if (toT != null) {
                    books.remove(toT);
                    books.add(0, toT);
                }
            }
            adapter = new ManagerGridAdapter(getActivity(), UserInfo.getInstance().getUserId());
            members = books;
            adapter.setData(books);
            adapter.setDeleteListener(this);
            gridView.setGridAdapter(adapter);
        } else {
            members = books;
            adapter.setData(books);
            gridView.notifyDataChanged();
        }
    }

    /**
     * Reads the current user's latest type in this group from local data. Only "1" changes the
     * grid, setting mode 3. Because 3 lacks the 4 bit, this also leaves delete mode. Any other
     * type leaves the mode as it was.
     */
    protected final void refreshPermission(String userId) {
        // 检查用户是否有权限对群成员进行操作(添加或删除)
        String type = GroupStudent.queryLatestType(getActivity(),
                groupNumber, userId, userId);
        if ("1".equals(type)) {
            gridView.setMode(3);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);

        // The stub must be inflated before the grid id can be found inside it.
        ViewStub gridStub = (ViewStub) view.findViewById(R.id.grid_view_stub);
        gridStub.inflate();
        gridView = (MemberGridExtGridView) view.findViewById(R.id.grid);
        gridView.setGridListener(this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            groupId = data.getString("group_id");
            groupNumber = data.getString("group_number");
            groupName = data.getString("group_name");
            groupType = data.getString("group_type");
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // Result from the member picker started with code 0. Its text extra is a
                // GroupMember in JSON. Group type "5" sends a setSchoolManager request with type
                // "1"; other types set the relation state by id.
                case 0: {
                    String member = data.getStringExtra("text");
                    if (!StringUtils.isBlank(member)) {
                        GroupMember newMember = GroupMember.fromJson(member);
                        if (newMember != null) {
                            if ("5".equals(groupType)) {
                                GroupMember schoolManager = new GroupMember();
                                schoolManager.setGroupId(newMember.getGroupId());
                                schoolManager.setUserId(newMember.getUserId());
                                schoolManager.setType("1");
                                showProgressDialog(getString(R.string.submitting_data), false);
                                final Context ac = getActivity().getApplicationContext();
                                new GroupManager(ac).setSchoolManager(schoolManager, new ResponseCallback(this));
                            } else {
                                setManager(newMember.getId(), true);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            // Any cancelled result, or an OK result with no data, is left to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;

            // Clicking the grid itself re-runs the permission check, which can drop the grid out
            // of delete mode.
            case R.id.grid:
                refreshPermission(UserInfo.getInstance().getUserId());
                break;

            // Reached from a member's delete icon, whose tag getView set. A member without a PId
            // gets no dialog. Cancel only refreshes permission; OK removes manager status for that
            // relation id.
            case R.id.delete: {
                GroupStudent member = (GroupStudent)v.getTag();
                if (member != null) {
                    String id = member.getPId();
                    if (!StringUtils.isBlank(id)) {
                        ConfirmDialog d = ViewUtil.newCustomDialog((Context) getActivity());
                        d.setMessage(getString(R.string.group_managers_delete_confirm_msg));
                        d.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                                new SelfRemoveClickListener(this));
                        d.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                                new RemoveManagerClickListener(this, id));
                        d.show();
                    }
                }
                break;
            }
        }
    }

    @Override
    public final boolean onGridItemClick(GridHost section, int position, int subPosition,
                                         View view, Object data) {
        // Item 0 opens the member picker and passes the user ids of the current managers as
        // excludeMembers. With no managers, null is passed.
        if (subPosition == 0) { //添加管理员
            ArrayList<String> excludeMembers = null;
            if (members != null && !members.isEmpty()) {
                excludeMembers = new ArrayList<String>();
                for (GroupStudent m : members) {
                    excludeMembers.add(m.getUserId());
                }
            }

            Intent intent = GroupMembers.createTypedIntent(getActivity(), groupId,
                    groupNumber, groupName, false, excludeMembers, groupType);
            startActivityForResult(intent, 0);
        } else if (subPosition == 1) { //删除管理员
            // Item 1 turns on delete mode by ORing in bit 4, which getView checks to show delete
            // icons.
            int mode = gridView.getMode() | 4;
            gridView.setMode(mode);
        } else if (subPosition == 2) { //用户信息
            // Item 2 opens the person screen, except for group type "5", where the tap does
            // nothing.
            if (!"5".equals(groupType)) {
                GroupStudent member = (GroupStudent)data;
                Intent intent = PersonInfo.newIntent(getActivity(), member.getUserId(),
                        groupNumber, member.getName(), false);
                startActivity(intent);
            }
        }
        // Returns false on every path.
        return false;
    }
}
