/*
 * Shows one group's members either as a grid or as a sectioned, searchable list, each inflated
 * lazily from its own ViewStub the first time it is needed. onCreate reads the arguments and
 * deletes an older cache file. onActivityCreated shows any cached member response at once, then
 * requests fresh data using the cached timestamp. Responses reach onMessageReceived and pass
 * through handleMemberResult into setMembers, which drops removed ids, builds two sorted copies
 * and a section index, and hands them to whichever adapters exist. Local broadcast receivers set
 * needReload or needRefresh, and onResume acts on those flags; removals go from the grid's delete
 * mode through a confirm dialog to removeMembers.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.Versions;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper.Group;
import cn.soldalix.groups.logic.provider.DataHelper.GroupStudent;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.TsResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.AddMembersEntry;
import cn.soldalix.groups.ui.CRMClientInfo;
import cn.soldalix.groups.ui.CourseInfoDetail;
import cn.soldalix.groups.ui.GroupInfo;
import cn.soldalix.groups.ui.GroupUnActiveMember;
import cn.soldalix.groups.ui.PersonInfo;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.SectionListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MembersGridView;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.ui.view.SectionIndexerView;
import cn.soldalix.groups.ui.view.membergrid.GridAdapter;
import cn.soldalix.groups.ui.view.membergrid.GridHost;
import cn.soldalix.groups.ui.view.membergrid.GridItemFactory;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.util.BackHandleFragment;
import cn.soldalix.groups.util.ConfirmDialog;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.SectionViewHolder;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.rallatra.android.framework.ui.indexer.SectionIndex;
import cn.rallatra.android.framework.ui.section.SectionIndexBuilder;
import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.jalrovo.gz.yuyan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 组成员列表
 */
