/*
 * Shows the categories of one course, given by the "category_id" argument, and lets the user join
 * the course or leave it. onActivityCreated fills the list from a cached response and then queries
 * fresh data. onMessageReceived handles the category reply (type 1280) and replies of types 2816
 * and 2817, which close the progress dialog and, on success, finish the screen with a result.
 * updateCourseList shows either a join button or a more button depending on isJoin, and only
 * joined users can tap rows. The more button opens an OptionsDialog whose exit item leaves the
 * first related group.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.logic.CategoryRequests;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.data.CategoryResponse.CategoryInfo;
import cn.soldalix.groups.logic.transport.data.CourseListData;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.CourseMainTab;
import cn.soldalix.groups.ui.adapter.CategoryAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.rallatra.android.framework.util.StringUtils;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 主要针对“课程”内容的简单页面
 */
public final class CourseCatalogFragment extends BaseFragment implements View.OnClickListener
        , AdapterView.OnItemClickListener, OptionsDialog.OnItemSelectedListener {

    private String categoryId;
    private String title;

    private ListView listView;
    private CategoryAdapter adapter;
    private CategoryRequests courseService;
    /**
     * Kept so that onDestroyView can cancel the pending category query.
     */
    private RequestHandle requestHandle;

    /**
     * The first entry of the response's relations, taken from the cache or the network. Its id is
     * used when leaving, and the more button does nothing while it is null.
     */
    private GroupMember firstGroup;
    private OptionsDialog actionMenu;
    private View joinButton;
    private View moreButton;

    private CategoryAdapter getAdapter(){
        if(null == adapter) {
            adapter = new CategoryAdapter(getActivity());
        }
        return adapter;
    }

    public static CourseCatalogFragment newInstance(Bundle args) {
        CourseCatalogFragment f = new CourseCatalogFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * isJoin 1 means joined: rows are enabled, the join button is hidden and the more button
     * shown. With isJoin 0, rows are disabled, join is shown, more is hidden and row clicks are
     * removed. The data and click listener change only for a non-empty list, so for a null or
     * empty list the old rows stay while enablement and buttons still update. joinButton and
     * moreButton must already be set in onViewCreated.
     */
    private void updateCourseList(int isJoin, List<CategoryInfo> list) {
        CategoryAdapter adapter = getAdapter();
        final boolean canEnter = 1 == isJoin;
        adapter.setItemsEnabled(canEnter);
        joinButton.setVisibility(canEnter ? View.GONE : View.VISIBLE);
        moreButton.setVisibility(canEnter ? View.VISIBLE : View.GONE);
        if (null != list && !list.isEmpty()) {
            adapter.setData(list);
            if (canEnter) {
                listView.setOnItemClickListener(this);
            } else {
                listView.setOnItemClickListener(null);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    public final void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {

        // Only item code 0, the exit entry, acts here; code 1 (cancel) does nothing. Leaving needs
        // firstGroup with a non-null id. The progress dialog shown here is closed in
        // onMessageReceived under types 2816 and 2817.
        switch (item.getCode()) {
            case 0: {
                if (null == firstGroup) {
                    return;
                }
                Long groupId = firstGroup.getId();
                if (null != groupId) {
                    initHandler();
                    new CourseManager(getActivity().getApplicationContext()).manageCourseUser(UserInfo.getInstance().getUserId(), groupId, new ResponseCallback(this));
                    showProgressDialog(getString(R.string.group_info_exiting), false);
                }
            }
        }
    }

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }

        switch (response.getHeader().getType()) {
            case 1280:
                CategoryResponse temp = (CategoryResponse) response.getData();

                if ((null != temp) && (temp.getCode() == 1)) {
                    // A missing isJoin counts as 1 (joined). firstGroup and the rows change only
                    // when the list is non-empty, while any code other than 1 shows an error.
                    final int isJoin = null == temp.getIsJoin() ? 1 : temp.getIsJoin();
                    List<CategoryInfo> list = temp.getCategorys();
                    if (null != list && !list.isEmpty()) {
                        List<GroupMember> relations = temp.getRelations();
                        if (null != relations && !relations.isEmpty()) {
                            firstGroup = relations.get(0);
                        }
                        updateCourseList(isJoin, list);
                    }
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            case 2816:
            case 2817:
                dismissProgressDialog();
                GroupListResp r = (GroupListResp) response.getData();
                if ((r != null) && (r.getCode() == 1)) {
                    // A successful reply of either type finishes the screen with an empty Intent
                    // as its result.
                    Intent reSetup = new Intent();
                    finishWithResult(reSetup);
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = UserInfo.getInstance().getUserId();
        // The key joins the user id, "9" and the category id; the same "9" and category id go to
        // queryCategoriesByGroup below.
        String queryKey = CategoryRequests.buildCategoryKeyWithGroup(userId, "9", categoryId);
        CategoryResponse temp = Utility.readCacheJson(getActivity(), userId, queryKey, CategoryResponse.class);
        // The defaults are ts 0 and isJoin 1. Unlike the network path, the cached response is used
        // whatever its code, and updateCourseList runs even when its list is empty.
        long ts = 0;
        int isJoin = 1;
        if (null != temp) {
            if (temp.getTs() != null) {
                ts = temp.getTs();
            }

            if (temp.getIsJoin() != null) {
                isJoin = temp.getIsJoin();
            }
            ArrayList<CategoryInfo> list = temp.getCategorys();
            List<GroupMember> relations = temp.getRelations();
            if (null != relations && !relations.isEmpty()) {
                firstGroup = relations.get(0);
            }
            updateCourseList(isJoin, list);
        }

        initHandler();
        // Created once per fragment instance. The returned handle replaces any earlier one.
        if (null == courseService) {
            courseService = new CategoryRequests(getActivity().getApplicationContext());
        }
        requestHandle = courseService.queryCategoriesByGroup(userId, ts, "9", categoryId, new ResponseCallback(this));
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {
            CourseListData.CourseVersionInfo course = new CourseListData.CourseVersionInfo();
            // The current user id must be numeric, or Long.parseLong throws before any request is
            // made.
            course.setUserId(Long.parseLong(UserInfo.getInstance().getUserId()));
            course.setVersionId(categoryId);
            course.setStatus("1");
            ArrayList<CourseListData.CourseVersionInfo> courses = new ArrayList<CourseListData.CourseVersionInfo>();
            courses.add(course);

            // Joining sends a one-item list: a course entry for this user with versionId set to
            // categoryId and status "1".
            new CourseManager(getActivity().getApplicationContext()).manageCourseUsers(UserInfo.getInstance().getUserId(),
                    courses, new ResponseCallback(
                    this));
        } else if(id == R.id.title_right_img_btn) {
            if (null == firstGroup) {
                return;
            }

            // The menu is only rebuilt when it is not already showing. A reused dialog is cleared
            // with recycleItems first, so the two items are not added twice.
            if (null == actionMenu || !actionMenu.isShowing()) {
                if (null == actionMenu) {
                    actionMenu = new OptionsDialog(getActivity());
                    actionMenu.setListener(this);
                } else {
                    actionMenu.recycleItems();
                }

                actionMenu.addItem(0, getString(R.string.exit_course));
                actionMenu.addItem(1, getString(R.string.cancel));
                actionMenu.show();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // The arguments are assumed to be present here, and the category id is not checked.
        categoryId = b.getString("category_id");
        title = b.getString("title");

    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The field is cleared before cancel, so it never refers to a cancelled request. The menu
        // is then closed and dropped, so it does not outlive the view.
        RequestHandle handle = requestHandle;
        if (null != handle) {
            requestHandle = null;
            handle.cancel();
        }

        if (null != actionMenu) {
            actionMenu.dismiss();
            actionMenu.recycleItems();
            actionMenu = null;
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            // A negative adjusted position is a header row and is ignored; getItemAtPosition takes
            // the raw position.
            int adjPosition = position - listView.getHeaderViewsCount();
            if (adjPosition < 0) {
                return;
            }
        }

        CategoryInfo s = (CategoryInfo) parent.getItemAtPosition(position);
        if ((null != s) && (null != s.getId())) {
            startActivity(CourseMainTab.newIntent(getActivity(), String.valueOf(s.getId()), s.getName()));
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, StringUtils.nullToEmpty(title));
        // Both buttons are kept for updateCourseList. The list gets no item click listener here;
        // one is added only once a non-empty list arrives with isJoin 1.
        joinButton = ViewUtil.showRightTextButton(view, R.string.join_course, this);
        moreButton = ViewUtil.showRightImageButton(view, R.drawable.ic_more, this);
        listView = (ListView) view.findViewById(R.id.list);
        ViewUtil.setEmptyViewWithText(listView, getActivity(), -1, null);
        listView.setAdapter(getAdapter());
    }
}
