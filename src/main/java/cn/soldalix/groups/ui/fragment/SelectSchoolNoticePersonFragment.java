/*
 * Shows the sub-groups of one school group, sorted under campus section headers, and lets the user
 * tick which ones should get a notice. onCreate reads the group number, ids that were picked
 * before and a select-all flag. onActivityCreated first shows the cached list and then asks the
 * server for a fresh one, using the cache's timestamp as the version. Both lists go through
 * showMembers, which builds the sectioned rows and rebuilds selectedMembers. Row taps, the
 * select-all header and the confirm button keep selectedIds and selectedMembers in step, and each
 * then calls refreshView to update the header and the adapter. Confirm returns the selected
 * entries as GroupListResp JSON.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.view.layout.CheckableLayout;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SelectSchoolNoticePersonFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Group ids of the ticked entries, kept in step with selectedMembers. The adapter holds this
     * same list object, so changes show up after notifyDataSetChanged.
     */
    private ArrayList<String> selectedIds;

    /**
     * allSelected is worked out in refreshView and decides how the header click and the confirm
     * button behave. selectAll is the argument flag that makes showMembers tick every entry when a
     * list arrives.
     */
    private boolean allSelected = false;
    private boolean selectAll = false;

    /**
     * Views of the select-all header row, set up in onViewCreated. refreshView expects them to be
     * ready.
     */
    private View selectAllView;
    private CheckBox selectAllCheckBox;
    private TextView selectAllText;

    /**
     * Flat list of the real entries, without section headers, taken from the last list shown.
     * Select-all and the count check in refreshView use it.
     */
    private ArrayList<GroupInfo2> members;

    /**
     * Ticked entries in the order they were selected. This is what confirm returns.
     */
    private ArrayList<GroupInfo2> selectedMembers;

    private String groupId;
    private String groupNumber;

    private ListView listView;

    private SchoolNoticePersonAdapter adapter;

    /**
     * Creates the adapter on first use. onViewCreated and showMembers can each call it first, and
     * both get the same adapter.
     */
    private SchoolNoticePersonAdapter ensureAdapter() {
        if (adapter == null) {
            adapter = new SchoolNoticePersonAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * 创建一个 SelectSchoolNoticePersonFragment 对象
     *
     * @param arg 参数
     */
    public static SelectSchoolNoticePersonFragment newInstance(Bundle arg) {
        SelectSchoolNoticePersonFragment f = new SelectSchoolNoticePersonFragment();
        f.setArguments(arg);
        return f;
    }

    /**
     * Failed responses, empty lists and lists where no entry has a campus all leave the current
     * display as it was.
     */
    private void showMembers(GroupListResp resolt) {
        if (resolt == null || resolt.getCode() != 1) {
            // 错误
            return;
        }
        List<GroupInfo2> mems = resolt.getGroups();
        if (mems == null || mems.isEmpty()) {
            return;
        }

        // LinkedHashMap keeps campuses in the order they first appear. For example, entries A(X),
        // B(Y), C(X) give X=[A, C] and Y=[B].
        Map<String, ArrayList<GroupInfo2>> map = new LinkedHashMap<String,
                ArrayList<GroupInfo2>>();
        for (GroupInfo2 m : mems) {
            String campus = m.getCampus();
            // Entries with a blank campus are dropped from both the displayed rows and members, so
            // they can never be selected.
            if (!StringUtils.isBlank(campus)) {
                if (!map.containsKey(campus)) {
                    map.put(campus, new ArrayList<GroupInfo2>());
                }
                map.get(campus).add(m);
            }
        }

        if (map.isEmpty()) {
            return;
        }

        ArrayList<GroupInfo2> ms = new ArrayList<GroupInfo2>();
        Iterator it = map.entrySet().iterator();
        // members is rebuilt on every call, so a fresh server list replaces the cached one.
        members = new ArrayList<GroupInfo2>();
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<GroupInfo2>> entry = (Map.Entry<String,
                    ArrayList<GroupInfo2>>) it.next();
            String name = entry.getKey();
            // section header item
            GroupInfo2 g = new GroupInfo2();
            ms.add(g);
            g.setCampus(name);
            ms.addAll(entry.getValue());
            members.addAll(entry.getValue());
        }

        if (ms.isEmpty()) {
            return;
        }

        // When the caller asked for all, any earlier choice is replaced by every entry in the new
        // list.
        if (selectAll) {
            if (selectedIds == null) {
                selectedIds = new ArrayList<String>();
            }
            if (selectedMembers == null) {
                selectedMembers = new ArrayList<GroupInfo2>();
            }

            selectedMembers.clear();
            selectedIds.clear();
            for (GroupInfo2 m : members) {
                selectedMembers.add(m);
                selectedIds.add(m.getGroupId());
            }
        } else {
            // Otherwise selectedMembers is rebuilt from selectedIds in the order of the ids. Ids
            // with no entry in the new list add nothing here but stay in selectedIds.
            if (selectedIds != null) {
                if (selectedMembers == null) {
                    selectedMembers = new ArrayList<GroupInfo2>();
                }
                selectedMembers.clear();
                for (String item : selectedIds) {
                    for (GroupInfo2 m : members) {
                        if (StringUtils.equalsNullSafe(item, m.getGroupId())) {
                            selectedMembers.add(m);
                        }
                    }
                }
            }
        }

        map.clear();
        // The adapter gets the rows with the section headers in them. members keeps only the real
        // entries.
        ensureAdapter().setMembers(ms);
        refreshView();
    }

    /**
     * Sets the header from the selection. Empty means "select all" and unticked. A selection the
     * same size as members means "unselect all", ticked, and allSelected true. For example, with 3
     * entries, 3 selected ids tick the header and 2 do not. Only the counts are compared.
     */
    private void refreshView() {
        if (this.members == null || this.members.isEmpty()) {
            selectAllView.setVisibility(View.GONE);
        }

        selectAllView.setVisibility(View.VISIBLE);
        if (selectedIds == null || selectedIds.isEmpty()) {
            selectAllText.setText(R.string.select_all);
            selectAllCheckBox.setChecked(false);
            allSelected = false;
        } else if (selectedIds.size() == this.members.size()) {
            selectAllText.setText(R.string.un_select_all);
            selectAllCheckBox.setChecked(true);
            allSelected = true;
        } else {
            selectAllText.setText(R.string.select_all);
            selectAllCheckBox.setChecked(false);
            allSelected = false;
        }

        // The adapter gets the same id list and redraws every row's checkbox.
        SchoolNoticePersonAdapter a = ensureAdapter();
        a.setSelectedIds(selectedIds);
        a.notifyDataSetChanged();
    }

    /**
     * 创建内容视图对象
     *
     * @param inflater 视图生成器
     * @return 内容视图
     */
    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    /**
     * 处理接收到的任务
     *
     * @param response 接收到的响应对象
     */
    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }

        switch (response.getHeader().getType()) {
            // A failed refresh is dropped silently, so whatever the cache showed stays on screen.
            case 270:
                GroupListResp r = (GroupListResp) response.getData();
                if (r == null || r.getCode() != 1) {
                    return;
                }
                showMembers(r);
                break;

            default:
                break;
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cache key comes from the current user id and the group number, so each user and
        // group has its own cache.
        String saveTag = GroupManager.getSchoolClassTable(UserInfo.getInstance().getUserId(), groupNumber);
        GroupListResp data = Utility.readCacheJson(getActivity(), UserInfo.getInstance().getUserId(), saveTag,
                GroupListResp.class);
        // The version stays 0 when there is no usable cache or it has no timestamp, so the query
        // below asks from version 0.
        long version = 0;
        if (data != null && data.getCode() == 1) {
            if (data.getTs() != null) {
                version = data.getTs();
            }
            // The cached list is shown at once. The server reply later replaces it through
            // onMessageReceived.
            showMembers(data);
        }

        initHandler();
        GroupManager groupManager = new GroupManager(getActivity().getApplicationContext());
        groupManager.querySchoolSubGroups(this.groupNumber, UserInfo.getInstance().getUserId(), version,
                new ResponseCallback(this));
    }

    @Override
    public final void onClick(View view) {
        int id = view.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {

            // Confirm needs at least one ticked entry.
            if (selectedIds == null || selectedIds.isEmpty()) {
                showShortToast(R.string.please_select_school_notice_person);
            } else {

                GroupListResp resp = new GroupListResp();

                // Only the ticked entries are serialized, under the "text" extra.
                resp.setGroups(selectedMembers);
                Intent intent = new Intent();
                intent.putExtra("text", resp.toJson());
                // The "select_all" extra is set only when every entry is ticked. Otherwise it is
                // absent.
                if (allSelected) {
                    intent.putExtra("select_all", true);
                }

                finishWithResult(intent);
            }
        } else if (id == R.id.group) {
            // The header toggles. If everything is ticked, both lists are cleared. Otherwise every
            // entry not yet ticked is added, so 1 of 3 ticked becomes 3 of 3.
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
                    selectedMembers = new ArrayList<GroupInfo2>();
                }
                if (members != null && !members.isEmpty()) {
                    for (GroupInfo2 item : members) {
                        String id1 = item.getGroupId();
                        // The contains check keeps already ticked entries from being added twice.
                        if (!selectedIds.contains(id1)) {
                            selectedIds.add(id1);
                            selectedMembers.add(item);
                        }
                    }
                }
            }

            refreshView();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");

        // The caller's list itself becomes the selection, so later ticks change that list.
        if (args.containsKey("selected_ids_in")) {
            selectedIds = args.getStringArrayList("selected_ids_in");
        }

        // A missing "select_all" argument reads as false.
        selectAll = args.getBoolean("select_all");

        // The screen closes when no group number is given, since it cannot look up a list without
        // one.
        if (StringUtils.isBlank(groupNumber)) {
            getActivity().finish();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Taps on the header row fall below the header count and are ignored. The select-all row
        // handles its own clicks.
        if ((adapterView instanceof ListView)) {
            int hc = ((ListView) adapterView).getHeaderViewsCount();
            if (position - hc < 0) {
                return;
            }
        }
        // Section rows are disabled through isEnabled, so only real entries get this far.
        GroupInfo2 item = (GroupInfo2) adapterView.getItemAtPosition(position);
        if (selectedIds == null) {
            selectedIds = new ArrayList<String>();
        }

        if (selectedMembers == null) {
            selectedMembers = new ArrayList<GroupInfo2>();
        }

        String itemId = item.getGroupId();

        // A tap toggles the entry, and the id list and the member list are changed together.
        if (selectedIds.contains(itemId)) {
            selectedIds.remove(itemId);
            selectedMembers.remove(item);
        } else {
            selectedIds.add(itemId);
            selectedMembers.add(item);
        }

        refreshView();
    }

    /**
     * @param view               Content view.
     * @param savedInstanceState 状态数据
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
        ViewUtil
                .setTitle(this, getString(R.string.select_school_notice_person_title));

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // Multiple-choice mode lets the list track several checked rows.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The header holds the select-all row and is added as not selectable. That moves every
        // adapter row down by one, which onItemClick allows for.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.select_all_view,
                listView, false);
        selectAllView = headerView.findViewById(R.id.group);
        selectAllView.setOnClickListener(this);
        selectAllCheckBox = (CheckBox) headerView.findViewById(R.id.checkbox);
        selectAllText = (TextView) headerView.findViewById(R.id.text);
        selectAllText.setText(R.string.select_all);
        // Stays hidden until refreshView runs after a list has arrived.
        selectAllView.setVisibility(View.GONE);
        ViewUtil.setBackgroundWithPadding(selectAllView, R.drawable.bg_input_line_divider_none);
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(ensureAdapter());
    }

    /**
     * Shows the rows built by showMembers as two view types: campus headers and checkable entries.
     * It reads the ticks from the shared selectedIds list.
     */
    private final class SchoolNoticePersonAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<GroupInfo2> members;
        private ArrayList<String> selectedIds;

        public SchoolNoticePersonAdapter(final Context context) {
            inflater = LayoutInflater.from(context);
        }

        public final void setMembers(ArrayList<GroupInfo2> members) {
            this.members = members;
        }

        public final void setSelectedIds(ArrayList<String> ids) {
            this.selectedIds = ids;
        }

        @Override
        public int getCount() {
            return members == null ? 0 : members.size();
        }

        @Override
        public Object getItem(int i) {
            return members == null ? null : members.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply its position, since rows are rebuilt whenever the list changes.
            return i;
        }

        @Override
        public int getItemViewType(int i) {
            // Type 0 is a section header, meaning the group id is blank. Type 1 is a selectable
            // entry. getViewTypeCount returns 2 to match.
            GroupInfo2 member = (GroupInfo2) getItem(i);

            return StringUtils.isBlank(member.getGroupId()) ? 0 : 1;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            int type = getItemViewType(i);
            switch (type) {
                case 0: {// section
                    SectionViewHolder holder;
                    GroupInfo2 member = (GroupInfo2) getItem(i);
                    // Recycled views are the same type, because getItemViewType tells the ListView
                    // which type to hand back.
                    if (view == null) {
                        view = inflater.inflate(R.layout.list_section_item, viewGroup, false);
                        holder = new SectionViewHolder();
                        holder.titleView = (TextView) view.findViewById(R.id.section_title);

                        view.setTag(holder);
                    } else {
                        holder = (SectionViewHolder) view.getTag();
                    }

                    holder.titleView.setText(StringUtils.nullToEmpty(member.getCampus()));
                }
                break;
                case 1: {
                    ItemViewHolder holder;
                    GroupInfo2 member = (GroupInfo2) getItem(i);
                    if (view == null) {
                        view = inflater.inflate(R.layout.select_list_item, viewGroup, false);
                        holder = new ItemViewHolder();
                        holder.container = view.findViewById(R.id.group);
                        holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                        holder.textView = (TextView) view.findViewById(R.id.text);
                        ((CheckableLayout) holder.container).setCheckBox(holder.checkBox);
                        view.setTag(holder);
                    } else {
                        holder = (ItemViewHolder) view.getTag();
                    }

                    holder.textView.setText(StringUtils.nullToEmpty(member.getName()));

                    // The last row and any row just before a section header get the background
                    // without a divider. For example, in [header X, A, C, header Y, B], rows C and
                    // B have no divider and row A has one.
                    int ct = getCount();
                    ViewUtil.setBackgroundWithPadding(holder.container,
                            i == ct - 1 ? R.drawable.bg_pref_item_divider_none :
                                    getItemViewType(i + 1) == 0 ?
                                            R.drawable.bg_pref_item_divider_none :
                                            R.drawable.bg_check_list_item_divider);

                    // The checkbox is set on every bind, so a recycled row never keeps an old
                    // tick.
                    if (selectedIds != null && selectedIds.contains(member.getGroupId())) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                }
                break;

                default:
                    break;
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Section headers are disabled so they cannot be tapped or selected.
            return getItemViewType(position) != 0;
        }

        public final class SectionViewHolder {
            public TextView titleView;
        }

        public final class ItemViewHolder {
            public View container;
            public CheckBox checkBox;
            public TextView textView;
        }
    }
}
