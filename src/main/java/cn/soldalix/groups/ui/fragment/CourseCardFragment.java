/*
 * A course group's message screen: it extends CardMessageListFragment and adds a second list of
 * course units that the user can swap with the message list. onCreate reads the group fields,
 * onViewCreated fills the title bar and builds the message URI that getUri returns, and
 * onActivityCreated runs the inherited setup, starts loaders 1 and 2, fills the unit list from the
 * cache and requests fresh units. Type 3073 replies refill the unit adapter, and loader 2 delivers
 * unread counts; other loaders, replies and clicks go to the parent class. For group type "14" the
 * toggle is hidden, loader 1 is skipped and the unit list is shown first.
 */
package cn.soldalix.groups.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.AppPreferences;
import cn.soldalix.groups.logic.CourseCollegeManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UnreadCountManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper.Extension;
import cn.soldalix.groups.logic.provider.DataHelper.GroupStudent;
import cn.soldalix.groups.logic.loader.ExtraArgLoader;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.data.CategoryResponse.CategoryInfo;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.MergeCourseUnit;
import cn.soldalix.groups.ui.adapter.CategoryAdapter;
import cn.soldalix.groups.ui.view.MGRelativeLayout;
import cn.soldalix.groups.ui.view.ReplyFooterPanel;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 主要针对“课程”内容的分组简单卡片消息列表
 */
public final class CourseCardFragment extends CardMessageListFragment {

    /**
     * Built from groupNumber in onViewCreated; getUri returns null before that.
     */
    private Uri groupUri2;

    /**
     * The secondary unit list taken from getListView. While it is null, setTitleBarVisible does
     * nothing and the unit list is never loaded.
     */
    private ListView contentList;

    /**
     * columnWrapper is the tap target of the list toggle, and columnImage is its icon, which
     * setTitleBarVisible swaps for each mode.
     */
    private View columnWrapper;
    private ImageView columnImage;

    private String title;
    private String subTitle;

    private CategoryAdapter adapter;

    /**
     * The loader for unread counts under id 2, kept so that a second onCreateLoader call can reuse
     * and refresh it.
     */
    private ExtraArgLoader loader;
    /**
     * Holds this group's number only when its "m_disturb_on" extension is "TRUE" (any case);
     * otherwise it stays null and is handed to the loader as null.
     */
    private ArrayList<String> disturbList;

    private CategoryAdapter ensureAdapter() {
        if (null == adapter) {
            adapter = new CategoryAdapter(getActivity());
        }
        return adapter;
    }

