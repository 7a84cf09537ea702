/*
 * Shows categories (courses by default) for the user to pick from. In select mode 1 a single tap
 * picks one and finishes at once; in mode 2 several can be ticked and are confirmed with the title
 * button. onCreate reads the preselected IDs, the category name and the group number.
 * onViewCreated sets the title and mode, an optional default row and, for some group member types,
 * an "add" footer. onActivityCreated then builds the adapter, shows cached categories and queries
 * the server. Replies refresh or reload the list, and subclasses change the category type, layout
 * and texts through the protected getters.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.ui.adapter.holder.ViewHolder;
import cn.rallatra.android.framework.ui.view.layout.CheckableLayout;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CategoryRequests;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.EditCategory;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 选择分类
 */
@SuppressWarnings("unused")
public class SelectCourseFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OptionsDialog.OnItemSelectedListener {

    /**
     * Created in onViewCreated; its adapter is only set in onActivityCreated.
     */
    private ListView listView;

    protected CourseListAdapter adapter;

    /**
     * Category IDs as strings, shared by reference with the adapter so that bindView can tick the
     * matching rows.
     */
    protected ArrayList<String> selectedIds;
    /**
     * Used in multi-select mode: toggled along with selectedIds and serialized to JSON on confirm.
     */
    protected ArrayList<CategoryResponse.CategoryInfo> selectedCourses;
    /**
     * When no IDs were passed in, the first loaded category whose name matches this, ignoring
     * case, becomes the preselected one.
     */
    private String categoryName;
    private String groupNumber;

    /**
     * 1 (the default when the argument is missing) finishes on the first tap; 2 allows several
     * choices confirmed by the title button.
     */
    private int selectMode;

    private boolean selectDefault;
    private boolean homeworkMode;
    private boolean attendanceMode;

    /**
     * A row with ID -1, appended after the loaded categories when select_default or the homework
     * flag is set and the matching default string is not blank.
     */
    private CategoryResponse.CategoryInfo defaultCourse;

    private RequestHandle request;
    private CategoryRequests courseService;

    private OptionsDialog popupMenu;
    /**
     * The category last long-pressed, which the options dialog's edit and delete actions act on.
     */
    private CategoryResponse.CategoryInfo selectedCourse;

    /**
     * Set in onViewCreated before onActivityCreated hands it to the adapter; it decides whether
     * the last row drops its divider.
     */
    private boolean showFooter;
    public SelectCourseFragment() {
    }

    /**
     * With a blank group number only the user's categories of getSelectType() are queried;
     * otherwise the group is added to the query. The handle is kept so that onDestroyView can
     * cancel it.
     */
    private void loadCourses(String userId, long ts, String groupNumber) {
        initHandler();
        if (StringUtils.isBlank(groupNumber)) {
            request = getCourseService().queryCategories(userId, ts, getSelectType(), new ResponseCallback(this));
        } else {
            request = getCourseService().queryCategoriesByGroup(userId, ts, getSelectType(), groupNumber, new ResponseCallback(this));
        }
    }

