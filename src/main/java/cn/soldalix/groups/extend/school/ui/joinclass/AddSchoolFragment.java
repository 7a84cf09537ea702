/*
 * Lets the user create a school by picking an area, typing a name and checking one or more school
 * types, then submits it and opens the class-creation screen for the new school. When the activity
 * is created, the fragment fills the area and name from its arguments and shows category types
 * from a cached response at once. It then queries for types using the cached timestamp. Replies
 * arrive through onMessageReceived: type 1280 refreshes the type list and type 2048 carries the
 * add-school result. The selected type ids sit in one list that the fragment and its TypeAdapter
 * share by reference, so toggling it and calling notifyDataSetChanged updates the checkboxes.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.ui.view.layout.CheckableLayout;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.ViewUtil;
import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.extend.school.model.RegionList.Area;
import cn.soldalix.groups.extend.school.model.SchoolList;
import cn.soldalix.groups.extend.school.ui.AddClassInSchool;
import cn.soldalix.groups.extend.school.ui.SelectArea;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.CategoryRequests;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.data.CategoryResponse.CategoryInfo;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public final class AddSchoolFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Set from the "text" argument or from the area picker's result; it stays null until then, and
     * submitting is refused while it is null.
     */
    private Area area;

    private TextView addressText;

    private EditText schoolNameInput;

    private ListView listView;

    private TypeAdapter adapter;

    /**
     * Handle of the category query, kept so onDestroyView can cancel it.
     */
    private RequestHandle pendingTask;

    /**
     * Type ids as strings, the same list instance handed to the adapter; it stays null until types
     * are first shown or a row is first tapped.
     */
    private ArrayList<String> selectedTypes;

    /**
     * onActivityCreated calls containsKey on the arguments without a null check, so args must not
     * be null.
     */
    public static AddSchoolFragment newInstance(Bundle args) {
        AddSchoolFragment fragment = new AddSchoolFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With a non-empty list and nothing selected yet, preselects the first type; for example,
     * types with ids 1, 2 and 4 give a selection of ["1"]. A null or empty list is still passed to
     * setItems, which clears the rows.
     */
    private void showTypes(ArrayList<CategoryInfo> types) {
        if (types != null && !types.isEmpty()) {
            // An existing selection is kept, so a later network refresh does not override the
            // user's choice.
            if (selectedTypes == null || selectedTypes.isEmpty()) {
                selectedTypes = new ArrayList<>();
                selectedTypes.add(String.valueOf(types.get(0).getId()));
                adapter.setSelectedTypes(selectedTypes);
            }
        }

        adapter.setItems(types);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.add_school, container, false);
    }

    @Override
    public final void onViewCreated(View viewTree, Bundle savedInstanceState) {
        super.onViewCreated(viewTree, savedInstanceState);

        ViewUtil.setTitle(this, getString(R.string.create_school_title));

        ViewUtil.showLeftBackButton(viewTree, this);

        ViewUtil.showRightImageButton(viewTree, R.drawable.ic_ok, this);

        // The address row acts as a button that opens the area picker, and its key TextView shows
        // the chosen area's name.
        View v = viewTree.findViewById(R.id.address_view);
        v.setOnClickListener(this);
        addressText = (TextView) v.findViewById(R.id.key);
        addressText.setHint(R.string.select_area_hint);

        v = viewTree.findViewById(R.id.input);
        ViewUtil.setBackgroundWithPadding(v, R.drawable.bg_input_line_divider_none);
        schoolNameInput = (EditText) v.findViewById(R.id.text);
        schoolNameInput.setHint(R.string.input_school_name_hint);

        listView = (ListView) viewTree.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Optional "text" holds a serialized area for Area.parseArea, and optional "group_name"
        // prefills the school name.
        Bundle bundle = getArguments();
        if (bundle.containsKey("text")) {
            String text = bundle.getString("text");
            if (!StringUtils.isBlank(text)) {
                area = Area.parseArea(text);
            }
        }

        if (area != null) {
            addressText.setText(StringUtils.nullToEmpty(area.getArea()));
        }

        if (bundle.containsKey("group_name")) {
            String schoolName = bundle.getString("group_name");
            if (!StringUtils.isBlank(schoolName)) {
                schoolNameInput.setText(schoolName);
                // Puts the cursor after the prefilled name.
                schoolNameInput.setSelection(schoolName.length());
            }
        }

        // The adapter must exist before showTypes runs here or from a 1280 reply, because both
        // dereference it.
        adapter = new TypeAdapter(getActivity());
        listView.setAdapter(adapter);

        String currentUserId = UserInfo.getInstance().getUserId();

        // The key built from the user id and "3" is used to read the cached category response.
        String requestType = CategoryRequests.buildCategoryKey(currentUserId, "3");
        // Stays 0 when there is no cache or the cached timestamp is null.
        long timeStamp = 0L;
        ArrayList<CategoryInfo> allTypeList = null;
        CategoryResponse categoryResponse = Utility.readCacheJson(getActivity(), currentUserId, requestType,
                CategoryResponse.class);

        if (categoryResponse != null) {
            allTypeList = categoryResponse.getCategorys();
            if (categoryResponse.getTs() != null) {
                timeStamp = categoryResponse.getTs();
            }
        }

        // Shows cached types immediately; with no cache it passes null and the list stays empty
        // until the query replies.
        showTypes(allTypeList);

        // Set up before the request that reports back through ResponseCallback(this).
        initHandler();

        CategoryRequests categoryManager = new CategoryRequests(getActivity().getApplicationContext());
        pendingTask = categoryManager.queryCategories(currentUserId, timeStamp, "3", new ResponseCallback(
                this));

        // The keyboard pops up only when no name was prefilled.
        if (schoolNameInput.length() <= 0) {
            schoolNameInput.setSelection(schoolNameInput.length());
            ViewUtil.showKeyboardDelayed(this, schoolNameInput);
        }
    }

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);

        // Replies that arrive after the fragment is detached are dropped, because the handlers use
        // getActivity and views.
        if (!isAdded()) {
            return;
        }

        switch (response.getHeader().getType()) {
        // The add-school reply; the progress dialog shown in onClick is dismissed whatever the
        // outcome, and code 1 means success.
        case 2048:
            dismissProgressDialog();

            SchoolList schoolList = (SchoolList) response.getData();
            if (schoolList != null && schoolList.getCode() == 1) {
                SchoolList.School school = schoolList.getSchool();
                if (null == school) {
                    showShortToast(R.string.action_failed);
                    return;
                }
                // Opens class creation for the new school, then finishes this screen with an empty
                // result intent.
                Intent i = AddClassInSchool.createIntent(getActivity(), school);
                startActivity(i);
                finishWithResult(new Intent());
            } else {
                ViewUtil.showErrorMessage(this, getActivity(), response, 0);
            }
            break;
        // The category reply; only a successful, non-empty list replaces the shown one, so the
        // cached list survives failures.
        case 1280: {
            CategoryResponse categoryResponse = (CategoryResponse) response.getData();
            if (categoryResponse != null) {
                if (categoryResponse.getCode() == 1) {
                    ArrayList<CategoryInfo> typeList = categoryResponse.getCategorys();
                    if (typeList != null && !typeList.isEmpty()) {
                        showTypes(categoryResponse.getCategorys());
                    }
                }
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results or results without data are left to the superclass.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
        // The request code used when starting SelectArea in onClick; a blank "text" keeps the
        // previous area.
        case 4098: {
            String text = data.getStringExtra("text");
            if (!StringUtils.isBlank(text)) {
                area = Area.parseArea(text);
                if (area != null) {
                    addressText.setText(StringUtils.nullToEmpty(area.getArea()));
                }
            }
            break;
        }
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;

        }
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // Checks run in the order area, name, types, and the first one that fails shows its
            // toast and stops the submit.
            if (area == null) {
                showShortToast(R.string.please_select_area);
                return;
            }
            String schoolName = schoolNameInput.getText().toString().trim();
            if (StringUtils.isBlank(schoolName)) {
                showShortToast(R.string.please_input_school_name);
                return;
            }

            if (selectedTypes == null || selectedTypes.isEmpty()) {
                showShortToast(R.string.please_set_school_type);
                return;
            }

            // the school type is the sum of the selected type ids
            int schoolType = 0;
            // For example, a selection of ["1","4"] gives schoolType 5; each id comes from
            // String.valueOf of a numeric id, so parsing it back succeeds.
            for (String t : selectedTypes) {
                schoolType += Integer.valueOf(t);
            }
            SchoolGroupTransport query = new SchoolGroupTransport(getActivity().getApplicationContext());
            query.addSchool(schoolName, area.getAreaId(), String.valueOf(schoolType), new ResponseCallback(this));
            // The dialog cannot be cancelled and is closed in the 2048 branch of
            // onMessageReceived.
            showProgressDialog(getString(R.string.submitting_data), false);
        } else if (id == R.id.address_view) {
            // 选择大区域
            Intent selectArea = SelectArea.createIntent(getActivity(), "1",
                    null, getString(R.string.select_province));
            // The picked area comes back through onActivityResult under request code 4098.
            startActivityForResult(selectArea, 4098);
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The field is cleared before cancelling so the handle is never used twice.
        if (pendingTask != null) {
            RequestHandle task = pendingTask;
            pendingTask = null;
            task.cancel();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include header views, so a tap on a header gives a negative adjusted index and
        // is ignored.
        if ((parent instanceof ListView)
                && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }

        CategoryInfo item = (CategoryInfo) parent.getItemAtPosition(position);
        if (item != null) {
            if (selectedTypes == null) {
                selectedTypes = new ArrayList<>();
            }
            String typeId = String.valueOf(item.getId());
            // Toggles membership; for example, with ["1"] selected, tapping id 2 gives ["1","2"]
            // and tapping id 1 then gives ["2"]. Unchecking every row leaves an empty list, which
            // the submit check rejects.
            if (!selectedTypes.contains(typeId)) {
                selectedTypes.add(typeId);
            } else {
                selectedTypes.remove(typeId);
            }
            // This is needed when the list was newly created a few lines above, since the adapter
            // would otherwise still hold null.
            adapter.setSelectedTypes(selectedTypes);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Renders each CategoryInfo as a checkable row whose checkbox reflects whether its id is in
     * the shared selection.
     */
    public static final class TypeAdapter extends BaseListAdapter {

        private ArrayList<String> selectedTypes;

        public TypeAdapter(Context context) {
            super(context);
        }

        @Override
        public final cn.rallatra.android.framework.ui.adapter.holder.ViewHolder createHolder() {
            return new ViewHolder();
        }

        @Override
        public final View createItemView(cn.rallatra.android.framework.ui.adapter.holder.ViewHolder holder, ViewGroup parent) {
            ViewHolder h = (ViewHolder) holder;
            View view = getInflater().inflate(R.layout.select_list_item, parent, false);
            h.groupView = view.findViewById(R.id.group);
            h.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            h.titleText = (TextView) view.findViewById(R.id.text);
            ((CheckableLayout) h.groupView).setCheckBox(h.checkBox);
            return view;
        }

        @Override
        public final void bindView(cn.rallatra.android.framework.ui.adapter.holder.ViewHolder holder, Object item, int position) {
            ViewHolder h = (ViewHolder) holder;
            CategoryInfo info = (CategoryInfo) item;
            h.titleText.setText(StringUtils.nullToEmpty(info.getName()));

            // 是否选中
            String id = String.valueOf(info.getId());
            // The id is compared as a string, matching how the fragment stores ids; a null
            // selection leaves every row unchecked.
            boolean checked = false;
            if (selectedTypes != null) {
                checked = selectedTypes.contains(id);
            }

            h.checkBox.setChecked(checked);

            // The last row gets the background without a bottom divider, and every other row gets
            // the divided one.
            int count = getItems() == null ? 0 : getItems().size();
            if (position == count - 1) {
                ViewUtil.setBackgroundWithPadding(h.groupView, R.drawable.bg_pref_item_divider_none);
            } else {
                ViewUtil.setBackgroundWithPadding(h.groupView, R.drawable.bg_pref_item_divider);
            }
        }

        public static final class ViewHolder implements cn.rallatra.android.framework.ui.adapter.holder.ViewHolder {
            public View groupView;

            public TextView titleText;

            public CheckBox checkBox;

        }

        /**
         * Stores the reference rather than a copy, so the caller's later changes show on the next
         * bind.
         */
        public final void setSelectedTypes(ArrayList<String> types) {
            this.selectedTypes = types;
        }
    }

}