    public static CourseCardFragment newInstance(Bundle args) {
        CourseCardFragment f = new CourseCardFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Same replace, enable and notify sequence as in the other category screens; ensureAdapter
     * always returns an instance here.
     */
    private void updateCourseList(List<CategoryInfo> list) {
        CategoryAdapter adapter = ensureAdapter();
        if (null != adapter) {
            adapter.setData(list);
            adapter.setItemsEnabled(true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Swaps the two lists rather than the title bar. true shows the unit list, hides pullListView,
     * sets the ico_dynamic icon and saves mode 1 for this group number; false does the reverse and
     * saves mode 0. Before contentList is assigned it returns without doing anything.
     */
    private void setTitleBarVisible(boolean visible) {
        if (null == contentList) {
            return;
        }
        if (visible) {
            contentList.setVisibility(View.VISIBLE);
            pullListView.setVisibility(View.GONE);
            columnImage.setImageResource(R.drawable.ico_dynamic);
            AppPreferences.saveColumnDisplayMode(getActivity(), groupNumber, 1);
        } else {
            contentList.setVisibility(View.GONE);
            pullListView.setVisibility(View.VISIBLE);
            columnImage.setImageResource(R.drawable.ico_outline);
            AppPreferences.saveColumnDisplayMode(getActivity(), groupNumber, 0);
        }
    }

    @Override
    protected final void initViews(View view) {
        columnImage = (ImageView) view.findViewById(R.id.img_btn_column);
        // 切换按钮 :初始显示“大纲”
        columnImage.setImageResource(R.drawable.ico_outline);
        //列表样式切换按钮
        columnWrapper = view.findViewById(R.id.img_btn_column_wrapper);
        if (!"14".equals(groupType)) {
            columnWrapper.setVisibility(View.VISIBLE);
            // 绑定切换按钮的点击事件
            columnWrapper.setOnClickListener(this);
        } else {
            columnWrapper.setVisibility(View.GONE);
            columnWrapper.setClickable(false);
        }
    }

    @Override
    protected final int getListLayoutId() {
        return R.layout.course_card_message_list_helper;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.course_card_message;
    }

    @Override
    protected final boolean setTitleBarPadding(View root, int statusBarHeight) {
        if (statusBarHeight > 0) {
            View padding = root.findViewById(R.id.title_bar_padding_top);
            padding.setBackgroundDrawable(root.getResources().getDrawable(R.drawable.bg_title_bar));
            padding.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    statusBarHeight));
            if (root instanceof MGRelativeLayout) {
                ((MGRelativeLayout) root).setStatusBarHeight(statusBarHeight);
            }
            return true;
        } else {
            return super.setTitleBarPadding(root, statusBarHeight);
        }
    }

    @Override
    protected final void handleResponse(TransportResponse response) {
        super.handleResponse(response);
        if (!isAdded()) {
            return;
        }

        switch (response.getHeader().getType()) {
            case 3073:
                CategoryResponse temp = (CategoryResponse) response.getData();
                if ((null != temp) && (temp.getCode() == 1)) {
                    List<CategoryInfo> list = temp.getCategorys();
                    if (null != list && !list.isEmpty()) {
                        updateCourseList(list);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final boolean isFooterShown() {
        ReplyFooterPanel rp = getReplyPanel();
        return null != rp && rp.getVisibility() == View.VISIBLE;
    }

    @Override
    protected final Uri getUri() {
        return groupUri2;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The inherited setup steps run in this order before the loaders start and before the unit
        // list is read.
        ensureSecondaryList();
        loadGroupHeader();

        boolean allowSendMessage = true;
        // For group type "13", sending is allowed only when the current user's latest member
        // record in this group exists and its type is "1". For any other type the new-message
        // button is always shown.
        if ("13".equals(groupType)) {
            GroupStudent founder = GroupStudent.queryLatest(getActivity(), groupNumber,
                    UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
            allowSendMessage = (null != founder) && ("1".equals(founder.getType()) || "1".equals(founder));
        }

        if (allowSendMessage) {
            showNewMsgButton();
            // When sending is not allowed, loaded keeps its inherited value.
            loaded = true;
        }

        loadCachedItems();

        showHelperBar();

        setupViews();

        initHandler();
        requestSync();

        // disturbList has to be filled before loader 2 is initialised, because initLoader calls
        // onCreateLoader at once when no loader exists and that call passes the list to the
        // loader.
        String groupPush = Extension.queryObjByCid(getActivity(), UserInfo.getInstance().getUserId(),
                "m_disturb_on", UserInfo.getInstance().getUserId(), groupNumber);
        if ("TRUE".equalsIgnoreCase(groupPush)) {
            disturbList = new ArrayList<String>();
            disturbList.add(groupNumber);
        }

        // Loader 1 gets the group id and number and is built by the parent's onCreateLoader.
        // Loader 2 takes no arguments because it reads groupNumber and disturbList from fields.
        Bundle args = new Bundle(2);
        args.putString("group_id", groupId);
        args.putString("group_number", groupNumber);
        if (!"14".equals(groupType)) {
            getLoaderManager().initLoader(1, args, this);
        }
        // 未读消息加载器
        getLoaderManager().initLoader(2, null, this);

        contentList = getListView();
        if (contentList != null) {
            // The list gets the adapter and stays hidden until setTitleBarVisible at the end
            // chooses which list to show.
            contentList.setAdapter(ensureAdapter());
            contentList.setVisibility(View.GONE);

            String userId = UserInfo.getInstance().getUserId();
            // Unlike the category screens, the key and the query use the group number instead of a
            // category id, and the request uses the subjectmerge template.
            String queryKey = CourseCollegeManager.joinKeys(userId, groupNumber, "12");
            CategoryResponse temp = Utility.readCacheJson(getActivity(), userId, queryKey, CategoryResponse.class);
            long ts = 0;
            if ((null != temp) && (temp.getCode() == 1)) {
                if (temp.getTs() != null) {
                    ts = temp.getTs();
                }
                updateCourseList((List<CategoryInfo>) temp.getCategorys());
            }
            initHandler();
            // A new manager is created for each call, and ts is 0 unless the cached response has
            // code 1 and a timestamp.
            new CourseCollegeManager(getActivity().getApplicationContext()).querySubjectDetail(userId, groupNumber, "/rest/subjectmerge/query/unit/%1$s.json?ts=%2$d", "12", ts, new ResponseCallback(this));

            // Group type "14" starts on the unit list and every other type starts on the message
            // list; this call also saves the chosen mode for the group.
            setTitleBarVisible("14".equals(groupType));
        }
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            startActivity(GroupMembers.createIntent(getActivity(), groupId, groupNumber, groupName, groupType));
        } else if (id == R.id.title_right_btn) {
            startActivity(MergeCourseUnit.createIntent(getActivity(), groupId, groupNumber, groupName));
        } else if (id == R.id.img_btn_column_wrapper) {
            // Each tap shows the unit list if it is hidden and the message list otherwise.
            setTitleBarVisible(contentList.getVisibility() == View.GONE);
        } else if(id== R.id.new_msg) {
            // In this screen the new-message button only shows a toast.
            showShortToast(R.string.course_new_msg_toast);
        } else {
            // All other ids, including views the parent wires up, go to CardMessageListFragment.
            super.onClick(v);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (null == b) {
            popOrFinish();
            return;
        }

        groupId = b.getString("group_id");
        if (StringUtils.isBlank(groupId)) {
            popOrFinish();
            return;
        }

        groupNumber = b.getString("group_number");
        groupName = b.getString("group_name");
        groupType = b.getString("group_type");
        title = b.getString("title");
        subTitle = b.getString("sub_title");
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 2:
                if (null == loader) {
                    loader = new ExtraArgLoader(getActivity(), UserInfo.getInstance().getUserId(), groupNumber);
                    loader.setDisturbGroups(disturbList);
                } else {
                    loader.setDisturbGroups(disturbList);
                    loader.onContentChanged();
                }
                return loader;
            default:
                return super.onCreateLoader(id, args);
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case 2:
                applyUnreadResult((UnreadCountManager.UnreadResult) data);
                break;
            default:
                super.onLoadFinished(loader, data);
                break;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtil.showLeftBackButton(view, this);
        TextView titleText = (TextView) view.findViewById(R.id.title_text_1);
        titleText.setText(StringUtils.nullToEmpty(title));
        TextView subTitleText = (TextView) view.findViewById(R.id.sub_title_text);
        if (StringUtils.isBlank(subTitle)) {
            subTitleText.setVisibility(View.GONE);
        } else {
            subTitleText.setVisibility(View.VISIBLE);
            subTitleText.setText(StringUtils.nullToEmpty(subTitle));
        }

        ViewUtil.showRightImageButton(view, R.drawable.ic_title_bar_contacts, this);
        ViewUtil.showRightTextButton(view, R.string.course_units, this);

        // Android runs onViewCreated before onActivityCreated, so getUri is non-null by the time
        // the loading steps there run.
        groupUri2 = MessageManager.buildMessageUri(groupNumber);

    }
}