    /**
     * 生产实例
     *
     * @param bundle 参数
     * @return 实例对象
     */
    public static SelectCourseFragment newInstance(Bundle bundle) {
        SelectCourseFragment fragment = new SelectCourseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Created on first use with the application context, so a single CategoryRequests instance
     * serves every query from this fragment.
     */
    private CategoryRequests getCourseService() {
        if (courseService == null) {
            courseService = new CategoryRequests(getActivity().getApplicationContext());
        }
        return courseService;
    }

    /**
     * This and the following protected getters are the hooks a subclass overrides to reuse this
     * screen for another category type.
     */
    protected int getTitleResId() {
        return R.string.select_course_title;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public final void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
        if (dialog == popupMenu) {
            int code = item.getCode();
            switch (code) {
                case 0://编辑
                    if (selectedCourse != null) {
                        // The category ID travels as a string; the reply comes back through
                        // onActivityResult with request code 1, which reloads the list.
                        Intent intent = EditCategory.newIntent(getActivity(), groupNumber, String.valueOf(selectedCourse.getId()), getSelectType());
                        EditSingleText.putTextExtras(intent, getCourseTitle(),
                                selectedCourse.getName(), getHintText(),
                                getEmptyToastResId(), getEmptyToastText(), 1, true, SubmitFieldFragment.pageSize);
                        startActivityForResult(intent, 1);
                    }
                    break;
                case 1://删除
                    initHandler();
                    // A fresh CategoryInfo carries only the ID and status "d" and is sent through
                    // addCategory.
                    CategoryResponse.CategoryInfo info = new CategoryResponse.CategoryInfo();
                    info.setId(selectedCourse.getId());
                    info.setStatus("d");
                    getCourseService().addCategory(UserInfo.getInstance().getUserId(), getSelectType(), groupNumber, info, new ResponseCallback(this));
                    break;
            }
        }
    }

    /**
     * Runs twice, first with cached courses (possibly null) from onActivityCreated and then with
     * each non-empty server list, so it needs the adapter that onActivityCreated creates first. In
     * multi mode with IDs passed in, selectedCourses is rebuilt in the order of selectedIds. For
     * example, IDs ["12","7"] against courses 7, 12 and 30 give [course 12, course 7], and an ID
     * with no match is skipped.
     */
    private void onCoursesLoaded(ArrayList<CategoryResponse.CategoryInfo> courses) {
        onCoursesChanged(courses);
        // 如果是多选，设置选择的项目
        if (selectMode == 2 && selectedIds != null && !selectedIds.isEmpty() && courses != null && !courses.isEmpty()) {
            selectedCourses = new ArrayList<>();
            for (String cId : selectedIds) {
                for (CategoryResponse.CategoryInfo course : courses) {
                    if (StringUtils.equalsNullSafe(cId, String.valueOf(course.getId()))) {
                        selectedCourses.add(course);
                        break;
                    }
                }
            }
        } else if (!StringUtils.isBlank(categoryName) && (selectedIds == null || selectedIds.isEmpty())) {
            selectedIds = new ArrayList<>();
            if (courses != null && !courses.isEmpty()) {
                for (CategoryResponse.CategoryInfo course : courses) {
                    if (StringUtils.equalsIgnoreCaseNullSafe(course.getName(), categoryName) && course.getId() != null) {
                        selectedIds.add(String.valueOf(course.getId()));
                        break;
                    }
                }
            }
            adapter.setSelectedIds(selectedIds);
        }
        // The default row is added to the list that was passed in, or to a new list when that list
        // is null or empty, so it always comes last.
        if (defaultCourse != null) {
            if (courses == null || courses.isEmpty()) {
                courses = new ArrayList<>();
            }
            courses.add(defaultCourse);
        }
        adapter.setItems(courses);
        adapter.notifyDataSetChanged();
    }

    /**
     * Empty hook that is called first with each list passed to onCoursesLoaded, before the default
     * row is added.
     */
    protected void onCoursesChanged(ArrayList<CategoryResponse.CategoryInfo> courses) {
    }

    protected String getSelectType(){
        return "1";
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }
        int requestCode = response.getHeader().getType();
        switch (requestCode) {
            // On a successful reply with categories the list is replaced; an empty list or a code
            // other than 1 keeps what is shown.
            case 1280: {
                CategoryResponse resp = (CategoryResponse) response.getData();
                if (resp != null) {
                    int code = resp.getCode();
                    if (code == 1) {
                        ArrayList<CategoryResponse.CategoryInfo> courses = resp.getCategorys();
                        if (courses != null && !courses.isEmpty()) {
                            onCoursesLoaded(resp.getCategorys());
                        }
                    }
                }
                break;
            }
            // Success reloads every category with ts 0; any other result shows the error message
            // from the response.
            case 1284: {
                CategoryResponse resp = (CategoryResponse) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    loadCourses(UserInfo.getInstance().getUserId(), 0, groupNumber);
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }
        }
    }

