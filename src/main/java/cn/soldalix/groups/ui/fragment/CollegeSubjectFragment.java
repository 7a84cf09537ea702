/*
 * Shows the subject categories that belong to the category id passed in the arguments, first from
 * a locally cached response and then from a network query. onCreate reads the arguments,
 * onViewCreated builds the title bar and binds the list to a lazily created CategoryAdapter, and
 * onActivityCreated reads the cache and then calls querySubjectDetail with the cached timestamp.
 * Replies come back through onMessageReceived, where a type 3073 reply replaces the adapter's
 * rows. Tapping a row opens the course list for that category, and the right title button opens
 * the score screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CourseCollegeManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.data.CategoryResponse.CategoryInfo;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.CollegeCourseList;
import cn.soldalix.groups.ui.CollegeCourseScore;
import cn.soldalix.groups.ui.adapter.CategoryAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.List;

public class CollegeSubjectFragment extends BaseFragment implements View.OnClickListener
        , AdapterView.OnItemClickListener{

    private String groupId;
    private String title;
    private String categoryId;

    private ListView listView;
    private CategoryAdapter adapter;
    private CourseCollegeManager requestService;

    /**
     * The arguments are read in onCreate: "category_id" must be non-blank, while "group_id" and
     * "title" are optional.
     */
    public static CollegeSubjectFragment newInstance(Bundle args) {
        CollegeSubjectFragment f = new CollegeSubjectFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    /**
     * Replaces the rows with list, enables every item and then notifies the ListView. The cache
     * path and the network path both call it, so the network result overwrites the cached rows.
     */
    private void updateCourseList(List<CategoryInfo> list) {
        CategoryAdapter adapter = getAdapter();
        if(null != adapter) {
            adapter.setData(list);
            adapter.setItemsEnabled(true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Created on first use, so updateCourseList and onViewCreated share one instance whichever of
     * them runs first.
     */
    private CategoryAdapter getAdapter(){
        if(null == adapter) {
            adapter = new CategoryAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Template passed to querySubjectDetail next to categoryId and ts; its positional placeholders
     * take one string and one integer value. It is protected and not final, so a subclass can
     * return another endpoint.
     */
    protected String getUrlTemplate() {
        return "/rest/universitysubject/query/unit/%1$s.json?ts=%2$d";
    }

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // A reply can arrive after the fragment is detached; returning here keeps the adapter and
        // activity untouched in that case.
        if (!isAdded()) {
            return;
        }

        switch (response.getHeader().getType()) {
            case 3073:
                CategoryResponse temp = (CategoryResponse) response.getData();
                // Only code 1 with a non-empty list changes the rows; an empty or failed reply
                // leaves whatever the cache put there.
                if ((null != temp) && (temp.getCode() == 1)) {
                    List<CategoryInfo> list = temp.getCategorys();
                    if(null != list && !list.isEmpty()) {
                        updateCourseList(list);
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = UserInfo.getInstance().getUserId();
        // The cache key joins the user id, the category id and the literal "12", and "12" is also
        // passed to the query below.
        String queryKey = CourseCollegeManager.joinKeys(userId, categoryId, "12");
        CategoryResponse temp = Utility.readCacheJson(getActivity(), userId, queryKey, CategoryResponse.class);
        // ts stays 0 when no cached response with code 1 exists or it carries no timestamp;
        // otherwise the cached timestamp goes into the query.
        long ts = 0;
        if ((null != temp) && (temp.getCode() == 1)) {
            if (temp.getTs() != null) {
                ts = temp.getTs();
            }
            updateCourseList(temp.getCategorys());
        }
        // The handler is set up before the request whose ResponseCallback points back at this
        // fragment.
        initHandler();

        // The manager is created once per fragment instance and reused if onActivityCreated runs
        // again.
        if (null == requestService) {
            requestService = new CourseCollegeManager(getActivity().getApplicationContext());
        }
        requestService.querySubjectDetail(userId, categoryId, getUrlTemplate(), "12", ts, new ResponseCallback(this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {

            // Opens the score screen for the same category with the same URL template that
            // getUrlTemplate returns by default.
            startActivity(CollegeCourseScore.newIntent(getActivity(), categoryId, getString(R.string.college_course_score_title),
                    "/rest/universitysubject/query/unit/%1$s.json?ts=%2$d"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        categoryId = b.getString("category_id");
        groupId = b.getString("group_id");
        title = b.getString("title");
        // A blank category id closes the whole host activity rather than just this fragment, so no
        // later lifecycle step needs to handle a missing id.
        if (StringUtils.isBlank(categoryId)) {
            getActivity().finish();
            return;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            // Header rows come before the adapter rows, so a negative adjusted position means a
            // header was tapped and it is ignored. getItemAtPosition still gets the raw position
            // because ListView accounts for headers there itself.
            int adjPosition = position - listView.getHeaderViewsCount();
            if (adjPosition < 0) {
                return;
            }
        }

        CategoryInfo s = (CategoryInfo) parent.getItemAtPosition(position);
        // A category without an id does nothing when tapped.
        if ((null != s) && (null != s.getId())) {
            startActivity(CollegeCourseList.newIntent(getActivity(), s.getName(), String.valueOf(s.getId())));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, StringUtils.nullToEmpty(title));
        ViewUtil.showRightTextButton(view, R.string.college_course_score_title, this);
        listView = (ListView) view.findViewById(R.id.list);
        ViewUtil.setEmptyViewWithText(listView, getActivity(), -1, null);
        listView.setOnItemClickListener(this);
        listView.setAdapter(getAdapter());
    }
}
