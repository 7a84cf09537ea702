/*
 * Lets the user pick a campus and an education start for one school and shows that school's
 * existing classes. A tapped class is opened, or a typed class name is sent on to the apply
 * screen. onActivityCreated parses the school from the text argument, applies cached type 3
 * categories, requests fresh ones and builds the list with its name footer; reply 1280 then feeds
 * applyEduStarts, which fills eduSelector. Confirming an education start, or returning from the
 * campus picker, calls requestClassList; its 2051 reply fills the adapter and the members that
 * onItemClick reads. The fragment finishes once a class is opened or applied for.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.adapter.holder.ViewHolder;
import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.extend.school.model.SchoolList.School;
import cn.soldalix.groups.extend.school.ui.ApplyJoinClass;
import cn.soldalix.groups.extend.school.ui.ClassInfo;
import cn.soldalix.groups.extend.school.ui.SelectCampus;
import cn.soldalix.groups.extend.school.ui.view.EduStartSelector;
import cn.soldalix.groups.extend.school.ui.view.EduStartSelector.Selection;
import cn.soldalix.groups.logic.CategoryRequests;
import cn.soldalix.groups.logic.GroupHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.data.CategoryResponse.CategoryInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.GroupInfo;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.PanelStateListener;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class JoinClassFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, PanelStateListener, PickerBase.PickerListener {

    public static JoinClassFragment newInstance(Bundle args) {
        JoinClassFragment fragment = new JoinClassFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private TextView schoolText;
    private TextView campusText;
    private EditText classNameEdit;
    /**
     * Package-private so HideSelectorTask can hide it when the keyboard appears.
     */
    EduStartSelector eduSelector;
    private TextView eduStartText;
    private ListView listView;
    private View footerView;

    private ClassListAdapter adapter;

    private School selectedSchool;
    /**
     * Group id of the campus returned by the campus picker; null until one is chosen, and then
     * sent with class queries and the apply request.
     */
    private String groupId;
    /**
     * Chosen education start; its status and year go into requests as eduStart and eduStat.
     */
    private Selection selectedEduStart;
    private SchoolGroupTransport requestHelper;

    /**
     * Education starts offered by the selector, filtered by the school's type.
     */
    private ArrayList<CategoryInfo> eduStartItems;
    /**
     * Member relations from the last class list reply, read to tell whether the current user
     * already belongs to a tapped class; null after a failed reply.
     */
    private List<GroupMember> members;

    /**
     * Chooses which categories to offer. A blank school type offers all of source. Otherwise each
     * nonzero digit of the type selects the category whose status equals 10 raised to that digit's
     * place from the right. For example, type 101 has length 3: position 0 gives 10^2 = 100,
     * position 1 is 0 and skipped, and position 2 gives 10^0 = 1, so statuses 100 and 1 are
     * offered in that order. selectedSchool must be set; a null or empty source changes nothing.
     */
    private void applyEduStarts(ArrayList<CategoryInfo> source) {
        if (source == null || source.isEmpty()) {
            return;
        }
        String type = selectedSchool.getSchoolType();
        if (StringUtils.isBlank(type)) {
            eduStartItems = source;
            eduSelector.setItems(eduStartItems);
        } else {
            if (eduStartItems == null) {
                eduStartItems = new ArrayList<CategoryInfo>();
            }
            eduStartItems.clear();
            int len = type.length();
            for (int i = 0; i < len; i++) {
                String s = type.substring(i, i + 1);
                if (StringUtils.isBlank(s)) {
                    continue;
                }
                // A character that is not a digit makes Integer.valueOf throw
                // NumberFormatException.
                int flag = Integer.valueOf(s);
                if (flag < 1) {
                    continue;
                }
                // DecimalFormat with pattern 0 prints the double power without a fraction, so
                // 100.0 becomes 100 and parseInt can read it.
                int st = Integer.parseInt(new DecimalFormat("0").format(Math.pow(10, len - i - 1)));
                for (CategoryInfo c : source) {
                    if (Integer.valueOf(c.getStatus()) == st) {
                        eduStartItems.add(c);
                        // Each category is taken at most once and removed from the caller's list.
                        // Breaking right after the remove ends the iteration before the iterator
                        // can see the change.
                        source.remove(c);
                        break;
                    }
                }
            }
            eduSelector.setItems(eduStartItems);
        }
    }

    /**
     * Does nothing until the school has an id. Education start and campus are optional filters and
     * are sent as null when not chosen, so a query runs after either one is set.
     */
    private void requestClassList() {
        String schoolId = null;
        if (selectedSchool != null && selectedSchool.getId() != null) {
            schoolId = String.valueOf(selectedSchool.getId());
        }
        if (!StringUtils.isBlank(schoolId)) {
            String eduStart = null;
            String eduStat = null;
            if (selectedEduStart != null) {
                eduStart = selectedEduStart.getStatus();
                eduStat = String.valueOf(selectedEduStart.getYear());
            }
            if (requestHelper == null) {
                requestHelper = new SchoolGroupTransport(getActivity().getApplicationContext());
            }
            requestHelper.queryClasses(schoolId, eduStart, groupId, eduStat, new ResponseCallback(this));
        }
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.school_info, container, false);
    }

    /**
     * Posted, so the selector is hidden from the UI thread's queue after this keyboard callback
     * returns.
     */
    @Override
    public void onKeyboardHeight(int height) {
        eduSelector.post(new HideSelectorTask(this));
    }

    @Override
    public void onLayoutChanged(boolean isShown, int w, int h, int oldW, int oldH) {
    }

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }
        switch (response.getHeader().getType()) {
            // Fresh categories are run through applyEduStarts again; an empty or failed reply
            // leaves the selector as it was.
            case 1280: {
                CategoryResponse r = (CategoryResponse) response.getData();
                if (r != null && r.getCode() == 1) {
                    ArrayList<CategoryInfo> items = r.getCategorys();
                    if (items != null && !items.isEmpty()) {
                        applyEduStarts(items);
                    }
                }
                break;
            }
            // Single-group reply: the first group opens as group info when the current user has a
            // relation to it, otherwise as class info, and the fragment then finishes. All
            // relations, not only the user's own, are passed on as JSON.
            case 2049: {
                dismissProgressDialog();
                GroupListResp groupListResp = (GroupListResp) response.getData();
                if (groupListResp != null && groupListResp.getCode() == 1) {
                    List<GroupInfo2> data = groupListResp.getGroups();
                    if (data != null && !data.isEmpty()) {
                        GroupInfo2 g = data.get(0);
                        List<GroupMember> list = groupListResp.getRelations();
                        String memberJson = null;
                        String userId = UserInfo.getInstance().getUserId();
                        boolean hasCurrentUser = false;
                        if (list != null && !list.isEmpty()) {
                            for (GroupMember gm : list) {
                                // A relation with status d does not count as membership.
                                if (gm != null && StringUtils.equalsNullSafe(userId, gm.getUserId()) && !"d".equals(gm.getStatus())) {
                                    hasCurrentUser = true;
                                    break;
                                }
                            }
                            memberJson = GsonProvider.getGson().toJson(list);
                        }
                        if (g != null) {
                            if (hasCurrentUser) {
                                startActivity(GroupInfo.createSearchIntent(getActivity(), GroupHelper.convert(g),
                                        g.toJson(), memberJson));
                            } else {
                                startActivity(ClassInfo.createIntent(getActivity(), g));
                            }
                            finishWithResult(new Intent());
                        }
                    }
                } else {
                    // Failed codes show the error carried by the response; a success with no
                    // groups does nothing.
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }
            // Class list reply: success fills the adapter and members; failure passes null to
            // setItems and drops members.
            case 2051: {
                GroupListResp resp = (GroupListResp) response.getData();
                List<GroupInfo2> items = null;
                if (resp != null && resp.getCode() == 1) {
                    items = resp.getGroups();
                    members = resp.getRelations();
                } else {
                    if (members != null) {
                        members.clear();
                        members = null;
                    }
                }
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onKeyEvent(int keyCode) {
        return false;
    }

    @Override
    public boolean canSwipe() {
        return true;
    }

    @Override
    public void onSelectionCleared() {
        eduSelector.setVisibility(View.GONE);
    }

    /**
     * The list is revealed on the first confirm even if no selection came back; the query runs
     * only when there is a selection.
     */
    @Override
    public void onSelectionConfirmed() {
        eduSelector.setVisibility(View.GONE);
        selectedEduStart = eduSelector.getSelection();
        if (selectedEduStart != null) {
            eduStartText.setText(getString(R.string.edu_fmt, selectedEduStart.getYear(), selectedEduStart.getName()));
            requestClassList();
        }
        if (listView.getVisibility() == View.GONE) {
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A blank text argument sets nothing up, and text that does not parse to a school finishes the
     * activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle b = getArguments();
        String value = b.getString("text");
        if (!StringUtils.isBlank(value)) {
            selectedSchool = School.parse(value);
            if (selectedSchool == null) {
                getActivity().finish();
            } else {
                schoolText.setText(StringUtils.nullToEmpty(selectedSchool.getName()));
                // Cached type 3 categories fill the selector at once. Their ts, or 0 with no
                // cache, goes with the fresh category request.
                String k = CategoryRequests.buildCategoryKey(UserInfo.getInstance().getUserId(), "3");
                CategoryResponse r = Utility.readCacheJson(getActivity(), UserInfo.getInstance().getUserId(), k, CategoryResponse.class);
                long ts = 0;
                if (r != null) {
                    applyEduStarts(r.getCategorys());
                    if (r.getTs() != null) {
                        ts = r.getTs();
                    }
                }
                // initHandler is called before the first request is sent.
                initHandler();
                CategoryRequests requests = new CategoryRequests(getActivity().getApplicationContext());
                requests.queryCategories(UserInfo.getInstance().getUserId(), ts, "3", new ResponseCallback(this));

                // The footer holds the class name box and the add button. It is added before
                // setAdapter, which older ListView versions require, and passing false makes it
                // unselectable.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.input_line_right_btn, listView, false);
                ViewUtil.setBackgroundWithPadding(footerView, R.drawable.bg_input_line_divider_none);
                classNameEdit = (EditText) footerView.findViewById(R.id.text);
                classNameEdit.setHint(R.string.add_class_tip);
                Button confirm = (Button) footerView.findViewById(R.id.btn);
                confirm.setText(R.string.add_class);
                confirm.setOnClickListener(this);
                listView.addFooterView(footerView, null, false);
                adapter = new ClassListAdapter(getActivity());
                listView.setAdapter(adapter);
                // Hidden until an education start is confirmed.
                listView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // Campus picker result: the campus group id is stored, its name shown and the
                // classes queried again. Other OK results carrying data are not handled.
                case 4100:
                    groupId = data.getStringExtra("group_id");
                    campusText.setText(StringUtils.nullToEmpty(data.getStringExtra("text")));
                    requestClassList();
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click first closes the education start picker; the education start row then
        // reopens it after hiding the keyboard.
        eduSelector.setVisibility(View.GONE);
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.edu_start_date) {
            KeyboardUtils.hideKeyboard(getActivity(), classNameEdit);
            eduSelector.setVisibility(View.VISIBLE);
        } else if (id == R.id.btn) {
            // Checks run in order: school, then education start, then a non-blank trimmed name.
            // The last two show a toast when they fail.
            if (selectedSchool == null) {
                return;
            }
            if (selectedEduStart == null) {
                showShortToast(R.string.select_edu_start_time);
                return;
            }
            String name = classNameEdit.getText().toString().trim();
            if (StringUtils.isBlank(name)) {
                showShortToast(R.string.please_input_class_name);
                return;
            }
            String schoolId = null;
            if (selectedSchool.getId() != null) {
                schoolId = String.valueOf(selectedSchool.getId());
            }
            if (!StringUtils.isBlank(schoolId)) {
                String eduStart = selectedEduStart.getStatus();
                String eduStat = String.valueOf(selectedEduStart.getYear());
                // The name, school id, campus group id, and education start status and year go to
                // the apply screen, and this screen finishes.
                Intent intent = ApplyJoinClass.createIntent(getActivity(), name, schoolId, groupId, eduStart, eduStat);
                startActivity(intent);
                finishWithResult(null);
            }
        } else if (id == R.id.school_info) {
            KeyboardUtils.hideKeyboard(getActivity(), classNameEdit);
            if (selectedSchool == null) {
                return;
            }
            String schoolId = null;
            if (selectedSchool.getId() != null) {
                schoolId = String.valueOf(selectedSchool.getId());
            }
            if (!StringUtils.isBlank(schoolId)) {
                Intent intent = SelectCampus.createIntent(getActivity(), schoolId);
                startActivityForResult(intent, 4100);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows are skipped; a parent that is not a ListView is treated as having none.
        if (!(parent instanceof ListView) || position - ((ListView) parent).getHeaderViewsCount() >= 0) {
            GroupInfo2 group = (GroupInfo2) parent.getItemAtPosition(position);
            if (group != null) {
                // Looks for the current user's relation to this class only: same group id, same
                // user id, status not d. At most one relation is kept and passed on as JSON; with
                // none, or with no members at all, the class info screen opens instead.
                if (members != null && !members.isEmpty()) {
                    ArrayList<GroupMember> list = new ArrayList<GroupMember>();
                    String groupId = group.getGroupId();
                    String userId = UserInfo.getInstance().getUserId();
                    for (GroupMember gm : members) {
                        if (StringUtils.equalsNullSafe(gm.getGroupId(), groupId) && StringUtils.equalsNullSafe(gm.getUserId(), userId) && !"d".equals(gm.getStatus())) {
                            list.add(gm);
                            break;
                        }
                    }
                    if (!list.isEmpty()) {
                        startActivity(GroupInfo.createSearchIntent(getActivity(), GroupHelper.convert(group),
                                group.toJson(), GsonProvider.getGson().toJson(list)));
                    } else {
                        startActivity(ClassInfo.createIntent(getActivity(), group));
                    }
                } else {
                    startActivity(ClassInfo.createIntent(getActivity(), group));
                }
                // Either way the screen finishes with an empty result.
                finishWithResult(new Intent());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View school = view.findViewById(R.id.school_info);
        school.setOnClickListener(this);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, getString(R.string.add_class_title));

        schoolText = (TextView) school.findViewById(R.id.key);
        campusText = (TextView) school.findViewById(R.id.value);
        View eduLv = view.findViewById(R.id.edu_start_date);
        eduLv.setOnClickListener(this);
        eduStartText = (TextView) eduLv.findViewById(R.id.key);
        eduStartText.setHintTextColor(getResources().getColor(R.color.edittext_text_hint));
        eduStartText.setHint(R.string.select_edu_start_time);
        ViewUtil.setBackgroundWithPadding(eduLv, R.drawable.bg_pref_item_divider_none);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        eduSelector = (EduStartSelector) view.findViewById(R.id.edu_selector);
        eduSelector.setPickerListener(this);

        // Keyboard changes seen by the root layout reach onKeyboardHeight, which hides the
        // selector.
        DetectKeyboardRelativeLayout l = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        l.setKeyboardListener(this);
    }

    /**
     * Rows show only a class name; the divider view is looked up but keeps its inflated
     * background.
     */
    public final class ClassListAdapter extends BaseListAdapter {

        public ClassListAdapter(Context context) {
            super(context);
        }

        @Override
        public final View createItemView(ViewHolder holder, ViewGroup parent) {
            ClassListHolder h = (ClassListHolder) holder;
            View view = getInflater().inflate(R.layout.pref_item_a, parent, false);
            h.nameText = (TextView) view.findViewById(R.id.key);
            h.divider = view.findViewById(R.id.item);
            return view;
        }

        @Override
        public final ViewHolder createHolder() {
            return new ClassListHolder();
        }

        @Override
        public final void bindView(ViewHolder holder, Object data, int position) {
            ClassListHolder h = (ClassListHolder) holder;
            GroupInfo2 item = (GroupInfo2) data;
            h.nameText.setText(StringUtils.nullToEmpty(item.getName()));
        }

        public final class ClassListHolder implements ViewHolder {
            private TextView nameText;
            private View divider;
        }
    }
}