    protected int getAddTitleResId() {
        return R.string.add_category_course_title;
    }

    protected int getLayoutResId() {
        return R.layout.pref_list_view;
    }

    protected String getHintText() {
        return getString(R.string.edit_category_course_hint);
    }

    protected int getEmptyToastResId() {
        return R.string.edit_category_course_empty_toast;
    }

    protected String getEmptyToastText() {
        return getString(R.string.edit_category_course_empty_toast);
    }

    protected String getCourseTitle(){
        return getString(R.string.edit_category_course_title);
    }

    protected String getSystemTipText(){
        return getString(R.string.edit_system_category_course_tip);
    }

    protected String getEditTitle() {
        return getString(R.string.edit_category_course_title);
    }

    protected String getDeleteText() {
        return getString(R.string.edit_category_course_del);
    }

    /**
     * The adapter must exist before onCoursesLoaded runs here, and it is built with the
     * selectedIds read in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        adapter = new CourseListAdapter(activity, selectedIds);
        adapter.setShowFooter(showFooter);
        listView.setAdapter(adapter);
        ViewUtil.setEmptyViewWithText(listView, activity, -1, null);
        // Stays 0 unless the cache holds a non-empty list with a ts; the cached ts is then sent
        // with the query.
        long ts = 0;
        String userId = UserInfo.getInstance().getUserId();
        // The cache key includes the group number only when one was given, matching the choice in
        // loadCourses.
        String key = StringUtils.isBlank(groupNumber) ?
                CategoryRequests.buildCategoryKey(userId, getSelectType()) :
                CategoryRequests.buildCategoryKeyWithGroup(userId, getSelectType(), groupNumber);
        CategoryResponse response = Utility.readCacheJson(getActivity(), userId, key, CategoryResponse.class);
        ArrayList<CategoryResponse.CategoryInfo> courses = null;
        if (response != null) {
            courses = response.getCategorys();
            if (courses != null && !courses.isEmpty() && response.getTs() != null) {
                ts = response.getTs();
            }
        }
        onCoursesLoaded(courses);
        loadCourses(userId, ts, groupNumber);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with data and request code 1 (from the add or edit screens) reloads.
        // An OK result with data and another code is neither handled nor passed to super.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1:
                    loadCourses(UserInfo.getInstance().getUserId(), 0, groupNumber);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // The "text" extra is always set: an empty string when nothing is ticked, otherwise a
            // JSON array of the chosen categories.
            String result = "";
            Intent data = new Intent();
            if (selectedCourses != null && !selectedCourses.isEmpty()) {
                result = GsonProvider.getGson().toJson(selectedCourses);
            }
            data.putExtra("text", result);
            finishWithResult(data);
        } else if (id == R.id.group) {
            Intent intent = EditCategory.newIntent(getActivity(), groupNumber, null, getSelectType());
            EditSingleText.putTextExtras(intent, getString(getAddTitleResId()),
                    null, getHintText(),
                    getEmptyToastResId(), getEmptyToastText(), 1, true, SubmitFieldFragment.pageSize);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        String title = null;
        // A title argument that is missing or blank falls back to getTitleResId().
        if (bundle.containsKey("title")) {
            title = bundle.getString("title");
        }
        ViewUtil.setTitle(this, StringUtils.isBlank(title) ? getString(getTitleResId()) : title);
        ViewUtil.showLeftBackButton(view, this);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        selectMode = bundle.getInt("select_mode", 1);
        selectDefault = bundle.getBoolean("select_default");
        homeworkMode = bundle.getBoolean("pHomewrok", false);
        attendanceMode = bundle.getBoolean("pAttendance", false);
        // If both select_default and the homework flag are set, the homework default name replaces
        // the first because it is assigned later.
        if (selectDefault && !StringUtils.isBlank(getString(R.string.default_course))) {
            defaultCourse = new CategoryResponse.CategoryInfo();
            defaultCourse.setId((long) -1);
            defaultCourse.setName(getString(R.string.default_course));
        }
        if (homeworkMode && !StringUtils.isBlank(getString(R.string.homework_default_course))) {
            defaultCourse = new CategoryResponse.CategoryInfo();
            defaultCourse.setId((long) -1);
            defaultCourse.setName(getString(R.string.homework_default_course));
        }
        // Only mode 2 gets a confirm button; any other mode uses single choice and finishes on the
        // first tap.
        if (2 == selectMode) {
            ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
        } else {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        }
        if(!attendanceMode){
            if(!StringUtils.isBlank(groupNumber)) {
                Activity activity = getActivity();
                DataHelper.GroupStudent gs = DataHelper.GroupStudent.queryLatest(activity, groupNumber, UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
                // The footer and long-press editing are offered only when the group is known,
                // attendance mode is off, and the current user's latest GroupStudent record has
                // type "1" or "2".
                if (gs != null && ("1".equals(gs.getType()) || "2".equals(gs.getType()))) {
                    showFooter = true;
                    View content = LayoutInflater.from(activity).inflate(R.layout.select_list_item, listView, false);

                    content.findViewById(R.id.group).setOnClickListener(this);
                    content.findViewById(R.id.checkbox).setVisibility(View.INVISIBLE);
                    TextView textView = (TextView) content.findViewById(R.id.text);
                    textView.setText(getAddTitleResId());
                    ViewUtil.setBackgroundWithPadding(content, R.drawable.bg_pref_item_divider_none);

                    // The footer is not selectable, so taps reach its own click listener instead
                    // of onItemClick.
                    listView.addFooterView(content, null, false);
                    listView.setOnItemLongClickListener(this);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Preselected IDs may be null, in which case onItemClick creates the list on first use.
        selectedIds = bundle.getStringArrayList("selected_ids_in");
        categoryName = bundle.getString("category_name");
        groupNumber = bundle.getString("group_number");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int pos = position - ((ListView) parent).getHeaderViewsCount();
            if (pos < 0) {
                return;
            }
        }

        // A null item is ignored.
        Object obj = parent.getItemAtPosition(position);
        if (obj == null) {
            return;
        }
        CategoryResponse.CategoryInfo course = (CategoryResponse.CategoryInfo) obj;
        // Single mode returns the name, and also the ID when it is non-null, then finishes right
        // away.
        if(1 == selectMode){
            Intent data = new Intent();
            Long cId = course.getId();
            String cName = course.getName();
            if (cId != null) {
                data.putExtra("category_id", String.valueOf(cId));
            }
            data.putExtra("category_name", cName);

            finishWithResult(data);
        }else{
            if (selectedIds == null) {
                selectedIds = new ArrayList<String>();
            }
            if (selectedCourses == null) {
                selectedCourses = new ArrayList<CategoryResponse.CategoryInfo>();
            }
            // Categories without an ID cannot be toggled. A known ID is removed on a second tap,
            // and selectedCourses changes along with it.
            if (course.getId() != null) {
                String cId = String.valueOf(course.getId());
                if (!selectedIds.contains(cId)) {
                    selectedIds.add(cId);
                    selectedCourses.add(course);
                } else {
                    selectedIds.remove(cId);
                    selectedCourses.remove(course);
                }
                adapter.setSelectedIds(selectedIds);
                adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Every path returns true, so a long press is always consumed and is never also treated as
        // a click.
        if (parent instanceof ListView) {
            int pos = position - ((ListView) parent).getHeaderViewsCount();
            if (pos < 0) {
                return true;
            }
        }

        Object obj = parent.getItemAtPosition(position);
        selectedCourse = (CategoryResponse.CategoryInfo) obj;
        if (selectedCourse == null) {
            return true;
        }
        String gid = selectedCourse.getGroupId();
        // Only categories owned by this group can be edited. A blank or "0" group ID, or one that
        // differs from groupNumber, shows the system-category tip instead.
        if (StringUtils.isBlank(gid) || "0".equals(gid) || !StringUtils.equalsNullSafe(gid, groupNumber)) {
            showShortToast(getSystemTipText());
            return true;
        }
        // The dialog is created once and then reused, with its items cleared and added again; a
        // long press while it is showing does nothing.
        if (popupMenu == null || !popupMenu.isShowing()) {
            if (popupMenu == null) {
                popupMenu = new OptionsDialog(getActivity());
                popupMenu.setListener(this);
            } else {
                popupMenu.recycleItems();
            }
            popupMenu.addItem(0, getEditTitle());
            popupMenu.addItem(1, getDeleteText());
            popupMenu.show();
        }
        return true;
    }

    /**
     * 班级分类和系统分类适配器
     */
    public static final class CourseListAdapter extends BaseListAdapter {

