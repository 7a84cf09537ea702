package cn.soldalix.groups.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.BaseLoader;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.CRMClientMoreInfo;
import cn.soldalix.groups.ui.GroupManagers;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

public final class CrmClientInfoFragment extends CardMessageListFragment {

    /** 接收退出客户广播 */
    private BroadcastReceiver exitReceiver;
    private BroadcastReceiver editNameReceiver;
    private BroadcastReceiver managersReceiver;
    private String groupId;
    private String groupNumber;
    String groupName;
    private String groupType;

    TextView titleText;
    private TextView stageView;
    private TextView scopeView;
    private TextView managersView;
    private boolean dataRequested;

    /**
     * 是否收到了退出客户的广播，如果是：在onResume中关闭页面
     */
    private boolean clientExited;

    /** 客户经理发生变化 */
    private boolean managersChanged;

    /**
     * 构造客户信息展示的Fragment对象
     * @param bundle 页面传入参数
     * @return 客户信息展示的Fragment对象
     */
    public static CrmClientInfoFragment newInstance(Bundle bundle) {
        CrmClientInfoFragment fragment = new CrmClientInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 加载未读消息的条数
     */
    private static final class StageCountLoader extends BaseLoader<Integer[]> {

        private Integer[] cachedCounts;

        // 此Fragment所属群组的群号
        private String groupNumber;

        // 当前用户的id
        private String userId;

        /** 此Loader查询的Uri */
        private Uri uri;
        private ForceLoadContentObserver observer;
        private boolean contentChangedPending;

        private static final int UNREAD = 0;

        /** 查询不到结果时使用这个代替  */
        private static final Integer[] ZERO_COUNTS = new Integer[] { 0, 0 };

        /**
         * 根据传入的userId和groupNumber构造Loader
         * @param context 上下文
         * @param groupNumber 群号
         * @param userId 用户的id
         */
        public StageCountLoader(Context context, String groupNumber, String userId) {
            super(context);
            this.groupNumber = groupNumber;
            this.userId = userId;
            uri = Uri.withAppendedPath(CacheContract.Ur.GB_URI,
                    "type");
            setUpdateThrottle(500);
        }

        @Override
        public Integer[] loadInBackground() {
            return queryCounts();
        }

        /**
         * This function is called on main thread.
         * @param counts 返回的查询结果，一个长度为2的Integer数组
         */
        @Override
        public void deliverResult(Integer[] counts) {
            deliverCounts(counts);
        }

        private void deliverCounts(Integer[] counts) {
            if (isReset()) {
                return;
            }
            cachedCounts = counts;
            if (isStarted()) {
                super.deliverResult(counts);
            }
        }

        /**
         * 在后台线程中实际执行的<p>
         * 计算两种类型新消息的条数
         * @return 查询结果
         */
        private Integer[] queryCounts() {
            Cursor cursor = null;
            Integer scale = null;
            Integer stage = null;
            Integer[] counts = null;
            try {
                cursor = getContext().getContentResolver().query(uri,
                        new String[] { "COUNT(1)", "type" },
                        "st=? AND gno=? AND type IN (?,?) AND userId=?",
                        new String[] { String.valueOf(UNREAD),
                                groupNumber,
                                "1008",
                                "1",
                                userId,
                        },
                        null);
                if (cursor != null && cursor.getCount() > 0) {
                    String type;
                    while (cursor.moveToNext()) {
                        type = cursor.getString(1);
                        if ("1".equals(type)) {
                            scale = cursor.getInt(0);
                        } else if ("3003".equals(type)) {
                            stage = cursor.getInt(0);
                        }
                    }
                    if (stage != null || scale != null) {
                        counts = new Integer[2];
                        counts[0] = stage != null ? stage : 0;
                        counts[1] = scale != null ? scale : 0;
                    }
                }
            } finally {
                DataHelper.closeQuietly(cursor);
            }
            return counts == null ? ZERO_COUNTS : counts;
        }

        @Override
        protected void onStartLoading() {
            if (cachedCounts != null) {
                deliverCounts(cachedCounts);
            }

            if (observer == null) {
                observer = new ForceLoadContentObserver();
                getContext().getContentResolver().registerContentObserver(
                        CacheContract.Ur.URI, false, observer);
            }

            if (takeContentChanged() || cachedCounts == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            if (observer != null) {
                getContext().getContentResolver().unregisterContentObserver(
                        observer);
                observer = null;
            }
            stopLoading();
            cachedCounts = null;
        }

        @Override
        public void rollbackContentChanged() {
            super.rollbackContentChanged();
            contentChangedPending = true;
        }

        @Override
        public boolean takeContentChanged() {
            boolean result = contentChangedPending || super.takeContentChanged();
            contentChangedPending = false;
            return result;
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 2: {
                return new StageCountLoader(getActivity(), groupNumber, UserInfo.getInstance().getUserId());
            }
        }
        return super.onCreateLoader(id, args);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        final int id = loader.getId();
        switch (id) {
            case 2: {
                Integer[] counts = (Integer[]) data;
                Integer[] results = counts;
                Integer stageCount = null;
                Integer rangeCount = null;
                if (results != null) {
                    stageCount = results[0];
                    rangeCount = results[1];
                }
                getFirstIndicator().setCount(stageCount != null ? stageCount : 0);
                getSecondIndicator().setCount(rangeCount != null ? rangeCount : 0);
                break;
            }

            default:
                super.onLoadFinished(loader, data);
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.card_message_list_with_title;
    }

    @Override
    protected void setupListView() {
        super.setupListView();
        ListView listView = getInnerListView();
        View vi = LayoutInflater.from(getActivity()).inflate(R.layout.crm_client_preview_header,
                listView, false);

        View v = vi.findViewById(R.id.stage);
        ((TextView) v.findViewById(R.id.key)).setText(R.string.crm_client_info_stage);
        stageView = (TextView) v.findViewById(R.id.value);
        stageView.setGravity(Gravity.RIGHT);
        v.setOnClickListener(this);

        v = vi.findViewById(R.id.scope);
        ((TextView) v.findViewById(R.id.key)).setText(R.string.crm_client_info_scope);
        scopeView = (TextView) v.findViewById(R.id.value);
        scopeView.setGravity(Gravity.RIGHT);
        v.setOnClickListener(this);

        v = vi.findViewById(R.id.managers);
        ((TextView) v.findViewById(R.id.key)).setText(R.string.crm_client_info_managers);
        managersView = (TextView) v.findViewById(R.id.value);
        managersView.setGravity(Gravity.RIGHT);
        ViewUtil.setBackgroundWithPadding(v, R.drawable.bg_pref_item_divider_none);
        v.setOnClickListener(this);
        listView.addHeaderView(vi, null, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String userId = UserInfo.getInstance().getUserId();
        DataHelper.Group g = DataHelper.Group.queryByNumber(getActivity(),
                CacheContract.G.URI, groupNumber, userId);
        if (g == null) {
            finishSelf();
            return;
        }
        groupName = g.getName();
        titleText.setText(StringUtils.nullToEmpty(groupName));

        exitReceiver = new ExitClientReceiver();
        CrmManager.registerLocalReceiver(getActivity(), exitReceiver,
                new IntentFilter("cn.jalrovo.gz.yuyan.action.EXIT_CLIENT"));

        editNameReceiver = new GroupNameReceiver();
        CrmManager.registerLocalReceiver(getActivity(), editNameReceiver,
                new IntentFilter("cn.jalrovo.gz.yuyan.action.EDIT_GROUP_NAME"));

        if (managersView != null) {
            showLoading();
            GroupListResp resp = Utility.readCacheJson(getActivity(), userId,
                    GroupManager.getManagersTable(userId, groupNumber),
                    GroupListResp.class);
            Long loadTime = null;
            if (resp != null) {
                loadTime = resp.getTs();
                List<GroupMember> members = resp.getRelations();
                if (members != null && !members.isEmpty()) {
                    managersView.setText(buildManagerSummary(members));
                }
            }
            GroupManager manager = new GroupManager(getActivity().getApplicationContext());
            manager.queryManagers(userId, groupNumber, loadTime != null ? loadTime : 0l,
                    new ResponseCallback(this));

            managersReceiver = new ManagersChangedReceiver();
            CrmManager.registerLocalReceiver(getActivity(), managersReceiver,
                    new IntentFilter("cn.jalrovo.gz.yuyan.action.GET_MANAGERS"));
        }

        getLoaderManager().initLoader(2, null, this);
    }

    private static String buildManagerSummary(List<GroupMember> members) {
        if(members == null || members.isEmpty()) {
            return "";
        }

        StringBuilder buff = new StringBuilder();
        int i = 0;
        String userId =  UserInfo.getInstance().getUserId();
        Long myId = null;
        // 当前用户展示在最前面
        for (GroupMember member : members) {
            if (member == null) {
                continue;
            }
            if (StringUtils.equalsNullSafe(member.getUserId(), userId)) {
                myId = member.getId();
                String name = member.getName();
                buff.append(StringUtils.nullToEmpty(name)).append(',');
                i += 1;
                break;
            }
        }
        // 前3条
        String name;
        for (GroupMember member : members) {
            if (member == null || (myId != null && myId.equals(member.getId()))) {
                continue;
            }
            name = member.getName();
            if (name != null) {
                buff.append(name);
                buff.append(',');
                i++;
                if (i >= 3) {
                    break;
                }
            }
        }

        if (buff.length() > 0) {
            buff.deleteCharAt(buff.length() - 1);
        }

        return buff.toString();
    }

    @Override
    protected void handleResponse(TransportResponse response) {
        super.handleResponse(response);

        if (!isAdded()){
            return;
        }

        switch (response.getHeader().getType()) {
            case 264:
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && 1 == resp.getCode()) {
                    List<GroupMember> members = resp.getRelations();
                    if (members != null && !members.isEmpty()){
                        managersView.setText(buildManagerSummary(members));
                    }
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.showRightImageButton(view, R.drawable.ic_title_bar_contacts, this);
        ViewUtil.setBackgroundWithPadding(view.findViewById(R.id.title_bar),
                R.drawable.bg_title_bar_transculent);

        titleText = (TextView) view.findViewById(R.id.title_text_1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupId = bundle.getString("group_id");
            groupNumber = bundle.getString("group_number");
            groupName = bundle.getString("group_name");
            groupType = bundle.getString("group_type");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;

            case R.id.title_right_img_btn:
                startActivity(GroupMembers.createIntent(getActivity(), groupId, groupNumber, groupName, groupType));
                break;

            case R.id.managers:
                startActivity(GroupManagers.createIntent(getActivity(), groupId, groupNumber,
                        groupName, groupType));
                break;

            case R.id.stage:
            case R.id.scope:
                startActivity(CRMClientMoreInfo.newIntent(getActivity(), groupId, groupNumber, groupName));
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * 编辑群名称之后显示新名称
     */
    final class GroupNameReceiver extends BroadcastReceiver {
        final CrmClientInfoFragment owner = CrmClientInfoFragment.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            String number = intent.getStringExtra("group_number");
            if (!StringUtils.equalsNullSafe(number, groupNumber)) {
                return;
            }
            groupName = intent.getStringExtra("group_name");
            handler.post(new TitleRefreshTask(this));
        }
    }

    /**
     * 客户经理发生变化时
     */
    private final class ManagersChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StringUtils.equalsNullSafe(intent.getStringExtra("group_number"),
                    groupNumber)) {
                managersChanged = true;
            }
        }
    }

    /**
     * 收到退出客户的广播时做标记，在onResume中关闭页面
     */
    private final class ExitClientReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String groupNumber = intent.getStringExtra("group_number");
            if (StringUtils.equalsNullSafe(groupNumber, CrmClientInfoFragment.this.groupNumber)) {
                clientExited = true;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!dataRequested) {
            dataRequested = true;
            initGroupInfo(groupId, groupNumber, groupName, groupType, true, null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (exitReceiver != null) {
            CrmManager.unregisterLocalReceiver(getActivity(), exitReceiver);
            exitReceiver = null;
        }
        if (editNameReceiver != null) {
            CrmManager.unregisterLocalReceiver(getActivity(), editNameReceiver);
            editNameReceiver = null;
        }
        if (managersReceiver != null) {
            CrmManager.unregisterLocalReceiver(getActivity(), managersReceiver);
            managersReceiver = null;
        }
    }

    /**
     * Stage and scale are read from the database on each resume, so that a change made in the
     * client's details shows when the user comes back.
     */
    private void bindStageAndScale() {
        String stage = null;
        String scale = null;
        ArrayList<DataHelper.Extension> extensions = DataHelper.Extension.queryObjsIn(
                getActivity(), groupNumber, new String[] { "m_stage", "m_scale" },
                UserInfo.getInstance().getUserId());
        if (extensions != null && !extensions.isEmpty()) {
            String key;
            String value;
            for (DataHelper.Extension extension : extensions) {
                key = extension.getKey();
                value = extension.getObj();
                if ("m_stage".equals(key)) {
                    stage = value;
                } else if ("m_scale".equals(key)) {
                    scale = value;
                }
            }
            extensions.clear();
        }

        stageView.setText(stage == null ? "" : stage);
        scopeView.setText(scale == null ? "" : scale);
    }

    @Override
    public void onResume() {
        super.onResume();
        bindStageAndScale();
        if (clientExited) {
            finishSelf();
        } else if (managersChanged) {
            managersChanged = false;
            String userId = UserInfo.getInstance().getUserId();
            final GroupListResp resp = Utility.readCacheJson(getActivity(), userId,
                    GroupManager.getManagersTable(userId, groupNumber),
                    GroupListResp.class);
            if (resp != null && resp.getCode() == 1) {
                List<GroupMember> members = resp.getRelations();
                managersView.setText(buildManagerSummary(members));
            }
        }
    }
}
