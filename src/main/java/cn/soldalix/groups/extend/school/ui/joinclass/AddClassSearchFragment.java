/*
 * Searches schools by name, optionally narrowed to an area picked in another screen, and shows the
 * pages of results in a swipe list. Tapping a school or the create button opens another screen,
 * and an OK result from it is handed straight up through finishWithResult. Typing goes through
 * SearchTextWatcher into search or clearSearch; picking an area and loading more go to
 * requestClasses; replies of type 2050 come back in onMessageReceived. These paths share
 * nextOffset, hasMore, firstPage and schoolId: a new query resets the offset and sets firstPage so
 * its reply replaces the list, while a later page is appended.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.adapter.holder.ViewHolder;
import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.extend.school.model.RegionList;
import cn.soldalix.groups.extend.school.model.SchoolList;
import cn.soldalix.groups.extend.school.model.SchoolList.School;
import cn.soldalix.groups.extend.school.ui.AddClassInSchool;
import cn.soldalix.groups.extend.school.ui.AddSchool;
import cn.soldalix.groups.extend.school.ui.SelectArea;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView.LoadListener;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public final class AddClassSearchFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, LoadListener {

    public static AddClassSearchFragment newInstance() {
        AddClassSearchFragment fragment = new AddClassSearchFragment();
        return fragment;
    }

    private MGSwipeRefreshListView listView;

    /**
     * Paging cursor sent with each request. It is 0 to start from the first page, and after each
     * successful reply it takes the reply's ts when one is present.
     */
    private long nextOffset = 0;

    /**
     * Whether the list offers load-more; updateLoadState copies it into listView.
     */
    private boolean hasMore = false;

    /**
     * Set by every new query so the next reply replaces the list instead of being appended;
     * cleared once a successful reply has been put into the adapter.
     */
    private boolean firstPage = false;

    /**
     * Starts a new query from offset 0. Load-more is enabled up front when an area is chosen or
     * the box holds non-blank text, and the reply then sets hasMore from its ts. The check trims
     * the text, but the name is sent untrimmed.
     */
    protected final void search(String name) {
        hasMore = schoolId != null || !StringUtils.isBlank(searchEdit.getText().toString().trim());
        nextOffset = 0;
        firstPage = true;
        requestClasses(schoolId, name, nextOffset);
    }

    /**
     * Only turns off paging, and the last results stay in the adapter; the caller refreshes the
     * footer through updateLoadState.
     */
    protected final void clearSearch() {
        hasMore = false;
    }

    /**
     * Pull-to-refresh does nothing; queries restart only from typing or from picking a new area.
     */
    @Override
    public final void onRefresh(MGSwipeRefreshListView mgSwipeRefreshListView) {
    }

    /**
     * Fetches the next page from nextOffset with the current area and the untrimmed box text.
     * firstPage stays false, so the reply is appended.
     */
    @Override
    public void onLoadMore(MGSwipeRefreshListView mgSwipeRefreshListView) {
        hasMore = true;
        listView.loadMore();
        requestClasses(schoolId, searchEdit.getText().toString(), nextOffset);
    }

    /**
     * Stops the refresh spinner and shows or hides load-more from hasMore; called after each
     * handled reply and after each keystroke.
     */
    protected final void updateLoadState() {
        listView.setRefreshing(false);
        listView.setLoadMoreEnabled(hasMore);
    }

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // Replies for a fragment that is no longer added are dropped before any view is touched.
        if (!isAdded()) {
            return;
        }
        switch (response.getHeader().getType()) {
            case 2050: {
                if (isAdded() && listView != null) {
                    listView.showLoadMore();
                }
                SchoolList resp = (SchoolList) response.getData();
                // Only code 1 is handled; on any other code the rows, offset and load state are
                // left as they were.
                if (resp != null && resp.getCode() == 1) {
                    ArrayList<School> items = resp.getSchools();

                    // True for a later page, because search and a new area both set firstPage. A
                    // later page is appended; a first page replaces the list.
                    boolean isRefresh = !firstPage;
                    // A null ts keeps the current offset. For example, ts 40 makes nextOffset 40
                    // and hasMore true, and ts 0 makes hasMore false. A first page with no ts also
                    // ends with hasMore false, because the query reset nextOffset to 0.
                    if (resp.getTs() != null) {
                        nextOffset = resp.getTs();
                    }
                    hasMore = !(nextOffset == 0);
                    if (schools == null) {
                        schools = new ArrayList<School>();
                    }
                    if (isRefresh) {
                        // An empty later page leaves the rows alone, updates only the divider and
                        // footer, and breaks out of the switch.
                        if (items == null || items.isEmpty()) {
                            mListAdapter.setShowLastDivider(hasMore);
                            mListAdapter.notifyDataSetChanged();
                            updateLoadState();
                            break;
                        }
                        schools.addAll(items);
                    } else {
                        // The held list is emptied and then replaced by the reply's list, which
                        // may be null; the null check below covers that.
                        schools.clear();
                        schools = items;
                    }
                    mListAdapter.setShowLastDivider(hasMore);
                    mListAdapter.setItems(schools);
                    mListAdapter.notifyDataSetChanged();
                    firstPage = false;
                    // The search line drops its bottom divider when no rows sit under it.
                    if (schools == null || schools.isEmpty()) {
                        ViewUtil.setBackgroundWithPadding(mInputView, R.drawable.bg_input_line_divider_none);
                    } else {
                        ViewUtil.setBackgroundWithPadding(mInputView, R.drawable.bg_input_line_divider);
                    }
                    updateLoadState();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * areaId is null for a name-only search. The transport is built once, on the application
     * context, and reused. The callback is built on this fragment, whose onMessageReceived handles
     * the 2050 replies.
     */
    private void requestClasses(Long areaId, String name, long offset) {
        if (mmTask == null) {
            mmTask = new SchoolGroupTransport(getActivity().getApplicationContext());
        }
        mmTask.searchKeywords(name, areaId, offset, new ResponseCallback(this));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Load-more is switched on here, but updateLoadState below sets it from hasMore, which
        // starts false, so the footer starts hidden.
        listView.setLoadMoreEnabled(true);
        listView.setLoadListener(this);
        listView.setOnItemClickListener(this);
        updateLoadState();
        listView.setPreloadCount(4);
        initHandler();
        mListAdapter = new SchoolClassAdapter(getActivity());
        listView.setAdapter(mListAdapter);
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.add_class, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results carrying data are handled here; anything else goes to the base class.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // Area picker result: the area is parsed from the text extra and shown. A new
                // first-page query starts only when the area's id differs from the current one, so
                // picking the same area again sends nothing.
                case 4098:
                    String text = data.getStringExtra("text");
                    if (!StringUtils.isBlank(text)) {
                        mSchool = RegionList.Area.parseArea(text);
                        if (mSchool != null) {
                            mAreaText.setText(StringUtils.nullToEmpty(mSchool.getArea()));
                            Long areaId = mSchool.getAreaId();
                            if (areaId != null && !areaId.equals(schoolId)) {
                                schoolId = areaId;
                                nextOffset = 0;
                                // 刷新查询班级列表，开始查询
                                firstPage = true;
                                requestClasses(schoolId, searchEdit.getText().toString(), nextOffset);
                            }
                        }
                    }
                    break;
                // The result of joining a class in a school, or of creating a school, is passed up
                // unchanged, and this screen finishes.
                case 4104:
                case 4105:
                    finishWithResult(data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.address_view) {
            Intent intent = SelectArea.createIntent(getActivity(), "1",
                    null, getString(R.string.select_province));
            startActivityForResult(intent, 4098);
        } else if (id == R.id.btn) {
            // The trimmed name pre-fills the new school, and the keyboard is hidden only when a
            // name was typed. mSchool is still null if no area was picked.
            String name = searchEdit.getText().toString().trim();
            if (name.length() > 0) {
                KeyboardUtils.hideKeyboard(getActivity(), searchEdit);
            }
            Intent intent = AddSchool.createIntent(getActivity(), mSchool, name);
            startActivityForResult(intent, 4105);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows are ignored; a parent that is not a ListView is treated as having no
        // headers.
        if (!(parent instanceof ListView) || position - ((ListView) parent).getHeaderViewsCount() >= 0) {
            School item = (School) parent.getItemAtPosition(position);
            if (item != null) {
                Intent i = AddClassInSchool.createIntent(getActivity(), item);
                startActivityForResult(i, 4104);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setTitle(this, getString(R.string.add_class_title));
        ViewUtil.showLeftBackButton(view, this);
        mInputView = view.findViewById(R.id.input);
        searchEdit = (EditText) mInputView.findViewById(R.id.text);
        searchEdit.setHint(R.string.input_school_name_search_class);
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));
        Button createSchoolBtn = (Button) mInputView.findViewById(R.id.btn);
        createSchoolBtn.setOnClickListener(this);
        createSchoolBtn.setText(R.string.create);
        // The input starts without a bottom divider because the list is empty.
        ViewUtil.setBackgroundWithPadding(mInputView, R.drawable.bg_input_line_divider_none);

        View area = view.findViewById(R.id.address_view);
        area.setOnClickListener(this);
        mAreaText = (TextView) area.findViewById(R.id.key);
        mAreaText.setHint(R.string.select_area_hint);

        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
    }

    private EditText searchEdit;
    private TextView mAreaText;
    private SchoolGroupTransport mmTask;
    /**
     * Id of the area picked in onActivityResult, sent as the area filter; null until an area is
     * picked.
     */
    private Long schoolId;
    /**
     * Rows held by the adapter; a first page replaces them and later pages add to them.
     */
    private ArrayList<School> schools;
    private SchoolClassAdapter mListAdapter;
    /**
     * Last area parsed from the picker; also handed to the add-school screen.
     */
    private RegionList.Area mSchool;
    private View mInputView;

    /**
     * Rows show a school's name on the left and its area name aligned right.
     */
    public final class SchoolClassAdapter extends BaseListAdapter {

        public SchoolClassAdapter(Context context) {
            super(context);
        }

        @Override
        public final View createItemView(ViewHolder holder, ViewGroup parent) {
            SchoolClassHolder h = (SchoolClassHolder) holder;
            View view = getInflater().inflate(R.layout.pref_item_a, parent, false);
            h.nameText = (TextView) view.findViewById(R.id.key);
            h.valueText = (TextView) view.findViewById(R.id.value);
            h.valueText.setGravity(Gravity.RIGHT);
            h.divider = view.findViewById(R.id.item);
            return view;
        }

        @Override
        public final ViewHolder createHolder() {
            return new SchoolClassHolder();
        }

        @Override
        public final void bindView(ViewHolder holder, Object data, int position) {
            SchoolClassHolder h = (SchoolClassHolder) holder;
            School item = (School) data;
            h.nameText.setText(StringUtils.nullToEmpty(item.getName()));
            h.valueText.setText(StringUtils.nullToEmpty(item.getAreaName()));
            // When more pages exist, every row keeps its divider; otherwise only the last row
            // drops it. For example, three rows and no more pages give count 3, so position 2 gets
            // the background without a divider.
            if (showLastDivider) {
                ViewUtil.setBackgroundWithPadding(h.divider, R.drawable.bg_pref_item_divider);
            } else {
                int count = getItems() == null ? 0 : getItems().size();
                if (position == (count - 1)) {
                    ViewUtil.setBackgroundWithPadding(h.divider, R.drawable.bg_pref_item_divider_none);
                } else {
                    ViewUtil.setBackgroundWithPadding(h.divider, R.drawable.bg_pref_item_divider);
                }
            }
        }

        /**
         * Set from hasMore before each data change and read while binding rows.
         */
        public boolean showLastDivider;

        public final void setShowLastDivider(boolean showLastDivider) {
            this.showLastDivider = showLastDivider;
        }

        public final class SchoolClassHolder implements ViewHolder {
            private TextView nameText;
            private TextView valueText;
            private View divider;
        }
    }
}