        /**
         * Shared with the fragment through the constructor and setSelectedIds; null means no row
         * is checked.
         */
        private ArrayList<String> selectedIds;
        private boolean showFooter;
        /**
         * 构造班级分类和系统分类适配器
         *
         * @param context      上下文
         * @param selectedIds 选择的标签
         */
        public CourseListAdapter(Context context, ArrayList<String> selectedIds) {
            super(context);
            this.selectedIds = selectedIds;
        }

        @Override
        public final View createItemView(ViewHolder vh, ViewGroup parent) {
            CourseViewHolder holder = (CourseViewHolder) vh;
            View view = getInflater().inflate(R.layout.select_list_item, parent, false);

            holder.container = view.findViewById(R.id.group);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.label = (TextView) view.findViewById(R.id.text);

            ((CheckableLayout) holder.container).setCheckBox(holder.checkBox);

            return view;
        }

        @Override
        public final ViewHolder createHolder() {
            return new CourseViewHolder();
        }

        @Override
        public final void bindView(ViewHolder vh, Object item, int position) {
            CourseViewHolder holder = (CourseViewHolder) vh;
            CategoryResponse.CategoryInfo info = (CategoryResponse.CategoryInfo) item;
            // For any status other than "2" the label is just the name, with null shown as empty.
            if (!"2".equals(info.getStatus())) {
                holder.label.setText(StringUtils.nullToEmpty(info.getName()));
            } else {// 课程分类是"体温"时特殊处理
                String temperaturedescription = info.getExtension();
                if (StringUtils.isBlank(temperaturedescription)) {
                    temperaturedescription = context.getString(R.string.default_temperature);
                    // The default text is written back into the item, so later reads of the
                    // extension see it.
                    info.setExtension(temperaturedescription);
                }
                holder.label.setText(context.getString(R.string.temperature_name_fmt, info.getName(), temperaturedescription));
            }
            Long id = info.getId();
            // IDs are compared as strings, so the Long ID 12 matches the stored "12".
            boolean checked = id != null && selectedIds != null && selectedIds.contains(String.valueOf(id));
            holder.checkBox.setChecked(checked);
            // Without a footer, the last item drops its divider. For example, with 5 items the row
            // at position 4 gets the no-divider background; with a footer every row keeps its
            // divider.
            ViewUtil.setBackgroundWithPadding(holder.container, (!showFooter && getCount() == position + 1) ? R.drawable.bg_pref_item_divider_none : R.drawable.bg_check_list_item_divider);
        }

        public final void setSelectedIds(ArrayList<String> selectedIds) {
            this.selectedIds = selectedIds;
        }

        public final void setShowFooter(boolean value) {
            this.showFooter = value;
        }

        public static final class CourseViewHolder implements ViewHolder {
            public View container;
            public CheckBox checkBox;
            public TextView label;
        }
    }
}
