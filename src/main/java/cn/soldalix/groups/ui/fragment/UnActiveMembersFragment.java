/*
 * Lists the members returned by queryUnActive for a group, each with a checkbox, and lets the user
 * pick some and send them a prompt by SMS or through a share to Wechat or QQ. Members come first
 * from a cached response and then from the network reply handled in onMessageReceived. showMembers
 * swaps in the list, prunes the selection to members still present and selects everyone when
 * nothing is left. The selection lives in two structures kept in step by user id: the selectedIds
 * list, shared with MemberAdapter for checkbox state, and the selectedMembers map, used for names
 * and mobiles. refreshViews syncs the select-all header, its text and the allSelected flag after
 * each change.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.rallatra.android.framework.util.SystemIntents;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.ShareManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.provider.model.UserProfile;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class UnActiveMembersFragment extends BaseFragment
        implements View.OnClickListener,
        AdapterView.OnItemClickListener, OptionsDialog.OnItemSelectedListener {

    /**
     * Option codes for actionMenu; MENU_CALL_TELEPHONE launches an SMS, and the cancel entry uses
     * code 3, which onItemSelected ignores.
     */
    private static final int MENU_CALL_TELEPHONE = 0;
    private static final int MENU_WEI_XIN = 1;
    private static final int MENU_QQ = 2;

    private View selectAllView;
    private CheckBox selectAllCheckBox;
    private TextView selectAllText;

    /**
     * True when every listed member is selected; it decides whether the next header click clears
     * or fills the selection.
     */
    private boolean allSelected = false;

    private String groupNumber;
    private String groupName;
    private String schoolName;

    private ListView listView;
    private MemberAdapter adapter;
    /**
     * selectedIds and selectedMembers hold the same user ids; the list goes to the adapter, and
     * the map gives each member's name and mobile.
     */
    private ArrayList<String> selectedIds;
    private HashMap<String, GroupMember> selectedMembers;

    private Button batchButton;

    private OptionsDialog actionMenu;
    private ShareManager messageSender;

    private List<GroupMember> members;
    /**
     * Mobiles of the selected members, rebuilt each time the action menu opens and read when the
     * SMS option is chosen.
     */
    private ArrayList<String> mobileNumbers;

    private boolean hasLoaded = false;

    /**
     * Creates the adapter lazily and in selection mode, so every row with a user id shows its
     * checkbox.
     */
    private MemberAdapter getAdapter() {
        if (adapter == null) {
            adapter = new MemberAdapter(getActivity());
            adapter.enterSelectionMode();
        }

        return adapter;
    }

    public static UnActiveMembersFragment newInstance(Bundle args) {
        UnActiveMembersFragment fragment = new UnActiveMembersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs selectAllView and the other views from onViewCreated, since it clicks the header and
     * calls refreshViews.
     */
    private void showMembers(List<GroupMember> list) {
        members = list;

        MemberAdapter adapter = getAdapter();
        adapter.setMembers(list);
        adapter.notifyDataSetChanged();

        // A refresh keeps only the selected members still in the new list, using their new data.
        if (selectedIds != null && selectedMembers != null) {
            HashMap<String, GroupMember> current = new HashMap<String, GroupMember>();
            if (list != null) {
                for (GroupMember member : list) {
                    current.put(member.getUserId(), member);
                }
            }
            // E.g. selection {a, b} and new list {b, c}: a is dropped and b's map entry is
            // replaced with the new b object.
            selectedIds.retainAll(current.keySet());
            selectedMembers.keySet().retainAll(current.keySet());
            for (String selectedId : selectedIds) {
                selectedMembers.put(selectedId, current.get(selectedId));
            }
            // Recomputes allSelected, so an emptied selection is selected again below.
            refreshViews();
        }

        // With nothing selected, clicking the select-all header selects every member, so the first
        // list shown starts fully selected. A later refresh keeps the remaining selection, but if
        // it is empty, everyone is selected again.
        if (selectedIds == null || selectedIds.isEmpty()) {
            selectAllView.callOnClick();
        }

        refreshViews();
    }

    /**
     * The header is shown only when there are members. Its checkbox is checked and its text reads
     * un_select_all only when the selection size equals the member count, e.g. 3 of 3; with 2 of 3
     * it reads select_all, so the next header click adds the missing member.
     */
    private void refreshViews() {
        if (members == null || members.isEmpty()) {
            selectAllView.setVisibility(View.GONE);
        } else {
            selectAllView.setVisibility(View.VISIBLE);
        }
        if (selectedMembers != null && !selectedMembers.isEmpty()) {
            if (selectedMembers.size() == members.size()) {
                selectAllText.setText(R.string.un_select_all);
                selectAllCheckBox.setChecked(true);
                allSelected = true;
            } else {
                selectAllText.setText(R.string.select_all);
                selectAllCheckBox.setChecked(false);
                allSelected = false;
            }
        } else {
            selectAllText.setText(R.string.select_all);
            selectAllCheckBox.setChecked(false);
            allSelected = false;
        }

        // Hands the shared selectedIds to the adapter and redraws the rows so the checkboxes
        // follow the selection.
        adapter.setSelectedIds(selectedIds);
        adapter.notifyDataSetChanged();

        int count = selectedMembers == null ? 0 : selectedMembers.size();

        updateBatchButtonText();
    }

    /**
     * Sets the same fixed label whatever the selection size.
     */
    private void updateBatchButtonText() {
        batchButton.setText(R.string.batch_message_title);
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_sub_list_view, container, false);
    }

    /**
     * Reacts only to actionMenu. The SMS option sends one message to all numbers gathered when the
     * menu opened, with text built from groupName and schoolName. The Wechat and QQ options share
     * a text listing the selected members' non-blank names; if no selected member has a name,
     * nothing is shared.
     */
    @Override
    public final void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
        if (dialog == actionMenu) {
            int code = item.getCode();
            switch (code) {
                case MENU_CALL_TELEPHONE:
                    if (mobileNumbers == null || mobileNumbers.isEmpty()) {
                        return;
                    }

                    String message = getString(R.string.sms_message_content, groupName, schoolName);

                    String[] array = mobileNumbers.toArray(new String[mobileNumbers.size()]);
                    // array[0] exists because the list was checked non-empty above; recipients are
                    // joined by semicolons, e.g. a, b, c become a;b;c.
                    StringBuilder sb = new StringBuilder(array[0]);

                    for (int i = 1; i < array.length; i++) {
                        sb.append(";").append(array[i]);
                    }

                    SystemIntents.sendSms(getActivity(), sb.toString(), message);

                    break;
                case MENU_WEI_XIN:
                case MENU_QQ:
                    if (selectedMembers == null || selectedMembers.isEmpty()) {
                        return;
                    }
                    Iterator<Map.Entry<String, GroupMember>> it = selectedMembers.entrySet().iterator();
                    StringBuilder nameStr = new StringBuilder();
                    while (it.hasNext()) {
                        GroupMember member = it.next().getValue();
                        if (!StringUtils.isBlank(member.getName())) {
                            nameStr.append(member.getName());
                            nameStr.append("、");
                        }
                    }
                    if (nameStr.length() > 0) {
                        // Removes the 、 left after the last name.
                        nameStr.deleteCharAt(nameStr.length() - 1);
                        String text = getString(R.string.sns_message_content, nameStr.toString());
                        String platform = "Wechat";
                        if (code == MENU_QQ) {
                            platform = "QQ";
                        }

                        ShareManager.ShareContent shareContent = new ShareManager.ShareContent();
                        shareContent.setText(text);

                        // The ShareManager is created once and reused for later shares.
                        if (messageSender == null) {
                            messageSender = new ShareManager(getActivity());
                        }

                        messageSender.showShare(getActivity(), shareContent, platform);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Type 276 with code 1 shows the returned members, and a 276 reply without that code shows an
     * error message instead. The base class sees only other types, and nothing runs once the
     * fragment is detached.
     */
    @Override
    protected final void onMessageReceived(TransportResponse response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getHeader().getType();

        switch (requestId) {
            case 276: {
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    showMembers(resp.getRelations());
                    break;
                }

                ViewUtil.showErrorMessage(this, getActivity(), response, -1);
                break;
            }
            default:
                super.onMessageReceived(response);
                break;
        }
    }

    /**
     * A cached reply is shown without checking its code, then the network query runs and its reply
     * replaces the list through onMessageReceived. Runs after onViewCreated, so the header and the
     * selection structures exist when showMembers runs.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String userId = UserInfo.getInstance().getUserId();

        String cacheKey = GroupManager.getUnActiveTable(userId, groupNumber);
        GroupListResp resp = Utility.readCacheJson(getActivity(),
                userId,
                cacheKey,
                GroupListResp.class);
        if (resp != null) {
            showMembers(resp.getRelations());
        }

        initHandler();
        GroupManager logic = new GroupManager(getActivity().getApplicationContext());
        logic.queryUnActive(userId, groupNumber, new ResponseCallback(this));
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {
            // The action menu opens only when at least one member is selected.
            if (selectedMembers == null || selectedMembers.isEmpty()) {
                return;
            }

            if (actionMenu == null) {
                actionMenu = new OptionsDialog(getActivity());
                actionMenu.setListener(this);
            }

            // The dialog is reused but its items are rebuilt on each open, so the SMS entry
            // appears only when some selected member has a non-blank mobile.
            actionMenu.recycleItems();

            if (mobileNumbers == null) {
                mobileNumbers = new ArrayList<String>();
            }
            mobileNumbers.clear();

            Iterator<Map.Entry<String, GroupMember>> it = selectedMembers.entrySet().iterator();
            while (it.hasNext()) {
                GroupMember memeber = it.next().getValue();
                if (!StringUtils.isBlank(memeber.getMobile())) {
                    mobileNumbers.add(memeber.getMobile());
                }
            }

            if (mobileNumbers != null && !mobileNumbers.isEmpty()) {
                actionMenu.addItem(MENU_CALL_TELEPHONE, getString(R.string.sms_message_active_title));
            }
            actionMenu.addItem(MENU_WEI_XIN, getString(R.string.wei_xin_message_active_title));
            actionMenu.addItem(MENU_QQ, getString(R.string.qq_message_active_title));
            actionMenu.addItem(3, getString(R.string.cancel));
            actionMenu.show();
        } else if (id == R.id.group) {
            // Select-all header: when everything is selected, both structures are emptied;
            // otherwise each missing member is added to both, and existing entries are left as
            // they are.
            if (allSelected) {
                if (selectedIds != null) {
                    selectedIds.clear();
                }
                if (selectedMembers != null) {
                    selectedMembers.clear();
                }
            } else {
                if (selectedIds == null) {
                    selectedIds = new ArrayList<String>();
                }
                if (selectedMembers == null) {
                    selectedMembers = new HashMap<String, GroupMember>();
                }

                if (members != null && !members.isEmpty()) {
                    for (GroupMember member : members) {
                        String memberId = member.getUserId();
                        if (!selectedIds.contains(memberId)) {
                            selectedIds.add(memberId);
                        }
                        if (!selectedMembers.containsKey(memberId)) {
                            selectedMembers.put(memberId, member);
                        }
                    }
                }
            }

            refreshViews();
        }
    }

    /**
     * Expects arguments, as newInstance sets them, and finishes the activity when the group number
     * is blank. schoolName takes the name from the current user's profile and fills the SMS text.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");

        if (StringUtils.isBlank(groupNumber)) {
            getActivity().finish();
        }

        UserProfile profile = UserProfile.queryProfile(getActivity(),
                UserInfo.getInstance().getUserId());
        if (profile != null) {
            schoolName = profile.getName();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapterView instanceof ListView) {
            ListView listView = (ListView) adapterView;
            // The select-all view is a list header, so a position below the header count is a
            // header click and is ignored; with one header, position 0 is ignored and position 1
            // is the first member, which getItemAtPosition resolves past the header.
            if (position - listView.getHeaderViewsCount() < 0) {
                return;
            }
        }

        GroupMember msg = (GroupMember) adapterView.getItemAtPosition(position);
        if (msg == null || StringUtils.isBlank(msg.getUserId())) {
            return;
        }

        String userId = msg.getUserId();

        // Toggles the member in both selection structures, which onViewCreated has already
        // created.
        if (selectedIds.contains(userId)) {
            selectedIds.remove(userId);
            selectedMembers.remove(userId);
        } else {
            selectedIds.add(userId);
            selectedMembers.put(userId, msg);
        }

        MemberAdapter adapter = getAdapter();
        adapter.setSelectedIds(selectedIds);
        adapter.notifyDataSetChanged();

        int count = selectedMembers.size();

        updateBatchButtonText();

        // refreshViews updates the header, e.g. selecting the last unselected member checks the
        // select-all box.
        refreshViews();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtil.showLeftBackButton(view, this);
        // batchButton keeps the right title button so its label can be set later.
        batchButton = ViewUtil.showRightTextButton(view, R.string.batch_message_title, this);

        ViewUtil.setTitle(this, R.string.un_active_members_title);

        ViewUtil.setSubTitle(this, StringUtils.nullToEmpty(groupName));

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ViewUtil.setEmptyViewWithText(listView, getActivity(), -1, null);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The header is inflated against listView for its layout params but not attached;
        // addHeaderView attaches it as a non-selectable header before setAdapter, an order that
        // older platform versions require.
        View selectAllContentView = inflater.inflate(R.layout.select_all_view, listView, false);
        selectAllView = selectAllContentView.findViewById(R.id.group);
        selectAllView.setOnClickListener(this);
        selectAllCheckBox = (CheckBox) selectAllContentView.findViewById(R.id.checkbox);
        selectAllText = (TextView) selectAllContentView.findViewById(R.id.text);
        selectAllText.setText(R.string.select_all);
        // Stays hidden until refreshViews finds members.
        selectAllView.setVisibility(View.GONE);
        ViewUtil.setBackgroundWithPadding(selectAllView, R.drawable.bg_notify_list_item);

        listView.addHeaderView(selectAllContentView, null, false);
        listView.setAdapter(getAdapter());

        // The selection starts empty here, which makes the first showMembers select everyone.
        selectedIds = new ArrayList<String>();
        selectedMembers = new HashMap<String, GroupMember>();
    }

    /**
     * Binds members to rows with avatar, name, mobile and subject, and checks a row's checkbox
     * when its user id is in selectedIds.
     */
    public final class MemberAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List members;
        private ArrayList<String> selectedIds;
        private boolean selectionMode;

        public MemberAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public final void enterSelectionMode() {
            selectionMode = true;
        }

        /**
         * When a different list replaces the held one, the old list is cleared first; passing the
         * same list, as the fragment does, leaves it untouched.
         */
        public final void setSelectedIds(ArrayList<String> selectedIds) {
            if (this.selectedIds != null && this.selectedIds != selectedIds) {
                this.selectedIds.clear();
            }

            this.selectedIds = selectedIds;
        }

        public final void setMembers(List members) {
            this.members = members;
        }

        @Override
        public final int getCount() {
            return members != null ? members.size() : 0;
        }

        @Override
        public final Object getItem(int i) {
            return members.get(i);
        }

        @Override
        public final long getItemId(int i) {
            // Positions double as item ids.
            return i;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Row views are reused through the ViewHolder tag, so every field is set again on each
            // call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_member_list_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.avatar = (ImageView) convertView.findViewById(R.id.icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.subjectsText = (TextView) convertView.findViewById(R.id.subjects);
                holder.mobileText = (TextView) convertView.findViewById(R.id.mobile_num);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupMember msg = (GroupMember) getItem(position);

            if (msg != null) {
                ImageDisplay.showAvatar(holder.avatar, msg.getAvatar());
                holder.nameText.setText(StringUtils.nullToEmpty(msg.getName()));
                holder.mobileText.setText(StringUtils.nullToEmpty(msg.getMobile()));
                holder.subjectsText.setText(StringUtils.nullToEmpty(msg.getSubject()));
            } else {
                // For a null item the pending avatar load is cancelled and defaults are set, so a
                // reused row shows no stale data.
                ImageDisplay.cancelDisplay(holder.avatar);
                holder.avatar.setImageResource(R.drawable.ic_avatar_def_2);
                holder.nameText.setText("");
                holder.subjectsText.setText("");
                holder.mobileText.setText("");
            }

            // The checkbox shows only in selection mode and only for a member with a non-blank
            // user id.
            if (selectionMode && msg != null && !StringUtils.isBlank(msg.getUserId())) {
                holder.checkBox.setChecked(
                        selectedIds != null && selectedIds.contains(msg.getUserId()));
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            return convertView;
        }

        public final class ViewHolder {
            public ImageView avatar;
            public TextView nameText;
            public TextView subjectsText;
            public TextView mobileText;
            public CheckBox checkBox;
        }
    }
}
