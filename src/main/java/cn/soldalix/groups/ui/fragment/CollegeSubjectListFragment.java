/*
 * Shows the subjects of one college in a list. loadCourses first shows any cached
 * SubjectPageResponse stored under the user, the subject id and "college_course", then queries the
 * network with the cached ts. onMessageReceived takes the type 3072 reply and replaces the rows
 * when the reply has any. A tap on a row opens CourseCollegeCatalog for that subject.
 * onViewCreated must run before loadCourses, because showCourses needs the adapter it creates.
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

import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.ui.adapter.holder.ViewHolder;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CourseCollegeManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.SubjectInfo;
import cn.soldalix.groups.logic.transport.data.SubjectManager;
import cn.soldalix.groups.logic.transport.data.SubjectPageResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.CourseCollegeCatalog;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.List;

/**
 * 课件填充
 */
public final class CollegeSubjectListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView listView; // 列表
    /**
     * Holds the subjectId passed to loadCourses. It is used both for the cache key and for the
     * query.
     */
    private String categoryId; // 大学分类
    /**
     * Remembered so that a second loadCourses call with the same college returns early. It is set
     * before the query is sent, so a new subjectId for the same college is ignored too.
     */
    private String collegeId;  // 大学id
    /**
     * Null until onViewCreated, so showCourses must not run before then.
     */
    private CollegeCourseAdapter adapter;
    /**
     * Created on the first loadCourses that gets past the checks, then reused for later queries.
     */
    private CourseCollegeManager collegeManager;

    /**
     * 显示课程数据
     * @param subjectInfos
     */
    private void showCourses(List<SubjectInfo> subjectInfos) {
        // The list reaches the adapter first, and the notify call then makes the ListView rebind
        // its rows from it.
        adapter.setData(subjectInfos);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Not attached to container here. onViewCreated finds R.id.list inside this layout.
        return inflater.inflate(R.layout.list_view, container, false);
    }

    /**
     * 加载数据
     * @param collegeId 大学id
     * @param subjectId 课程id
     */
    public void loadCourses(String collegeId, String subjectId) {
        // A blank id leaves the stored ids and the shown rows unchanged.
        if (StringUtils.isBlank(collegeId)) {
            return;
        }
        if (StringUtils.equalsNullSafe(collegeId, this.collegeId)) {
            return;
        }
        this.collegeId = collegeId;
        this.categoryId = subjectId;
        // 读取缓存数据
        SubjectPageResponse response;
        // Stays 0 when there is no cache or the cache has no ts. A cached ts is passed to the
        // query.
        long ts = 0;
        // 读取本地缓存课程
        String json = CourseCollegeManager.joinKeys(UserInfo.getInstance().getUserId(), subjectId, "college_course");
        // The cache is read under the current user id. As on the network path, only code 1 counts
        // as usable.
        response = Utility.readCacheJson(getActivity(), UserInfo.getInstance().getUserId(), json, SubjectPageResponse.class);
        if (response != null && response.getCode() == 1) {
            if (response.getTs() != null) {
                ts = response.getTs();
            }
            List<SubjectInfo> subjects = response.getSubjects();
            // Cached courses are shown at once, before the query returns.
            showCourses(subjects);
        }
        // The reply comes back through ResponseCallback(this) to onMessageReceived.
        initHandler();
        if (collegeManager == null) {
            collegeManager = new CourseCollegeManager(getActivity().getApplicationContext());
        }
        // The query uses categoryId, which holds the subjectId, and not collegeId. ts is 0 when no
        // cached ts was found.
        collegeManager.queryUniversitySubjectById(UserInfo.getInstance().getUserId(), this.categoryId, "college_course",
                ts, new ResponseCallback(this));
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // A reply can arrive after the fragment is detached. In that case it is dropped.
        if(isAdded()) {
            final ResponseHeader header = response.getHeader();
            switch (header.getType()) {
                // Any other header type falls through and is ignored.
                case 3072: { // 课程列表
                    // The cast relies on type 3072 carrying a SubjectPageResponse. A code other
                    // than 1 is dropped without an error message.
                    SubjectPageResponse pageResponse = (SubjectPageResponse)response.getData();
                    if(pageResponse!= null && pageResponse.getCode()== 1) {
                        List<SubjectInfo> subjects = pageResponse.getSubjects();
                        // An empty or missing list leaves the currently shown courses in place.
                        if(subjects!= null && !subjects.isEmpty()) {
                            showCourses(subjects);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            // Taps on header rows are ignored. Positions count headers, so the item index is
            // position minus header count.
            if (position - listView.getHeaderViewsCount() < 0) {
                return;
            }
        }
        // The raw position goes to getItemAtPosition, because the ListView maps positions that
        // include headers.
        SubjectInfo subjectInfo = (SubjectInfo) parent.getItemAtPosition(position);
        // Rows with no id cannot be opened, because the catalog needs the id.
        if (subjectInfo == null || subjectInfo.getId() == null) {
            return;
        }
        // The numeric id is passed on as a String.
        startActivity(CourseCollegeCatalog.newIntent(getActivity(),
                String.valueOf(subjectInfo.getId()), subjectInfo.getName()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // This attaches the view the list shows when it has no rows, such as before any data
        // arrives.
        ViewUtil.setEmptyViewWithText(listView, getActivity(), -1, null);

        // The adapter is created here, before any loadCourses call can fill it.
        adapter = new CollegeCourseAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    /**
     * 课程数据
     */
    public final class CollegeCourseAdapter extends BaseListAdapter {
        private LayoutInflater inflater;

        /**
         * The inflater is kept from the same context so item layouts can be inflated in
         * createItemView.
         */
        public CollegeCourseAdapter(Context context) {
            super(context);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View createItemView(ViewHolder holder, ViewGroup parent) {
            // The holder is the one from createHolder, so the cast to CourseViewHolder holds. The
            // fields filled here are read later in bindView.
            CourseViewHolder h = (CourseViewHolder) holder;
            final View view = inflater.inflate(R.layout.college_course_item, parent, false);
            h.icon = (ImageView)view.findViewById(R.id.icon_wrapper);
            h.courseName = (TextView) view.findViewById(R.id.course_name);
            h.courseManager = (TextView) view.findViewById(R.id.course_manager);
            return view;
        }

        @Override
        public ViewHolder createHolder() {
            return new CourseViewHolder();
        }

        @Override
        public void bindView(ViewHolder holder, Object data, int position) {
            CourseViewHolder h = (CourseViewHolder) holder;
            SubjectInfo item = (SubjectInfo) data;
            // The logo goes to ImageDisplay as is, even when it is null.
            String imageUrl = item.getLogo(); //cover
            h.courseName.setText(StringUtils.nullToEmpty(item.getName()));
            ImageDisplay.showCourseCover(h.icon, imageUrl);
            List<SubjectManager> list = item.getManagers();
            // Names are joined with a full-width comma and the trailing one is dropped. For
            // example "A，B，" becomes "A，B". With no managers the line is hidden.
            if (list != null && !list.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (SubjectManager manager : list) {
                    sb.append(manager.getUserName());
                    sb.append("，");
                }
                // Each manager adds a comma, so this is true whenever the loop ran at least once.
                if (sb.length() > 0) {
                    sb = sb.deleteCharAt(sb.length() - 1);
                }
                h.courseManager.setVisibility(View.VISIBLE);
                h.courseManager.setText(sb.toString());
            } else {
                h.courseManager.setVisibility(View.GONE);
            }
        }

        /**
         * The fields are private but still reachable from the adapter, because the holder is an
         * inner class.
         */
        public final class CourseViewHolder implements ViewHolder {
            private ImageView icon;
            private TextView courseName; // 课程名称
            private TextView courseManager; // 课程主持人
        }
    }
}
