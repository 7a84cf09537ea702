/*
 * Lists the child categories of one course category and lets the user drill down into them.
 * onActivityCreated first shows any cached CategoryResponse for the user, then queries the server
 * with the cache's ts, asking for top-level or child categories depending on whether category_id
 * is blank. Replies of type 1280 or 1281 refill the list. A tap opens the next level, either
 * AddCourse or, at the last type, CourseCatalog, with request code 24576. An OK result with data
 * from that screen is handed to finishWithResult. onDestroyView cancels the pending request.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CategoryRequests;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.AddCourse;
import cn.soldalix.groups.ui.CourseCatalog;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.List;

public final class CourseCategoryFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * These three fields come from the arguments in onCreate; type drives both the cache key and
     * the next level opened on a tap.
     */
    private String type;
    private String categoryId;
    private String title;
    /**
     * Handle of the outstanding category query, kept so onDestroyView can cancel it.
     */
    private RequestHandle requestHandle;
    private ListView listView;
    private CourseItemAdapter adapter;
    private CategoryRequests dataService;

    private CategoryRequests getDataService() {
        if (dataService == null) {
            dataService = new CategoryRequests(getActivity().getApplicationContext());
        }
        return dataService;
    }

    public static CourseCategoryFragment newInstance(Bundle arguments) {
        CourseCategoryFragment f = new CourseCategoryFragment();
        f.setArguments(arguments);
        return f;
    }

    /**
     * Replaces the adapter contents and redraws; both the cached list and the later server list
     * come through here.
     */
    private void showCourses(List<CategoryResponse.CategoryInfo> data) {
        getAdapter().setData(data);
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Created lazily, so onViewCreated and showCourses share one adapter whichever reaches it
     * first.
     */
    private CourseItemAdapter getAdapter() {
        if (adapter == null) {
            adapter = new CourseItemAdapter(getActivity());
        }
        return adapter;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }
        // Both reply types carry a CategoryResponse; a successful reply with a null or empty list
        // leaves whatever the cache showed.
        switch (response.getHeader().getType()) {
            case 1280:
            case 1281: {
                CategoryResponse r = (CategoryResponse) response.getData();
                if (r != null && r.getCode() == 1) {
                    List<CategoryResponse.CategoryInfo> categories = r.getCategorys();
                    if (categories != null && !categories.isEmpty()) {
                        showCourses(categories);
                    }
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = UserInfo.getInstance().getUserId();
        String groupId = categoryId;
        String type = this.type;
        // A blank category_id means top level, keyed by user and type only; otherwise the group id
        // joins the key.
        String key = StringUtils.isBlank(groupId) ?
                CategoryRequests.buildCategoryKey(userId, type) :
                CategoryRequests.buildCategoryKeyWithGroup(userId, type, groupId);
        CategoryResponse r = Utility.readCacheJson(getActivity().getApplicationContext(), userId, key, CategoryResponse.class);
        // ts stays 0 when there is no cached response or it has no ts, so the query then carries
        // 0.
        long ts = 0;
        if (r != null) {
            if (r.getTs() != null) {
                ts = r.getTs();
            }
            List<CategoryResponse.CategoryInfo> categories = r.getCategorys();
            if (categories != null && !categories.isEmpty()) {
                showCourses(categories);
            }
        }
        // The cached list is already shown before the query is sent, so the screen has content
        // while waiting.
        initHandler();
        if (StringUtils.isBlank(groupId)) {
            requestHandle = getDataService().queryCategories(userId, ts, type,
                    new ResponseCallback(this));
        } else {
            requestHandle = getDataService().queryChildCategories(userId, ts, type, groupId,
                    new ResponseCallback(this));
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // A non-OK result or missing data goes to the base class; an OK result under any other
        // request code is ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 24576: {
                    // 24576 is the code used when opening the next-level screens, so their OK
                    // result and its data go to finishWithResult unchanged.
                    finishWithResult(data);
                    break;
                }
                default:
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn: {
                getActivity().onBackPressed();
                break;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // getArguments() must be non-null, since these getString calls are not guarded.
        type = data.getString("type");
        categoryId = data.getString("category_id");
        title = data.getString("title");
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The field is cleared before cancel, so nothing reached from cancel sees the handle still
        // set.
        if (requestHandle != null) {
            RequestHandle rt = requestHandle;
            requestHandle = null;
            rt.cancel();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position1 only filters out header rows. getItemAtPosition still takes the raw position,
        // which ListView maps past its own headers.
        int position1 = position;
        if ((parent instanceof ListView)) {
            ListView lv = (ListView) parent;
            position1 -= lv.getHeaderViewsCount();
            if (position1 < 0) {
                return;
            }
        }
        CategoryResponse.CategoryInfo item = (CategoryResponse.CategoryInfo) parent.getItemAtPosition(position);
        // Items with no id are skipped; items with no name still open, with an empty title.
        if (item == null || item.getId() == null) {
            return;
        }
        // next level type derived from the current one
        String type = "7";
        // Mapping: 5 goes to 7, 7 to 8, 8 to 9, and any other or null type to 7. A tap on a type-8
        // screen gives 9 and opens CourseCatalog; a type-5 screen gives 7 and opens AddCourse.
        String t = this.type;
        if ("5".equals(t)) {
            type = "7";
        } else if ("7".equals(t)) {
            type = "8";
        } else if ("8".equals(t)) {
            type = "9";
        }
        Intent data;
        if (!"9".equals(type)) {
            data = AddCourse.newIntent(getActivity(), type);
            AddCourse.putTitle(StringUtils.nullToEmpty(item.getName()), data);
            AddCourse.putCategoryId(String.valueOf(item.getId()), data);
        } else {
            // The catalog title is formatted by join_course_title_fmt from this screen's title and
            // the tapped item's name.
            data = CourseCatalog.newIntent(getActivity(), String.valueOf(item.getId()), getString(R.string.join_course_title_fmt,
                    title, StringUtils.nullToEmpty(item.getName())));
        }
        if (data != null) {
            // The opened screen's result comes back to onActivityResult under 24576.
            startActivityForResult(data, 24576);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, StringUtils.nullToEmpty(title));
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        ViewUtil.setEmptyViewWithText(listView, getActivity(), -1, null);
        // The adapter is attached here, before onActivityCreated fills it from the cache.
        listView.setAdapter(getAdapter());
    }

    /**
     * Adapter for CategoryInfo rows. Each row inflates pref_item_a and shows only the category
     * name, with a null name shown as empty.
     */
    public final class CourseItemAdapter extends BaseListAdapter {

        public CourseItemAdapter(Context context) {
            super(context);
        }

        @Override
        public final cn.rallatra.android.framework.ui.adapter.holder.ViewHolder createHolder() {
            return new ViewHolder();
        }

        @Override
        public final View createItemView(cn.rallatra.android.framework.ui.adapter.holder.ViewHolder holder, ViewGroup parent) {
            // Holder views are looked up once when the row is created, so bindView only sets text.
            ViewHolder vh = (ViewHolder) holder;
            View view = getInflater().inflate(R.layout.pref_item_a, parent, false);
            vh.keyView = (TextView) view.findViewById(R.id.key);
            vh.arrowView = (ImageView) view.findViewById(R.id.arrow);
            return view;
        }

        @Override
        public final void bindView(cn.rallatra.android.framework.ui.adapter.holder.ViewHolder holder, Object item, int position) {
            ViewHolder vh = (ViewHolder) holder;
            CategoryResponse.CategoryInfo info = (CategoryResponse.CategoryInfo) item;
            vh.keyView.setText(StringUtils.nullToEmpty(info.getName()));
        }

        public final class ViewHolder implements cn.rallatra.android.framework.ui.adapter.holder.ViewHolder {
            private TextView keyView;
            private ImageView arrowView;

            public ViewHolder() {
            }
        }

    }

}
