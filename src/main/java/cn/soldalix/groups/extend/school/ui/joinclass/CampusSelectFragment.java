/*
 * Lists the campuses of one school group and either returns the tapped campus or submits it as the
 * user's class. onActivityCreated checks the arguments and requests the campus list, and a
 * type-2052 response fills CampusAdapter. onViewCreated reads submit_enable before it builds the
 * adapter. When that flag is false, a tap returns the campus id and name. When it is true, a tap
 * sends an add-class request that pairs group_number, group_id and the campus. A successful 2059
 * response triggers a group refresh and closes the screen, and a failed one shows an error.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.ui.adapter.holder.ViewHolder;
import cn.rallatra.android.framework.ui.view.layout.CheckableLayout;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.extend.school.model.SchoolClassInfo.UserInfo2;
import cn.soldalix.groups.extend.school.model.SchoolClassInfo.UserInfo2.SchoolGroup;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 校区/校园列表
 */
public final class CampusSelectFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener{

    private ListView listView;
    private RequestHandle request;
    /**
     * Read from the submit_enable argument in onViewCreated, and defaults to false. It picks both
     * the row layout and what a tap does.
     */
    private boolean submitEnabled;
    private CampusAdapter adapter;
    private String groupId;
    /**
     * Optional. When it is blank, taps do nothing even in submit mode.
     */
    private String groupNumber;