public class GroupMembersFragment extends BaseFragment implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, BackHandleFragment,
        MembersGridView.OnLayoutListener, SearchBar.SearchListener, GridHost.GridListener {

    /**
     * groupNumber keys the provider query, the cache file names, every member request and the
     * broadcast matching; groupId is only needed by the screens opened from here, and
     * openAddMembers does nothing while it is null.
     */
    protected String groupId;
    protected String groupNumber;
    private String groupType;
    String groupName;
    /**
     * Both come from the arguments: default_show 1 opens the grid first and any other value opens
     * the list; from_detail true leaves out the group-info header row and grid item.
     */
    private int defaultShow = 0;
    private boolean fromDetail = false;

    private ImageButton switchButton;
    /**
     * Holds the delete confirmation dialog built in onClick; onDestroyView dismisses it if it is
     * still showing.
     */
    private ConfirmDialog progressDialog5;

    /**
     * Ids that a successful type 268 response confirmed as removed; removeRemovedMembers strips
     * them from every list later passed to setMembers, including the cached one and any reloaded
     * list.
     */
    private ArrayList<Long> removedIds;
    /**
     * Member ids ticked in the list; the same instance is handed to the list adapter through
     * setCheckedIds, and it is cleared on back, after a successful removal and in onDestroyView.
     */
    private ArrayList<Long> checkedIds;

    /**
     * Header rows created by addHeaderItems; syncGroup hides them during a search and
     * onSearchCleared shows them again.
     */
    protected View myInfoItem;
    protected View groupInfoItem;
    private List<GridItem> gridItems;
    protected View addMembersItem;

    /**
     * Both adapters stay null until their ViewStub is inflated, so setMembers checks each before
     * pushing data.
     */
    private MemberGridAdapter gridAdapter;
    private MemberListAdapter listAdapter;
    /**
     * Kept across calls so that a list built later, through the switch button, is attached to the
     * most recent index rather than to an empty one.
     */
    private SectionIndex sectionIndexerAdapter;

    private ListView listView;
    private View tipView;

    private TextView tipText;

    /**
     * Both receivers are registered in onActivityCreated and unregistered in onDestroyView;
     * needRefresh is set only by an ADD_PERSON broadcast and makes onResume pop the screen unless
     * an add result was already handled.
     */
    private ExitGroupReceiver exitReceiver;
    private PersonChangeReceiver personReceiver;
    private boolean needRefresh;

    /**
     * members is the filtered list in server order, sortedMembers is the copy the grid shows, and
     * sectionMembers is the copy the list shows.
     */
    private List<GroupMember> members;
    private List<GroupMember> sortedMembers;
    private boolean activityResultHandled;

    /**
     * Raw List because the list adapter renders any entry that is not a GroupMember as a section
     * row (view type 0), and syncGroup drops such entries while filtering.
     */
    private List sectionMembers;

    private MembersGridView gridView;
    private View listContainer;
    /**
     * Set by ExitGroupReceiver when this group's exit broadcast arrives; onResume then pops the
     * screen.
     */
    private boolean needReload;

    private BroadcastReceiver groupNameReceiver;

    /**
     * onActivityCreated passes the cached response's ts, or 0 with no cache; the removal path and
     * PersonChangeReceiver pass 0. The URL is a format template, and the result comes back to
     * onMessageReceived through ResponseCallback(this). memberLogic is null before
     * onActivityCreated, so this must not run earlier.
     */
    protected RequestHandle requestMembers(long ts) {
        return memberLogic.requestGroupInfo(UserInfo.getInstance().getUserId(), groupType, groupNumber,
                getMembersUrl(), ts, new ResponseCallback(this));
    }

    private SearchBar searchBar;
    private EditText searchEdit;
    private SectionIndexerView sectionIndexer;
    private ArrayList<GroupMember> filteredMembers;
    /**
     * Created in onActivityCreated only after the group lookup succeeds.
     */
    GroupManager memberLogic;

    /**
     * Loaded lazily in refreshTipVisibility; the value "1" enables the add and delete grid items,
     * the add-members header row and a clickable tip footer.
     */
    private String userRole;

    /**
     * The row is inflated against a LinearLayout so it gets layout params, and that wrapper
     * becomes the non-selectable list header. The returned inner view is what syncGroup and
     * onSearchCleared hide and show, so the wrapper row stays in the list. The tag is read back in
     * onClick under R.id.item. listView must already be set.
     */
    private View createHeaderItem(LayoutInflater inflater, int pres, CharSequence text, String tag) {
        LinearLayout wrap = new LinearLayout(getActivity());
        View view = inflater.inflate(R.layout.group_member_header_item, wrap, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        imageView.setImageResource(pres);
        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(text);
        view.setTag(R.id.tag_obj, tag);
        wrap.addView(view);
        view.setOnClickListener(this);
        listView.addHeaderView(wrap, null, false);
        return view;
    }

    /**
     * 提交删除成员的请求
     */
    void removeMembers(long[] ids) {
        // 268 is the header type that onMessageReceived handles as the removal result; the ids
        // come back in that response's header extra as a RelationRequest.
        memberLogic.removeRelations(ids, groupNumber, 268, new ResponseCallback(this));
        showProgressDialog(getString(R.string.submitting_data), false);
    }

    /**
     * Example: group type "2" with members of user types 2, 4, 4 and 3 gives teacherCount 1 and
     * studentCount 2, and type 3 is counted in neither. Any other group type shows the total, 4
     * here. With no members the footer is hidden.
     */
    private void updateMemberCount() {
        int count = members == null || members.isEmpty() ? 0 : members.size();
        if (count == 0) {
            tipView.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(View.VISIBLE);
            if ("2".equals(groupType)) {
                int studentCount = 0;
                int teacherCount = 0;
                for (GroupMember m : members) {
                    String userType = m.getUserType();
                    if ("2".equals(userType)) {
                        teacherCount++;
                    } else if ("4".equals(userType)) {
                        studentCount++;
                    }
                }
                tipText.setText(getString(R.string.class_person_count_fmt, teacherCount, studentCount));
            } else {
                tipText.setText(getString(R.string.group_person_count_fmt, count));
            }
        }
    }

    /**
     * Passes the user ids of the current members to the add screen, or null when the list is
     * empty; request code 1 is the one onActivityResult handles.
     */
    private void openAddMembers() {
        if (groupId == null) {
            return;
        }
        ArrayList<String> ids = null;
        if (members != null && !members.isEmpty()) {
            ids = new ArrayList<String>();
            for (GroupMember m : members) {
                ids.add(m.getUserId());
            }
        }
        startActivityForResult(AddMembersEntry.newIntent(getActivity(), groupId, groupNumber, groupName,
                groupType, ids), 1);
    }

    /**
     * Group types 12, 13 and 14 open CourseInfoDetail, 16 opens CRMClientInfo and all others open
     * GroupInfo; addHeaderItems and buildGridItems choose their titles with the same branching, so
     * the three should change together.
     */
    private void openGroupInfo() {
        if ("12".equals(groupType) || "13".equals(groupType) || "14".equals(groupType)) {
            startActivity(CourseInfoDetail.newIntent(getActivity(), groupId, groupNumber, groupType));
        } else if ("16".equals(groupType)) {
            startActivity(CRMClientInfo.newIntent(getActivity(), groupId, groupNumber));
        } else {
            startActivity(GroupInfo.createIntent(getActivity(), groupId, groupNumber));
        }
    }

    /**
     * Safe to call repeatedly: it returns once the grid exists or before the fragment has a view,
     * and a ViewStub can inflate only once, after which findViewById no longer finds it.
     */
    private synchronized void initGridView() {
        if (gridView != null) {
            return;
        }

        View view = getView();
        if (view == null) {
            return;
        }

        ViewStub stub = (ViewStub) view.findViewById(R.id.grid_view_stub);
        if (stub != null) {
            view = stub.inflate();
            MembersGridView gv = (MembersGridView) view.findViewById(R.id.grid);

            gv.setGridListener(this);
            gv.setItemFactory(new AddDelGridItemFactory());
            MemberGridAdapter adapter = createGridAdapter();

            // Runs before buildGridItems because that method reads userRole, which
            // refreshTipVisibility loads on first use.
            refreshTipVisibility();
            List<GridItem> items = buildGridItems();
            adapter.setGridItems(items);
            gridItems = items;

            // The layout listener is installed only when there are items to pad into full rows;
            // onGridLayout then supplies the column count that getCount needs.
            if (items != null && !items.isEmpty()) {
                gv.setOnLayoutListener(this);
            }

            // sortedMembers may still be null when the grid is built before any data arrives;
            // getCount treats null as zero members.
            adapter.setMembers(sortedMembers);
            // The fragment itself is the delete-icon listener, so onClick receives R.id.delete
            // clicks. This is set before setGridAdapter because getView attaches the listener only
            // when a cell view is first created.
            adapter.setDeleteListener(this);
            gv.setGridAdapter(adapter);
            gridAdapter = adapter;
            gridView = gv;
            refreshTipVisibility();
        }
    }

    /**
     * Guarded by listContainer the same way initGridView is guarded by gridView, so switching back
     * and forth builds the list only once.
     */
    private synchronized void initListView() {
        if (listContainer != null) {
            return;
        }

        View view = getView();
        if (view == null) {
            return;
        }

        ViewStub stub = (ViewStub) view.findViewById(R.id.list_view_stub);
        if (stub != null) {
            view = stub.inflate();
            listContainer = view;
            ListView lv = (ListView) view.findViewById(R.id.list);
            lv.setOnItemClickListener(this);
            lv.setOnScrollListener(this);

            // The search bar is moved out of its layout parent into the list as the first header,
            // so it scrolls with the rows; a ListView header needs AbsListView.LayoutParams, hence
            // the replacement.
            View searchBarLayout = view.findViewById(R.id.search_bar_layout);
            ViewParent parent = searchBarLayout.getParent();
            ViewGroup vp = (ViewGroup) parent;
            vp.removeView(searchBarLayout);
            searchBarLayout.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            lv.addHeaderView(searchBarLayout, null, false);
            // listView must be assigned before addHeaderItems and initTipView because both attach
            // views to it; refreshTipVisibility runs before them so userRole is known when the
            // add-members row is decided.
            listView = lv;
            refreshTipVisibility();

            addHeaderItems();
            initTipView();

            searchBar = (SearchBar) view.findViewById(R.id.search_bar);
            searchBar.setSearchListener(this);
            searchEdit = searchBar.getSearchEdit();

            SectionIndexerView sectionIndexer = (SectionIndexerView) view
                    .findViewById(R.id.section_indexer);
            this.sectionIndexer = sectionIndexer;
            // Group types 2, 12, 13, 14, 6 and 5 get the section_indexer_class image and every
            // other type gets section_indexer.
            boolean isClassGroup = "2".equals(groupType) || "12".equals(groupType)
                    || "13".equals(groupType) || "14".equals(groupType)
                    || "6".equals(groupType) || "5".equals(groupType);
            sectionIndexer.setImageResource(isClassGroup ? R.drawable.section_indexer_class
                    : R.drawable.section_indexer);
            SectionIndexerView.SectionTipController indexCtr = new SectionIndexerView.SectionTipController(
                    (TextView) view.findViewById(R.id.indexer_text));
            sectionIndexer.setSectionListener(indexCtr);

            MemberListAdapter adapter = createListAdapter();
            listAdapter = adapter;
            // When the list is built later from the switch button, it starts with the current
            // sectioned data; when it is built in onViewCreated, this is still null and setMembers
            // fills it later.
            adapter.setMembers(sectionMembers);
            lv.setAdapter(adapter);
            // An empty SectionIndex lets attachTo run before any data exists; setMembers swaps in
            // a real index through setIndexer.
            if (sectionIndexerAdapter == null) {
                sectionIndexerAdapter = new SectionIndex();
            }
            sectionIndexer.attachTo(sectionIndexerAdapter, lv);
        }
    }

    /**
     * True only for role "1"; initTipView uses it to decide whether the tip footer shows an arrow
     * and takes clicks.
     */
    protected boolean isSearchMode() {
        return "1".equals(userRole);
    }

    /**
     * While true, member clicks in the visible list toggle check boxes instead of opening
     * PersonInfo, and back is consumed by handleBackPressed.
     */
    private boolean searching;

    /**
     * Returning true tells the host that back was used to leave check mode: the switch button
     * comes back, ticks are cleared, the check boxes are hidden and the group title is restored.
     * Returning false lets the host handle back normally.
     */
    @Override
    public final boolean handleBackPressed() {
        if (searching) {
            searching = false;
            switchButton.setVisibility(View.VISIBLE);
            if (checkedIds != null) {
                checkedIds.clear();
            }
            if (listAdapter != null) {
                listAdapter.setCheckable(false);
                listAdapter.notifyDataSetChanged();
            }
            updateGroupName(groupName);
            return true;
        }
        return false;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.group_members, parent, false);
    }

    /**
     * The id is checked before the type: add and delete items carry ids 1 and 2 with type 0, while
     * info items keep id 0 and carry type 1 or 2.
     */
    @Override
    public final boolean onGridItemClick(GridHost host, int position, int groupType, View view, Object obj) {
        if (obj instanceof GridItem) {
            GridItem gi = (GridItem) obj;
            int id = gi.getId();
            if (id == 1) {
                // add
                gridView.exitDeleteMode();
                openAddMembers();
                return true;
            } else if (id == 2) {
                // delete，模式位 4 表示删除模式已打开
                int mode = gridView.getMode();
                // Bit 4 of the grid mode is delete mode; tapping the delete item a second time
                // turns it off instead of setting it again.
                if ((mode & 4) != 0) {
                    gridView.exitDeleteMode();
                    return true;
                }
                // Example: mode 0 becomes 4; MemberGridAdapter.getView reads getMode and then
                // shows the delete icon on every member except the current user.
                mode |= 4;
                gridView.setMode(mode);
                return true;
            }
            int type = gi.getType();
            if (type == 1) {
                gridView.exitDeleteMode();
                openGroupInfo();
                return true;
            } else if (type == 2) {
                gridView.exitDeleteMode();
                startActivity(PersonInfo.newIntent(getActivity(), UserInfo.getInstance().getUserId(),
                        groupNumber, null, false));
                return true;
            }
        } else if (obj instanceof GroupMember) {
            // Member cells use the same handler as list rows, so they open PersonInfo unless the
            // list is visible and check mode is on.
            GroupMember gm = (GroupMember) obj;
            toggleMemberChecked(gm, view);
            return true;
        } else {
            // Reached when obj is neither a GridItem nor a GroupMember, for example a blank
            // padding cell for which getItem returns null; such a tap only leaves delete mode.
            int mode = gridView.getMode();
            if ((mode & 4) != 0) {
                gridView.exitDeleteMode();
            }
        }
        return false;
    }

    /**
     * 获取人员列表请求的Url
     */
    private String getMembersUrl() {
        // Returns a format template with a %1$s slot and a %2$d slot for the timestamp, to be
        // filled by the request code; group type 5 uses a different path.
        boolean isSchoolGroup = "5".equals(groupType);
        return isSchoolGroup ? "/rest/group/querySchoolMembers/%1$s.json?ts=%2$d&version=n"
                : "/rest/group/query/member/%1$s.json?ts=%2$d&version=n";
    }

    protected MemberGridAdapter createGridAdapter() {
        // The current user id lets the adapter hide the delete icon on the user's own cell.
        return new MemberGridAdapter(getActivity(), UserInfo.getInstance().getUserId());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When the group is not in the cache provider, the screen closes before memberLogic or any
        // receiver is created; onDestroyView's null checks cover that case.
        Group group = Group.queryByNumber(getActivity(), CacheContract.G.URI,
                groupNumber, UserInfo.getInstance().getUserId());
        if (group == null) {
            popOrFinish();
            return;
        }
        this.groupName = group.getName();
        updateGroupName(groupName);

        initHandler();
        String userId = UserInfo.getInstance().getUserId();
        memberLogic = new GroupManager(getActivity().getApplicationContext());
        String mks = getMemberRequestKey();
        // A cached response is rendered at once, and its ts goes into the fresh request. Example:
        // cached ts 1200 sends a request with 1200; without a cache, or when the cache has no ts,
        // the request uses 0.
        GroupListResp cachedResp = Utility.readCacheJson(
                getActivity(), userId, mks, GroupListResp.class);
        Long ts = null;
        if (cachedResp != null) {
            ts = cachedResp.getTs();
            handleMemberResult(cachedResp);
        }
        requestHandle = requestMembers(ts != null ? ts : 0L);

        // Each receiver registered here is unregistered and cleared in onDestroyView.
        exitReceiver = new ExitGroupReceiver();
        IntentFilter exitFilter = new IntentFilter();
        exitFilter.addAction("cn.jalrovo.gz.yuyan.action.EXIT_GROUP");
        exitFilter.addAction("cn.jalrovo.gz.yuyan.action.EXIT_CLIENT");
        GroupManager.registerLocalReceiver(getActivity(), exitReceiver, exitFilter);

        personReceiver = new PersonChangeReceiver();
        IntentFilter personFilter = new IntentFilter();
        personFilter.addAction("cn.jalrovo.gz.yuyan.action.ADD_PERSON");
        personFilter.addAction("cn.jalrovo.gz.yuyan.action.DELETE_PERSON");
        personFilter.addAction("cn.jalrovo.gz.yuyan.action.EDIT_PERSON_INFO");
        personFilter.addAction("cn.jalrovo.gz.yuyan.action.MODIFY_MOBILE");
        GroupManager.registerLocalReceiver(getActivity(), personReceiver, personFilter);

        groupNameReceiver = new GroupNameReceiver();
        GroupManager.registerLocalReceiver(getActivity(), groupNameReceiver,
                new IntentFilter("cn.jalrovo.gz.yuyan.action.EDIT_GROUP_NAME"));

    }

    /**
     * Cache key for Utility.readCacheJson: group type 5 uses the Smembers table name and every
     * other type uses the members table name. These are the "New" names, distinct from the older
     * names that onCreate deletes.
     */
    protected String getMemberRequestKey() {
        String userId = UserInfo.getInstance().getUserId();
        return "5".equals(groupType) ? GroupManager.getSmembersNewTable(userId,
                groupNumber) : GroupManager.getMembersNewTable(userId, groupNumber);
    }

    /**
     * Only RESULT_OK with request code 1, the add-members screen, is handled here; everything else
     * goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1: {
                finishWithResult(data);
                // Marks the add result as handled, so an ADD_PERSON broadcast that set needRefresh
                // does not make onResume call popOrFinish as well.
                activityResultHandled = true;
                break;
            }

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
            return;
        } else if (id == R.id.delete) {
            // The tag comes from MemberGridAdapter.getView. A member without an id cannot be
            // removed, so no dialog is shown.
            GroupMember gm = (GroupMember) v.getTag();
            if (gm != null) {
                Long memberId = gm.getId();
                if (memberId == null) {
                    return;
                }
                // The message includes the member's name, with null shown as empty; the positive
                // button's listener carries the member id, and cancel has no listener.
                progressDialog5 = ViewUtil.newCustomDialog(getActivity());
                progressDialog5.setMessage(getString(R.string.group_members_delete_confirm_msg,
                        StringUtils.nullToEmpty(gm.getName())));
                progressDialog5.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
                progressDialog5.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                        new RemoveGroupClickListener(this, memberId));
                progressDialog5.show();
            }
        } else if (id == R.id.title_right_img_btn) {
            // Switching to the grid builds it if needed, hides the list and hides the keyboard,
            // because the search field goes out of view with the list.
            if (listContainer != null && listContainer.getVisibility() == View.VISIBLE) {
                initGridView();
                gridView.setVisibility(View.VISIBLE);
                if (listContainer != null) {
                    listContainer.setVisibility(View.GONE);
                }
                switchButton.setImageResource(R.drawable.ic_switch_to_list);
                KeyboardUtils.hideSoftInput(getActivity(), getView());
            } else {
                // Switching to the list builds it if needed and clears any text left in the search
                // field from earlier.
                initListView();
                listContainer.setVisibility(View.VISIBLE);
                if (gridView != null) {
                    gridView.setVisibility(View.GONE);
                }
                switchButton.setImageResource(R.drawable.ic_switch_to_grid);

                if (searchEdit.length() > 0) {
                    searchEdit.setText("");
                }
            }
        } else if (id == R.id.title_right_btn) {
            // The right text button starts adding members only while it is visible.
            if (v.getVisibility() == View.VISIBLE) {
                openAddMembers();
            }
        } else if (id == R.id.item) {
            // The tags were set by createHeaderItem: group_info, my_info and add_members.
            String tag = (String) v.getTag(R.id.tag_obj);
            if ("group_info".equals(tag)) {
                openGroupInfo();
            } else if ("my_info".equals(tag)) {
                startActivity(PersonInfo.newIntent(getActivity(), UserInfo.getInstance().getUserId(),
                        groupNumber, null, false));
            } else if ("add_members".equals(tag)) {
                openAddMembers();
            }
        } else if (id == R.id.tip_item) {
            // The tip footer has this listener only when isSearchMode is true, in initTipView.
            startActivity(GroupUnActiveMember.createIntent(getActivity(), groupNumber, groupName));
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Without arguments every field keeps its default, groupNumber stays null and the cache
        // cleanup below is skipped.
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("group_id");
            groupNumber = args.getString("group_number");
            groupName = args.getString("group_name");
            groupType = args.getString("group_type");
            defaultShow = args.getInt("default_show");
            fromDetail = args.getBoolean("from_detail");
        }
        // 删除已经存在的旧的成员列表缓存
        if (groupNumber != null) {
            String userId = UserInfo.getInstance().getUserId();
            boolean isSchoolGroup = "5".equals(groupType);
            // Deletes the member cache file stored under the older table name; the cache that
            // onActivityCreated reads uses the names from getMemberRequestKey.
            File file = new File(isSchoolGroup ? GroupManager.getSmembersTable(userId,
                    groupNumber) : GroupManager.getMembersTable(userId, groupNumber));
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each receiver is set to null after unregistering, so a second call does nothing.
        if (personReceiver != null) {
            GroupManager.unregisterLocalReceiver(getActivity(), personReceiver);
            personReceiver = null;
        }
        if (exitReceiver != null) {
            GroupManager.unregisterLocalReceiver(getActivity(), exitReceiver);
            exitReceiver = null;
        }
        if (groupNameReceiver != null) {
            GroupManager.unregisterLocalReceiver(getActivity(), groupNameReceiver);
            groupNameReceiver = null;
        }

        if (requestHandle != null) {
            RequestHandle oldHandle = requestHandle;
        }
        if (progressDialog5 != null) {
            if (progressDialog5.isShowing()) {
                progressDialog5.dismiss();
            }
            progressDialog5 = null;
        }
        // The lists are cleared in place; the adapters were given these same instances, so they
        // empty along with them.
        if (members != null) {
            members.clear();
        }
        if (sortedMembers != null) {
            sortedMembers.clear();
        }
        if (sectionMembers != null) {
            sectionMembers.clear();
        }
        if (removedIds != null) {
            removedIds.clear();
        }
        if (checkedIds != null) {
            checkedIds.clear();
        }
        if (gridItems != null) {
            gridItems.clear();
        }
    }

    @Override
    public synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition takes the header rows into account. Section rows and header rows are
        // not enabled (isItemEnabled returns false for type 0), so the item here is a member row.
        toggleMemberChecked((GroupMember) parent.getItemAtPosition(position), view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An exit broadcast for this group always closes the screen; an ADD_PERSON broadcast
        // closes it only when no add result was handled.
        if (needReload) {
            popOrFinish();
        } else if (needRefresh && !activityResultHandled) {
            popOrFinish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtil.showLeftBackButton(view, this);
        switchButton = ViewUtil.showRightImageButton(view, R.drawable.ic_switch_to_grid, this);

        // Only the view named by default_show is built here; the other is built on the first
        // switch. This runs before onActivityCreated, so the adapters start with no members.
        if (defaultShow == 1) {
            initGridView();
            switchButton.setImageResource(R.drawable.ic_switch_to_list);
        } else {
            initListView();
        }
    }

    private RequestHandle requestHandle;

    @Override
    protected void onMessageReceived(TransportResponse response) {
    	super.onMessageReceived(response);
    	// Responses that arrive after the fragment is detached are ignored.
    	if(isAdded()){
        ResponseHeader header = response.getHeader();
        switch (header.getType()) {
            // A type 261 response that carries code 1 is rendered like a cached result; anything
            // else shows an error.
            case 261: {
                handleMemberFailure(response);
                break;
            }

            case 268: {
                dismissProgressDialog();
                GroupListResp resp = (GroupListResp) response.getData();
                // On success the ticks are cleared and the confirmed ids are added to removedIds,
                // taken from the RelationRequest that removeRelations put in the header extra.
                // setMembers then runs on the current list so those members vanish at once, and a
                // fresh request with ts 0 follows.
                if (resp != null && resp.getCode() == 1) {
                    if (checkedIds != null) {
                        checkedIds.clear();
                    }
                    Object obj = header.getExtra();
                    GroupManager.RelationRequest rr = (GroupManager.RelationRequest) obj;
                    long[] ids = rr.getIds();
                    if (removedIds == null) {
                        removedIds = new ArrayList<Long>();
                    }
                    // Duplicates are skipped. Example: removedIds [5] and a response with ids [5,
                    // 9] give [5, 9].
                    for (long id : ids) {
                        if (!removedIds.contains(id)) {
                            removedIds.add(id);
                        }
                    }
                    // removeRemovedMembers filters this same list in place and returns it, so
                    // setMembers sees members == ms and does not clear it.
                    setMembers(members);
                    if (gridView != null) {
                        // Setting the mode the grid already has keeps delete mode on while the
                        // cells are redrawn without the removed members.
                        int mode = gridView.getMode();
                        gridView.setMode(mode);
                        gridView.notifyDataChanged();
                    }

                    if (requestHandle != null) {
                        RequestHandle oldHandle = requestHandle;
                    }
                    requestHandle = memberLogic.requestGroupInfo(UserInfo.getInstance().getUserId(), groupType,
                            groupNumber, getMembersUrl(), 0L, new ResponseCallback(this));
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }

            // The ts from this response fills the second slot of the report page URL, and the user
            // id fills the first; no page opens when ts is null.
            case 1045: {
                TsResp resp = (TsResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    Long id = resp.getTs();
                    if (id != null) {
                        String url = ServerUrls.formatUrl("/rest/group/report/unActive?userId=%1$s&mid=%2$s",
                            UserInfo.getInstance().getUserId(), String.valueOf(id));
                        startActivity(ViewWebPage.createIntent(getActivity(), null, url));
                    }
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }

            default:
                break;
        }
       }  
    }

    /**
     * Runs on group-name broadcasts and acts only when the group_number extra matches this
     * fragment's group.
     */
    final class GroupNameReceiver extends BroadcastReceiver {
        final GroupMembersFragment owner = GroupMembersFragment.this;

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            String groupNumber = intent.getStringExtra("group_number");
            if (StringUtils.equalsNullSafe(groupNumber, GroupMembersFragment.this.groupNumber)) {
                groupName = intent.getStringExtra("group_name");
                // The new name is stored first, and OwnerRefreshRunnable is posted through
                // switchButton so that it runs on the UI thread after this receiver returns.
                switchButton.post(new OwnerRefreshRunnable(this));
            }
        }
    }

    protected void updateGroupName(String name) {
        // A null name shows an empty title.
        ViewUtil.setTitle(this, StringUtils.nullToEmpty(name));
    }

    /**
     * The list is filtered in place, then copied twice: the grid copy is sorted with teachersFirst
     * on, the list copy without it, and the list copy feeds the section index. Example sort keys:
     * user type 2 gives "01", pinyin "zhang" gives "10ZHANG", no pinyin gives "30", and "1abc"
     * gives "301ABC". The order is then 01, 10ZHANG, 30, 301ABC, with sections "*", "Z", "#" and
     * "#".
     */
    protected void setMembers(List<GroupMember> infos) {
        List<GroupMember> ms = removeRemovedMembers(infos);
        List<GroupMember> sms = null;
        List sml = null;
        SectionIndex indexerAdapter = null;
        // A null or empty result leaves all three lists null, and the adapters then count zero
        // members.
        if (ms != null && !ms.isEmpty()) {
            int size = ms.size();
            sms = new ArrayList<GroupMember>(size);
            sms.addAll(ms);
            sml = new ArrayList(size);
            sml.addAll(ms);
            SortKeyProvider skp = new SortKeyProvider();
            MemberComparator c = new MemberComparator(skp);
            c.setTeachersFirst(true);
            Collections.sort(sms, c);
            c.setTeachersFirst(false);
            Collections.sort(sml, c);
            indexerAdapter = SectionIndexBuilder.build(sml, skp, new SectionKeyProvider(),
                    new SectionTitleProvider(), false);
        }

        // Old lists are cleared in place only when they are a different instance; the same
        // instance comes back when setMembers is called with members itself.
        if (members != null && members != ms) {
            members.clear();
        }

        if (sortedMembers != null && sortedMembers != sms) {
            sortedMembers.clear();
        }

        if (sectionMembers != null && sectionMembers != sml) {
            sectionMembers.clear();
        }

        members = ms;
        sortedMembers = sms;
        sectionMembers = sml;

        MemberGridAdapter adapter = gridAdapter;
        if (adapter != null) {
            adapter.setMembers(sms);
            gridView.notifyDataChanged();
        }

        MemberListAdapter listAdapter = this.listAdapter;
        if (listAdapter != null) {
            listAdapter.setMembers(sml);
            listAdapter.notifyDataSetChanged();
        }

        // The index is replaced only when there is data, so an empty result keeps the previous
        // index on the indexer.
        if (indexerAdapter != null) {
            sectionIndexerAdapter = indexerAdapter;

            SectionIndexerView sectionIndexer = this.sectionIndexer;
            if (sectionIndexer != null) {
                sectionIndexer.setIndexer(indexerAdapter);
            }
        }
        // tipText exists only once the list's footer is built; before that, the count is not
        // shown.
        if (tipText != null) {
            updateMemberCount();
        }
    }

    /**
     * "01" keys become "*"; "10" keys become their third character, the first letter of the
     * uppercased pinyin, so "10ZHANG" gives "Z"; every other key, including null, becomes "#".
     */
    public final class SectionKeyProvider implements SectionIndexBuilder.SectionKeyGetter<GroupMember> {
        
        @Override
        public final String getSectionKey(String t) {
            if (t != null && t.startsWith("01")) {
                return "*";
            } else if (t != null && t.startsWith("10")) {
                return String.valueOf(t.charAt(2));
            }
            return "#";
        }
    }

    public final class SectionTitleProvider implements SectionIndexBuilder.SectionTitleGetter<GroupMember> {
        
        @Override
        public final String getSectionTitle(String key, String title) {
            // A title equal to the "*" literal is replaced by the list_section_teacher string;
            // other titles are shown unchanged.
            return title == "*" ? getString(R.string.list_section_teacher) : title;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Starting a touch scroll hides the keyboard; searchEdit is null until the list has been
        // built.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL && searchEdit != null) {
            KeyboardUtils.hideSoftInput(getActivity(), searchEdit.getWindowToken());
        }
    }

    /**
     * The prefixes order the groups by plain string comparison: "01" for user type 2 sorts before
     * "10" plus an uppercased pinyin that starts with A to Z, which sorts before "30" for no
     * pinyin, empty pinyin or a non-letter first character.
     */
    public static final class SortKeyProvider implements SectionIndexBuilder.SortKeyGetter {
        
        @Override
        public final String getSortKey(Object o) {
            return sortKey((GroupMember) o);
        }

        public static String sortKey(GroupMember m) {
            String sortKey = null;
            if (m != null) {
                sortKey = m.getPinyin();
                if (sortKey != null) {
                    sortKey = sortKey.toUpperCase();
                }
            }
            String key;
            if ("2".equals(m.getUserType())) {
                key = "01";
            } else if (sortKey == null) {
                key = "30";
            } else if (sortKey.length() <= 0) {
                key = "30" + sortKey;
            } else {
                char c = sortKey.charAt(0);
                key = c >= 'A' && c <= 'Z' ? "10" + sortKey : "30" + sortKey;
            }
            return key;
        }

    }

    /**
     * A null left side returns 1, even when both sides are null, and a null right side returns -1.
     * With teachersFirst on, a user type "2" member is ordered before any other type before the
     * sort keys are compared.
     */
    final class MemberComparator implements Comparator {

        private SortKeyProvider mSortKeyProvider;
        private boolean teachersFirst;

        public MemberComparator(SortKeyProvider skp) {
            mSortKeyProvider = skp;
        }

        public final void setTeachersFirst(boolean b) {
            teachersFirst = b;
        }

        @Override
        public final int compare(Object lhs, Object rhs) {
            GroupMember l = (GroupMember) lhs;
            GroupMember r = (GroupMember) rhs;
            int result = 1;
            if (l != null) {
                if (r == null) {
                    result = -1;
                } else {
                    if (teachersFirst) {
                        String lt = l.getUserType();
                        String rt = r.getUserType();
                        if ("2".equals(lt)) {
                            if (!"2".equals(rt)) {
                                return -1;
                            }
                        } else if ("2".equals(rt)) {
                            return 1;
                        }
                    }
                    String lk = SortKeyProvider.sortKey(l);
                    String rk = SortKeyProvider.sortKey(r);
                    // Both members of type "2" get the same key "01" and compare as 0, so
                    // Collections.sort, which is stable, keeps their input order.
                    result = lk.compareTo(rk);
                }
            }
            return result;
        }
    }

    /**
     * Rows are added in this order: group info (unless fromDetail), my info, then add members for
     * role "1". initListView loads userRole just before calling this.
     */
    protected void addHeaderItems() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // group info/class info
        if (!fromDetail) {
            if ("2".equals(groupType)) {
                groupInfoItem = createHeaderItem(inflater, R.drawable.ic_group_members_list_contacts,
                        getString(R.string.group_members_class_info), "group_info");
            } else if ("12".equals(groupType)
                    || "13".equals(groupType)
                    || "14".equals(groupType)) {
                groupInfoItem = createHeaderItem(inflater, R.drawable.ic_group_members_list_contacts,
                        getString(R.string.group_members_course_info), "group_info");
            } else {
                if("16".equals(groupType)){
                    groupInfoItem = createHeaderItem(inflater, R.drawable.ic_group_members_list_contacts,
                            getString(R.string.group_members_crm_client_info), "group_info");
                }else{
                   groupInfoItem = createHeaderItem(inflater, R.drawable.ic_group_members_list_contacts,
                        getString(R.string.group_members_group_info), "group_info");
                }
            }
        }
        // my info
        myInfoItem = createHeaderItem(inflater, R.drawable.ic_group_members_list_my,
                getString(R.string.group_members_my_info), "my_info");
        // add members
        if ("1".equals(userRole)) {
            // Group type 16 uses the add_client_members string and every other type uses
            // add_members.
            int res = "16".equals(groupType) ? R.string.group_members_add_client_members : R.string.group_members_add_members;
            addMembersItem = createHeaderItem(inflater, R.drawable.ic_group_members_list_add,
                    getString(res), "add_members");
        }
    }

    /**
     * A response with code 1 is rendered through handleMemberResult; any other response, or no
     * data, shows an error message.
     */
    protected final void handleMemberFailure(TransportResponse response) {
        GroupListResp resp = (GroupListResp) response.getData();
        if (resp != null && resp.getCode() == 1) {
            handleMemberResult(resp);
        } else {
            ViewUtil.showErrorMessage(this, getActivity(), response, 0);
        }
    }

    /**
     * Null or empty relations are ignored, so the list on screen stays as it was. The copy into a
     * new ArrayList matters because setMembers and removeRemovedMembers change the list in place,
     * which keeps the response's own list untouched.
     */
    private void handleMemberResult(GroupListResp resp) {
        if (resp != null && resp.getCode() == 1) {
            List<GroupMember> list = resp.getRelations();
            if (list != null && !list.isEmpty()) {
                ArrayList<GroupMember> l = new ArrayList<GroupMember>();
                l.addAll(list);
                setMembers(l);
            }
        }
    }

    /**
     * Only sets a flag; the screen closes in onResume, not while the broadcast is being handled.
     */
    private final class ExitGroupReceiver extends BroadcastReceiver {
        
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            String gn = intent.getStringExtra("group_number");
            if (StringUtils.equalsNullSafe(gn, groupNumber)) {
                needReload = true;
            }
        }
    }

    private final class PersonChangeReceiver extends BroadcastReceiver {
        
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            // Each of the four registered actions triggers a reload with ts 0, and the returned
            // handle is not kept; only ADD_PERSON also sets needRefresh.
            requestMembers(0L);
            if ("cn.jalrovo.gz.yuyan.action.ADD_PERSON".equals(intent.getAction())) {
                needRefresh = true;
            }
        }
    }

    /**
     * Changes the given list in place and returns that same instance; members with a null id are
     * never removed. Example: ids [3, 5, null] with removedIds [5] leave [3, null].
     */
    protected List<GroupMember> removeRemovedMembers(List<GroupMember> infos) {
        if (infos != null && !infos.isEmpty()) {
            List<GroupMember> i = new ArrayList<GroupMember>();
            for (GroupMember m : infos) {
                boolean r = removedIds != null && m.getId() != null && removedIds.contains(m.getId());
                if (r) {
                    i.add(m);
                }
            }
            if (!i.isEmpty()) {
                infos.removeAll(i);
            }
        }
        return infos;
    }

    /**
     * These accessors expose state to subclasses; each may return null before the matching view or
     * onActivityCreated has run.
     */
    protected final List<GroupMember> getMembers() {
        return members;
    }

    protected final MemberGridExtGridView getGridView() {
        return gridView;
    }

    protected final ListView getListView() {
        return listView;
    }

    protected final GroupManager getMemberLogic() {
        return memberLogic;
    }

    protected void refreshTipVisibility() {
        // The role is queried from the provider once; a null result is queried again on the next
        // call.
        if (userRole == null) {
            String uid = UserInfo.getInstance().getUserId();
            userRole = GroupStudent.queryLatestType(getActivity(), groupNumber, uid, uid);
        }
        // In TO_B builds the add-members header row is hidden for every role except "1".
        if (userRole != null && addMembersItem != null && AppConfig.appVersion == Versions.TO_B
                && !"1".equals(userRole)) {
            addMembersItem.setVisibility(View.GONE);
        }
        if (listView != null) {
            listView.getVisibility();
        }
    }

    /**
     * Model for a grid cell that is not a member: a non-zero id marks the add (1) or delete (2)
     * button, and type marks group info (1) or my info (2).
     */
    protected final class GridItem {
        private int iconRes;
        private String title;
        private int type;
        /**
         * 0 means the cell is not an add or delete button, so onGridItemClick moves on to check
         * its type.
         */
        private int id = 0;

        public final int getId() {
            return id;
        }

        public final void setId(int id) {
            this.id = id;
        }

        public final void setTitle(String title) {
            this.title = title;
        }

        public final int getIconRes() {
            return iconRes;
        }

        public final void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }

        public final String getTitle() {
            return title;
        }

        public final void setType(int type) {
            this.type = type;
        }

        public final int getType() {
            return type;
        }
    }

    /**
     * Supplies the add icon for position 0 and the delete icon for position 1; any other position
     * throws IllegalArgumentException.
     */
    public static final class AddDelGridItemFactory extends GridItemFactory {

        @Override
        protected final int getLayoutRes() {
            return R.layout.grid_item;
        }

        @Override
        protected final int getIconRes(int position) {
            if (position == 0) {
                return R.drawable.ic_grid_add;
            } else if (position == 1) {
                return R.drawable.ic_grid_del;
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * The first gridItemCount positions hold the grid items, padded with blank cells to full rows,
     * and the members follow. Until onGridLayout sets numColumns, no padding is computed,
     * gridItemCount stays 0 while members exist, and only members are shown.
     */
    public class MemberGridAdapter extends GridAdapter {

        public class GridViewHolder {
            public ImageView icon;
            public TextView name;
            public ImageView delete;
        }

        private List<GroupMember> members;
        private LayoutInflater inflater;
        private String userId;
        /**
         * Stays 0 until onGridLayout sets it; while it is 0, getCount computes no padding rows.
         */
        private int numColumns;
        private List<GridItem> gridItems;
        private int gridItemCount;
        private View.OnClickListener deleteListener;

        public MemberGridAdapter(Context context, String userId) {
            inflater = LayoutInflater.from(context);
            this.userId = userId;
        }

        @Override
        public final int getCount() {
            int size = members != null ? members.size() : 0;
            // With no members the items are counted without padding. gridItemCount is only updated
            // in this method, so getItem and getView depend on it having run first.
            if (size <= 0 && gridItems != null) {
                gridItemCount = gridItems.size();
                size = gridItemCount;
            } else if (gridItems != null && !gridItems.isEmpty()) {
                if (numColumns > 0) {
                    // Example: 4 items and 3 columns give ceil(4/3) = 2 rows, so gridItemCount is
                    // 6; with 10 members the count is 16, positions 4 and 5 are blank, and members
                    // occupy positions 6 to 15.
                    int rows = (int) Math.ceil(gridItems.size() / (float) numColumns);
                    gridItemCount = rows * numColumns;
                    size += gridItemCount;
                }
            }
            return size;
        }

        @Override
        public View getView(View convertView, ViewGroup parent, int position) {
            View view = convertView;
            GridViewHolder holder = null;
            if (convertView == null) {
                // The holder and the delete listener are set up only when a cell view is first
                // created; recycled views reuse them.
                view = inflater.inflate(R.layout.members_grid_item_del, parent, false);
                holder = new GridViewHolder();
                view.setTag(holder);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.name = (TextView) view.findViewById(R.id.name);

                holder.delete = (ImageView) view.findViewById(R.id.delete);
                if (holder.delete != null) {
                    holder.delete.setImageResource(R.drawable.ic_grid_item_delete);
                    if (deleteListener != null) {
                        holder.delete.setOnClickListener(deleteListener);
                    }
                }
            } else {
                holder = (GridViewHolder) view.getTag();
            }

            // Positions below gridItemCount but beyond the real items are the padding cells, drawn
            // with a transparent icon and no title.
            if (gridItemCount > 0 && position < gridItemCount) {
                if (position < gridItems.size()) {
                    GridItem gi = gridItems.get(position);
                    // Cancelling first stops an avatar load still pending for this recycled view
                    // from overwriting the new icon.
                    ImageDisplay.cancelDisplay(holder.icon);
                    holder.icon.setImageResource(gi.getIconRes());
                    holder.name.setText(StringUtils.nullToEmpty(gi.getTitle()));
                } else {
                    ImageDisplay.cancelDisplay(holder.icon);
                    holder.icon.setImageResource(R.drawable.transparent);
                    holder.name.setText("");
                }
                if (holder.delete != null) {
                    holder.delete.setVisibility(View.GONE);
                }
            } else {
                GroupMember member = (GroupMember) getItem(position);
                if (member != null) {
                    holder.name.setText(StringUtils.nullToEmpty(member.getName()));
                    ImageDisplay.showAvatar(holder.icon, member.getAvatar());
                    if (holder.delete != null) {
                        if (deleteListener != null) {
                            // The member is stored as the delete icon's tag, so onClick can read
                            // which member to remove.
                            holder.delete.setTag(member);
                        }
                        boolean showDelete = false;
                        String current = member.getUserId();
                        int flags = getMode();
                        // 模式位 4 表示删除模式已打开，自己不能被删除
                        if ((flags & 4) != 0) {
                            showDelete = !StringUtils.equalsNullSafe(current, userId);
                        }
                        if (showDelete) {
                            holder.delete.setVisibility(View.VISIBLE);
                        } else {
                            holder.delete.setVisibility(View.GONE);
                        }
                    }
                } else {
                    holder.name.setText("");
                    ImageDisplay.cancelDisplay(holder.icon);
                    holder.icon.setImageResource(R.drawable.ic_avatar_def_2);
                    if (holder.delete != null) {
                        holder.delete.setVisibility(View.GONE);
                    }
                }
            }
            return view;
        }

        @Override
        public final Object getItem(int position) {
            // Example with 4 items and gridItemCount 6: positions 0 to 3 return items, 4 and 5
            // return null, and position 6 returns members.get(0). With gridItemCount 0, every
            // position maps straight to members.
            if (gridItemCount > 0 && position < gridItems.size()) {
                return gridItems.get(position);
            } else if (position >= gridItemCount) {
                return members.get(position - gridItemCount);
            }
            return null;
        }

        protected final LayoutInflater getInflater() {
            return inflater;
        }

        public final void setMembers(List<GroupMember> members) {
            this.members = members;
        }

        public final void setNumColumns(int numColumns) {
            this.numColumns = numColumns;
        }

        public final void setGridItems(List<GridItem> items) {
            gridItems = items;
        }

        public final void setDeleteListener(View.OnClickListener listener) {
            deleteListener = listener;
        }
    }

    /**
     * The list holds GroupMember entries, drawn as member rows (type 1), and other entries, drawn
     * as section rows (type 0) using their String.valueOf text.
     */
    public class MemberListAdapter extends SectionListAdapter {

        public final class ListViewHolder {
            public ImageView icon;
            public TextView name;
            public TextView mobile;
            public TextView subjects;
            public CheckBox checkbox;
        }

        private LayoutInflater inflater;
        private List members;
        private String userId;
        private boolean checkable;
        private ArrayList<Long> checkedIds;

        public MemberListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        protected final int getItemBackground(int position, boolean next) {
            return next ? R.drawable.bg_notify_list_item : R.drawable.bg_pref_item_divider_none;
        }

        @Override
        public final View getItemView(int position, View convertView, ViewGroup parent, int type) {
            View view = convertView;
            switch (type) {
                case 0: {
                    SectionViewHolder holder = null;
                    if (view == null) {
                        view = inflater.inflate(R.layout.list_section_item, parent, false);
                        holder = new SectionViewHolder();
                        view.setTag(holder);
                        holder.title = (TextView) view.findViewById(R.id.section_title);
                    } else {
                        holder = (SectionViewHolder) view.getTag();
                    }
                    holder.title.setText(String.valueOf(getItem(position)));
                    break;
                }

                case 1: {
                    ListViewHolder holder = null;
                    if (view == null) {
                        view = inflater.inflate(R.layout.group_member_list_item, parent, false);

                        holder = new ListViewHolder();
                        view.setTag(holder);

                        holder.icon = (ImageView) view.findViewById(R.id.icon);
                        holder.name = (TextView) view.findViewById(R.id.name);
                        holder.subjects = (TextView) view.findViewById(R.id.subjects);
                        holder.mobile = (TextView) view.findViewById(R.id.mobile_num);
                        holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
                    } else {
                        holder = (ListViewHolder) view.getTag();
                    }

                    GroupMember gm = (GroupMember) getItem(position);
                    if (gm != null) {
                        ImageDisplay.showAvatar(holder.icon, gm.getAvatar());
                        holder.name.setText(StringUtils.nullToEmpty(gm.getName()));
                        holder.mobile.setText(StringUtils.nullToEmpty(gm.getMobile()));
                        holder.subjects.setText(StringUtils.nullToEmpty(gm.getSubject()));
                    } else {
                        ImageDisplay.cancelDisplay(holder.icon);
                        holder.icon.setImageResource(R.drawable.ic_avatar_def_2);
                        holder.name.setText("");
                        holder.subjects.setText("");
                        holder.mobile.setText("");
                    }

                    // Runs for null members too; bindCheckState then hides the check box.
                    bindCheckState(gm, holder);
                    break;
                }

                default:
                    break;
            }
            return view;
        }

        /**
         * The check box shows only in check mode and only for a member with an id. The user's own
         * row uses INVISIBLE, so the row keeps its layout space, while non-check mode uses GONE.
         */
        protected void bindCheckState(GroupMember gm, MemberListAdapter.ListViewHolder holder) {
            if (checkable && gm != null && gm.getId() != null) {
                if (StringUtils.equalsNullSafe(userId, gm.getUserId())) {
                    holder.checkbox.setVisibility(View.INVISIBLE);
                } else {
                    holder.checkbox.setChecked(checkedIds != null && checkedIds.contains(gm.getId()));
                    holder.checkbox.setVisibility(View.VISIBLE);
                }
            } else {
                holder.checkbox.setVisibility(View.GONE);
            }
        }
        
        @Override
        public int getCount() {
            return members != null ? members.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position) instanceof GroupMember ? 1 : 0;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }

        public final void setMembers(List members) {
            this.members = members;
        }

        public final void setCheckable(boolean checkable) {
            this.checkable = checkable;
        }

        public final boolean isCheckable() {
            return checkable;
        }

        /**
         * Section rows are never enabled. Member rows are enabled outside check mode; in check
         * mode they are enabled only when the member is non-null and is not the current user.
         */
        @Override
        protected boolean isItemEnabled(int position, int type) {
            if (type == 1) {
                if (!checkable) {
                    return true;
                }
                GroupMember gm = (GroupMember) getItem(position);
                if (gm != null && !StringUtils.equalsNullSafe(userId, gm.getUserId())) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * A different old list is cleared before it is replaced; the fragment always passes its
         * own checkedIds instance, so that list is kept.
         */
        public final void setCheckedIds(ArrayList<Long> ids) {
            if (checkedIds != null && checkedIds != ids) {
                checkedIds.clear();
            }
            checkedIds = ids;
        }
    }

    protected MemberListAdapter createListAdapter() {
        MemberListAdapter l = new MemberListAdapter(getActivity());
        // The user id lets bindCheckState and isItemEnabled treat the user's own row differently.
        l.setUserId(UserInfo.getInstance().getUserId());
        return l;
    }

    protected synchronized void toggleMemberChecked(GroupMember gm, View view) {
        // Outside list check mode a click opens the member's PersonInfo. Members with a null id
        // cannot be ticked. Example: with checkedIds [7], tapping member 7 empties the list and
        // tapping member 9 gives [9].
        if (listView != null && listView.getVisibility() == View.VISIBLE && searching) {
            Long memberId = gm.getId();
            if (memberId == null) {
                return;
            }
            if (checkedIds == null) {
                checkedIds = new ArrayList<Long>();
            }
            boolean checked;
            if (checkedIds.contains(memberId)) {
                checkedIds.remove(memberId);
                checked = false;
            } else {
                checkedIds.add(memberId);
                checked = true;
            }

            boolean checkUpdated = false;
            Object tag = view.getTag();
            // When the clicked view is a list row, only its check box is updated; otherwise the
            // whole adapter is refreshed.
            if (tag instanceof MemberListAdapter.ListViewHolder) {
                MemberListAdapter.ListViewHolder holder = (MemberListAdapter.ListViewHolder) tag;
                holder.checkbox.setChecked(checked);
                checkUpdated = true;
            }

            if (listAdapter != null) {
                listAdapter.setCheckedIds(checkedIds);
                if (!checkUpdated) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        } else {
            startActivity(PersonInfo.newIntent(getActivity(), gm.getUserId(), groupNumber, gm.getName(), false));
        }
    }

    @Override
    public final void onGridLayout(MembersGridView view) {
        // Runs once: the listener is removed as soon as the grid has items. getNumColumns exists
        // only from API 11. If neither source gives a count, the grid is forced to 4 columns. The
        // column count changes the padding in getCount, so the grid is refreshed.
        if (gridAdapter != null && view.getCount() > 0) {
            view.setOnLayoutListener(null);
            int numColumns = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                numColumns = view.getNumColumns();
            }
            if (numColumns <= 0) {
                numColumns = view.computeNumColumns();
            }
            if (numColumns <= 0) {
                numColumns = 4;
                gridView.setNumColumns(4);
            }
            // Example: a grid reporting 3 columns with 4 items gives gridItemCount 6 on the next
            // getCount, so members start at position 6.
            gridAdapter.setNumColumns(numColumns);
            gridView.notifyDataChanged();
        }
    }

    @Override
    public final void syncGroup(String queryText) {
        ArrayList<GroupMember> results = null;
        // Works on a copy of sectionMembers: section rows are dropped, and name, pinyin and
        // subject are matched ignoring case. The mobile number is compared with the uppercased
        // query unchanged, so digits match as typed. Example: "zh" becomes "ZH" and matches pinyin
        // "zhang". With no data the result is null and the list shows nothing.
        if (sectionMembers != null && !sectionMembers.isEmpty()) {
            results = new ArrayList<GroupMember>();
            results.addAll(sectionMembers);

            Iterator it = results.iterator();
            // queryText must not be null here.
            queryText = queryText.toUpperCase();
            while (it.hasNext()) {
                Object o = it.next();
                if (!(o instanceof GroupMember)) {
                    it.remove();
                } else {
                    GroupMember m = (GroupMember) o;
                    String name = m.getName();
                    String mobile = m.getMobile();
                    String subjects = m.getSubject();
                    String sortKey = m.getPinyin();
                    boolean hit = (name != null && name.toUpperCase().contains(queryText))
                            || (sortKey != null && sortKey.toUpperCase().contains(queryText))
                            || (mobile != null && mobile.contains(queryText))
                            || (subjects != null && subjects.toUpperCase().contains(queryText));
                    if (!hit) {
                        it.remove();
                    }
                }
            }
        }

        if (listAdapter != null) {
            listAdapter.setMembers(results);
            listAdapter.notifyDataSetChanged();
        }

        // The previous results are cleared in place before being replaced, unless they are the
        // same instance.
        if (filteredMembers != null && filteredMembers != results) {
            filteredMembers.clear();
        }
        filteredMembers = results;

        // The index, header rows and tip are hidden during a search; listContainer must exist, as
        // it does once the list's search bar is showing.
        if (listContainer.getVisibility() == View.VISIBLE) {
            sectionIndexer.setVisibility(View.GONE);
        }

        if (groupInfoItem != null) {
            groupInfoItem.setVisibility(View.GONE);
        }
        if (myInfoItem != null) {
            myInfoItem.setVisibility(View.GONE);
        }
        if (addMembersItem != null) {
            addMembersItem.setVisibility(View.GONE);
        }
        if (tipView != null) {
            tipView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onSearchCleared() {
        if (listAdapter != null) {
            // The full sectioned list comes back; the add-members row reappears under the same
            // rule refreshTipVisibility uses to hide it.
            listAdapter.setMembers(sectionMembers);
            listAdapter.notifyDataSetChanged();
        }

        if (listContainer.getVisibility() == View.VISIBLE) {
            sectionIndexer.setVisibility(View.VISIBLE);
        }

        if (groupInfoItem != null) {
            groupInfoItem.setVisibility(View.VISIBLE);
        }
        if (myInfoItem != null) {
            myInfoItem.setVisibility(View.VISIBLE);
        }
        if (addMembersItem != null) {
            if (AppConfig.appVersion != Versions.TO_B
                    || "1".equals(userRole)) {
                addMembersItem.setVisibility(View.VISIBLE);
            }
        }
        if (tipView != null) {
            tipView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The footer is wrapped like the header rows. updateMemberCount later sets its visibility and
     * text, and only role "1" gets the arrow and the click listener.
     */
    protected void initTipView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout wrap = new LinearLayout(getActivity());
        tipView = inflater.inflate(R.layout.list_tip, wrap, false);
        tipText = (TextView) tipView.findViewById(R.id.tip);

        if (isSearchMode()) {
            tipView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
            tipView.findViewById(R.id.tip_item).setOnClickListener(this);
            ViewUtil.setBackgroundWithPadding(tipView, R.drawable.bg_pref_item_divider_none);
        } else {
            tipView.findViewById(R.id.arrow).setVisibility(View.GONE);
        }

        wrap.addView(tipView);
        listView.addFooterView(wrap, null, false);
    }

    /**
     * Items come in this order: group info (unless fromDetail, type 1), my info (type 2), then the
     * add (id 1) and delete (id 2) buttons without titles, both only for role "1". Example: role
     * "1" and not fromDetail give 4 items.
     */
    protected List<GridItem> buildGridItems() {
        List<GridItem> items = new ArrayList<GridItem>();
        if (!fromDetail) {
            GridItem gi = new GridItem();
            gi.setIconRes(R.drawable.ic_contacts);
            String title = null;
            if ("2".equals(groupType)) {
                title = getString(R.string.group_members_class_info);
            } else if ("12".equals(groupType)
                    || "13".equals(groupType)
                    || "14".equals(groupType)) {
                title = getString(R.string.group_members_course_info);
            } else {
                if("16".equals(groupType)){
                    title = getString(R.string.group_members_crm_client_info);
                } else{
                    title = getString(R.string.group_members_group_info);
                }
            }
            gi.setTitle(title);
            gi.setType(1);
            items.add(gi);
        }

        GridItem gi = new GridItem();
        gi.setIconRes(R.drawable.ic_my_in_panel);
        gi.setTitle(getString(R.string.group_members_my_info));
        gi.setType(2);
        items.add(gi);

        if ("1".equals(userRole)) {
            gi = new GridItem();
            gi.setId(1);
            gi.setIconRes(R.drawable.ic_grid_add);
            items.add(gi);
        }
        if ("1".equals(userRole)) {
            gi = new GridItem();
            gi.setId(2);
            gi.setIconRes(R.drawable.ic_grid_del);
            items.add(gi);
        }
        return items;
    }

    /**
     * 创建一个新的群组成员列表对象
     */
    public static GroupMembersFragment newInstance(Bundle args) {
        // onCreate reads group_id, group_number, group_name, group_type, default_show and
        // from_detail from these arguments.
        GroupMembersFragment f = new GroupMembersFragment();
        f.setArguments(args);
        return f;
    }

}
