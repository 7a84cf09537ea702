/*
 * Lists the apps of one group, showing an icon and a name for each. The list is read once from
 * GroupManager in onActivityCreated for the group number from the arguments and the current user.
 * onCreate reads the group's id, number, name and type; the name also becomes the title. Tapping
 * an app opens SearchMessage with options for this group, mode 2 and the app's type. With no apps
 * the list shows its empty view and gets no adapter.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper.GroupApp;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.BaseListAdapter;
import cn.soldalix.groups.ui.adapter.ListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 某个组的应用列表
 */
public final class GroupListFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, ListAdapter.AdapterListener {
    private ListView listView;

    /**
     * The same list object is handed to the adapter, so clearing it in onDestroyView also empties
     * the adapter's data.
     */
    private ArrayList<GroupApp> members;

    private MemberAdapter adapter;

    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a group name, the title is left unset.
        if (groupName != null) {
            ViewUtil.setTitle(this, groupName);
        }

        ViewUtil.showLeftBackButton(view, this);

        listView = view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        members = GroupManager.queryGroupApps(getActivity(), groupNumber, null, UserInfo.getInstance().getUserId());
        if (members == null || members.isEmpty()) {
            // No adapter is set in this case, so tapping rows cannot happen.
            ViewUtil.bindEmptyView(listView, getView());

        } else {
            adapter = new MemberAdapter(getActivity());
            adapter.setItems(members);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (members != null) {
            // Each new view reloads a fresh list in onActivityCreated, so clearing this one loses
            // nothing.
            members.clear();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
        }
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
        }
    }

    /**
     * Inner class holding the group's app list by reference and drawing each app as an icon and a
     * name.
     */
    final class MemberAdapter extends BaseListAdapter {

        private Context context;

        private ArrayList<GroupApp> items;

        private LayoutInflater inflater;

        public MemberAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        private GroupApp getMember(int pos) {
            return items.get(pos);
        }

        public void setItems(ArrayList<GroupApp> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getMember(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; taps look up the app by position instead.
            return 0;
        }

        /**
         * Only the last row drops its divider; with 3 items, position 2 gets
         * bg_pref_item_divider_none.
         */
        @Override
        protected int getItemBackground(int position) {
            return position == getCount() - 1 ? R.drawable.bg_pref_item_divider_none :
                    R.drawable.bg_notify_list_item;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // The holder is created with a new row and read back from the tag when a row is
            // reused.
            MemberItemHolder h = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.app_list_item, parent, false);
                h = new MemberItemHolder();
                convertView.setTag(h);
                h.iconView = convertView.findViewById(R.id.icon);
                h.titleView = convertView.findViewById(R.id.title);
            } else {
                h = (MemberItemHolder) convertView.getTag();
            }

            GroupApp gm = getMember(position);
            ImageDisplay.displayImageDefault(h.iconView, gm.getMnIc());
            h.titleView.setText(StringUtils.nullToEmpty(gm.getName()));
            return convertView;
        }

        final class MemberItemHolder {
            public TextView titleView;
            public ImageView iconView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Resolves through the adapter's getItem, so it yields the GroupApp at that position.
        GroupApp app = (GroupApp) parent.getItemAtPosition(position);
        if (app != null) {
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
            // The options carry the group's id, number, type and name, plus mode 2 and the tapped
            // app's type.
            options.setMode(2);
            options.setType(app.getType());
            startActivity(SearchMessage.newIntent(getActivity(), options));
        }
    }

    @Override
    public CharSequence formatItem(Object data) {
        GroupApp app = (GroupApp) data;
        return StringUtils.nullToEmpty(app.getName());
    }

    /**
     * The bundle is used as given; onCreate reads group_id, group_number, group_name and
     * group_type from it.
     */
    public static GroupListFragment newInstance(Bundle args) {
        GroupListFragment fragment = new GroupListFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