    public static CampusSelectFragment newInstance(Bundle bundle) {
        CampusSelectFragment f = new CampusSelectFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // Ignores responses that come in after the fragment is detached, since both cases use the
        // adapter or the activity.
        if(!isAdded()) {
            return;
        }

        int requestCode = response.getHeader().getType();
        switch (requestCode) {
            case 2052: {
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    adapter.setItems(resp.getGroups());
                    adapter.notifyDataSetChanged();
                }
            }
            break;

            case 2059: {
                // The progress dialog opened in onItemClick is closed first, so it closes whether
                // the submit worked or not.
                dismissProgressDialog();
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    GroupManager manager = new GroupManager(getActivity().getApplicationContext());
                    // On success, the groups of type 265 for this group number are queried for the
                    // current user, and then the screen finishes with an empty result intent.
                    manager.queryByType(265, groupNumber, UserInfo.getInstance().getUserId(),
                            new ResponseCallback(this));

                    Intent intent = new Intent();
                    finishWithResult(intent);
                } else {
                    // Any non-success response, including a null body, is shown to the user, and
                    // the screen stays open so they can try again.
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
            }
            break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        // A blank group_id closes the activity. The lines below still run in this call, so the
        // campus query is sent with the blank id.
        if(StringUtils.isBlank(groupId)) {
            getActivity().finish();
        }

        if(bundle.containsKey("group_number")) {
            groupNumber = bundle.getString("group_number");
        }

        initHandler();
        SchoolGroupTransport transport = new SchoolGroupTransport(getActivity().getApplicationContext());
        // Only this campus query's handle is stored; the add-class request sent from onItemClick
        // is not kept here, so onDestroyView cannot cancel it.
        request = transport.queryCampusGroups(groupId, new ResponseCallback(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the campus query when the view is torn down and clears the handle.
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int headerViewsCount = ((ListView) parent).getHeaderViewsCount();
            // Taps on list header rows are ignored.
            if (position - headerViewsCount < 0) {
                return;
            }
        }

        GroupInfo2 info2 = (GroupInfo2) parent.getItemAtPosition(position);
        if (info2 == null) {
            return;
        }

        if (submitEnabled) {
            // Submit mode needs a group number; without one the tap does nothing.
            if(!StringUtils.isBlank(groupNumber)){
                ArrayList<UserInfo2> userInfo2List = new ArrayList<UserInfo2>();
                SchoolGroup schoolGroup = new SchoolGroup();
                // Both ids are parsed with Long.parseLong, so group_number and group_id must be
                // decimal numbers, or a NumberFormatException is thrown. For example, "52" and "7"
                // become 52 and 7.
                schoolGroup.setGroupId(Long.parseLong(groupNumber));
                schoolGroup.setSchoolId(Long.parseLong(groupId));
                schoolGroup.setCampusId(info2.getGroupId());
                initHandler();
                UserInfo2 userInfo = new UserInfo2();
                userInfo.setGroup(schoolGroup);
                userInfo2List.add(userInfo);
                SchoolGroupTransport transport = new SchoolGroupTransport(getActivity().getApplicationContext());
                // The result comes back to onMessageReceived as type 2059, where the dialog shown
                // just below is closed.
                transport.addClass(2059, userInfo2List,
                        UserInfo.getInstance().getUserId(), this);
                showProgressDialog(getString(R.string.submitting_data), false);
                initHandler();
            }
        } else {
            // In pick mode the campus is returned as group_id, holding the campus group id, and
            // text, holding its display name.
            Intent intent = new Intent();
            intent.putExtra("group_id", info2.getGroupId());
            intent.putExtra("text", info2.getName());
            finishWithResult(intent);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);

        Bundle bundle = getArguments();

        String title = null;
        if (bundle.containsKey("title")) {
            title = bundle.getString("title");
        }
        // A missing or blank title argument falls back to the default select-campus title.
        if (StringUtils.isBlank(title)) {
            title = getString(R.string.select_campus_title);
        }

        // submitEnabled must be set before the adapter is created below, because the adapter fixes
        // its row layout from it at construction.
        submitEnabled = bundle.getBoolean("submit_enable", false);
        ViewUtil.setTitle(this, title);

        listView = (ListView) view.findViewById(R.id.list);
        // Single-choice mode lets the list mark one row as checked, which the checkbox rows in
        // submit mode display.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
        adapter = new CampusAdapter(getActivity(), submitEnabled);
        listView.setAdapter(adapter);
    }
    
    /**
     * Builds campus rows in one of two layouts, fixed by the flag passed at construction.
     */
    public final class CampusAdapter extends BaseListAdapter {
        private boolean enabled;

        public CampusAdapter(Context context, boolean enabled) {
            super(context);
            this.enabled = enabled;
        }

        @Override
        public View createItemView(ViewHolder holder, ViewGroup parent) {
            CampusItemHolder ch = (CampusItemHolder) holder;
            View view;
            // Submit mode inflates a checkbox row and hands the checkbox to the CheckableLayout;
            // otherwise a plain preference row is used, with no checkbox.
            if(enabled){
                view = getInflater().inflate(R.layout.select_list_item, parent, false);
                ch.textView = (TextView) view.findViewById(R.id.text);
                ch.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                ch.group = view.findViewById(R.id.group);
                ((CheckableLayout) ch.group).setCheckBox(ch.checkBox);
            }else{
                view = getInflater().inflate(R.layout.pref_item_a, parent, false);
                ch.textView = (TextView) view.findViewById(R.id.key);
                ch.group = view.findViewById(R.id.item);
            }
            return view;
        }

        @Override
        public ViewHolder createHolder() {
            return new CampusItemHolder();
        }

        @Override
        public void bindView(ViewHolder holder, Object item, int position) {
            CampusItemHolder ch = (CampusItemHolder) holder;
            GroupInfo2 info = (GroupInfo2) item;
            ch.textView.setText(StringUtils.nullToEmpty(info.getName()));
            // hasNext is true only on the last row, which gets the background without a divider.
            // With 3 rows, position 2 equals 3 - 1, so only it drops the divider.
            boolean hasNext = position == getCount() - 1;
            ViewUtil.setBackgroundWithPadding(ch.group, hasNext ? R.drawable.bg_pref_item_divider_none
                    : R.drawable.bg_pref_item_divider);
        }

        /**
         * checkBox is set only for the checkbox layout and is never read in bindView, so the plain
         * layout can leave it null.
         */
        public final class CampusItemHolder implements ViewHolder {
            public View group;
            private CheckBox checkBox;
            private TextView textView;
        }
    }
}
