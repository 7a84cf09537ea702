/*
 * A form for adding group members, built as a column of person-entry rows that can grow, all
 * sharing one date picker. After submission it sends a relation update and reports the result.
 * onCreate reads the group arguments, and onViewCreated binds rootView and datePicker.
 * onActivityCreated then builds the first rows through addPersonView, which needs both of those
 * views already bound. Rows report taps to selectedPersonView and selectedIndex, which date
 * confirmations and activity results 4101/4102 are routed back to. The check button collects every
 * row in order and sends one request; reply type 2057 with code 1 broadcasts the group number and
 * closes the screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.extend.school.model.SchoolClassInfo;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.LocalContactsManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AddPersonView;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.PanelStateListener;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 添加群成员
 */
public final class AddGroupMemberFragment extends BaseFragment implements View.OnClickListener,
        AddPersonView.PersonActionListener, PanelStateListener, PickerBase.PickerListener {
    /**
     * Package-visible so HideDatePickerTask can read it; the same instance is handed to every row
     * through setDatePicker.
     */
    protected DatePickerBase datePicker;
    /**
     * Parcelable list from the "data" argument; when it is non-empty, each contact becomes one
     * prefilled row instead of the default empty rows.
     */
    private ArrayList<LocalContactsManager.ContactEntity> contacts;
    private LinearLayout rootView;
    private String groupNumber;

    private String groupName;

    private String groupType;

    /**
     * Row that last reported a field tap or birthday tap; it receives the picked date and the
     * results for request codes 4101 and 4102, and it stays null until some row is tapped.
     */
    private AddPersonView selectedPersonView;
    /**
     * Only onBirthdayClick sets this, so a field tap after a birthday tap leaves the old index in
     * place.
     */
    private int selectedIndex;

    /**
     * Created on first use; its order matches the order rows were added to rootView, and
     * submission walks it in that order.
     */
    private ArrayList<AddPersonView> addPersonViews;

    public static AddGroupMemberFragment newInstance(Bundle bundle) {
        AddGroupMemberFragment f = new AddGroupMemberFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * 添加人员编辑视图
     */
    private AddPersonView addPersonView(boolean first) {
        // Inflated against rootView for layout params without attaching, then added explicitly
        // below; rootView must already be bound by onViewCreated or addView fails.
        AddPersonView addPersonView = (AddPersonView)
                LayoutInflater.from(getActivity()).inflate(R.layout.add_person_view, rootView, false);
        if (addPersonViews == null) {
            addPersonViews = new ArrayList<AddPersonView>();
        }
        addPersonViews.add(addPersonView);
        addPersonView.setListener(this);
        addPersonView.setDatePicker(datePicker);
        addPersonView.setup(groupNumber, groupType, groupName, this, first);
        rootView.addView(addPersonView);
        return addPersonView;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The inflated layout must contain every id looked up in onViewCreated (window, root_view,
        // date_picker, add_item, add_item_text).
        return inflater.inflate(R.layout.direct_add_person, container, false);
    }

    /**
     * Posting to the picker's queue defers the hide until after the current layout pass that
     * reported the keyboard.
     */
    @Override
    public void onKeyboardHeight(int height) {
        // 延迟隐藏日期选择器
        datePicker.post(new HideDatePickerTask(this));
    }

    @Override
    public void onLayoutChanged(boolean changed, int left, int top, int right, int bottom) {

    }

    @Override
    public void onFieldClick(AddPersonView v) {
        selectedPersonView = v;
    }

    @Override
    public void onBirthdayClick(AddPersonView v, int index) {
        // Kept so onSelectionConfirmed can hand the date to the same row and index.
        selectedPersonView = v;
        selectedIndex = index;

        // The picker stays visible until a confirm, a clear or a keyboard height change hides it.
        datePicker.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean canSwipe() {
        return true;
    }

    @Override
    protected void onMessageReceived(TransportResponse message) {
        super.onMessageReceived(message);
        if (!isAdded()) {
            return;
        }
        // Only reply type 2057, the submission result, is handled; other types are left to the
        // base class.
        switch (message.getHeader().getType()) {
            case 2057:
                GroupListResp resp = (GroupListResp) message.getData();
                // Code 1 means the server accepted the rows: listeners of the ADD_PERSON local
                // broadcast get the group number, and the screen closes with no result intent.
                if (resp != null && resp.getCode() == 1) {
                    Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.ADD_PERSON");
                    intent.putExtra("group_number", groupNumber);
                    GroupManager.sendLocalBroadcast(getActivity(), intent);
                    finishWithResult(null);
                } else {
                    // On failure the rows stay as they are, so the user can correct them and press
                    // the check button again.
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), message, 0);
                }
                break;
        }
    }

    @Override
    public boolean onKeyEvent(int keyCode) {
        // Returning false leaves all key handling to the default path.
        return false;
    }

    @Override
    public void onSelectionCleared() {
        // Clearing only hides the picker; the selected row and index are left unchanged.
        datePicker.setVisibility(View.GONE);
    }

    @Override
    public void onSelectionConfirmed() {
        // The picked date goes to the row and index recorded by the last birthday tap; with no row
        // selected, the picker just hides.
        if (datePicker != null) {
            datePicker.setVisibility(View.GONE);
            if (selectedPersonView != null) {
                selectedPersonView.onDateSelected(datePicker.getDate(), selectedIndex);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With contacts, only the first row gets first=true, so three contacts give rows flagged
        // true, false, false. Without contacts, two empty rows are made, three when groupType is
        // "1".
        if (contacts != null && !contacts.isEmpty()) {
            boolean first = true;
            for (LocalContactsManager.ContactEntity entity : contacts) {
                final AddPersonView p = addPersonView(first);
                p.fillContact(entity, groupType, first);
                first = false;
            }
        } else {
            addPersonView(true);
            addPersonView(false);
            if ("1".equals(groupType)) {
                addPersonView(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result carrying data, for request 4101 or 4102, is forwarded to the selected
        // row; every other combination goes to the base class.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            switch (requestCode) {
                case 4101:
                case 4102:
                    if (selectedPersonView != null) {
                        selectedPersonView.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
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
        } else if (id == R.id.add_item) {
            addPersonView(false);
        } else if (id == R.id.title_right_img_btn) {
            // No rows means nothing to collect, so the tap does nothing.
            if (addPersonViews == null || addPersonViews.isEmpty()) {
                return;
            }

            // resp.isEmpty() is true only on the first pass, because the loop stops at the first
            // row that returns null. With rows A, B, C where B yields null, only A is sent.
            ArrayList<SchoolClassInfo.UserInfo2> resp = new ArrayList<SchoolClassInfo.UserInfo2>();
            for (AddPersonView p : addPersonViews) {
                SchoolClassInfo.UserInfo2 info = p.collectData(resp.isEmpty());
                if (info == null) {
                    break;
                }
                resp.add(info);
            }

            // If the very first row yields null, no request is sent and no progress dialog
            // appears.
            if (!resp.isEmpty()) {
                // The handler is prepared before the transport request starts, matching the order
                // used by the other submit screens.
                initHandler();

                new SchoolGroupTransport(getActivity().getApplicationContext())
                        .updateRelation(resp, UserInfo.getInstance().getUserId(), new ResponseCallback(this));

                showProgressDialog(getString(R.string.submitting_data), true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments may be absent, leaving every field null; the blank check below then finishes
        // the host activity.
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupNumber = bundle.getString("group_number");
            groupName = bundle.getString("group_name");
            groupType = bundle.getString("group_type");
            if (bundle.containsKey("data")) {
                contacts = bundle.getParcelableArrayList("data");
            }
        }
        if (StringUtils.isBlank(groupNumber)) {
            getActivity().finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, getString(R.string.direct_add_group_member_title));
        if (groupName != null) {
            ViewUtil.setSubTitle(this, groupName);
        }
        ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);

        view.findViewById(R.id.add_item).setOnClickListener(this);

        // This layout reports keyboard height changes to onKeyboardHeight, which hides the date
        // picker.
        DetectKeyboardRelativeLayout layout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        layout.setKeyboardListener(this);

        rootView = (LinearLayout) view.findViewById(R.id.root_view);
        datePicker = (DatePickerBase) view.findViewById(R.id.date_picker);
        // The picker's confirm and clear actions call back into onSelectionConfirmed and
        // onSelectionCleared.
        datePicker.setPickerListener(this);

        TextView textView = (TextView) view.findViewById(R.id.add_item_text);
        // Group type "16" gets a different label on the add button; every other type uses the
        // person label.
        if ("16".equals(groupType)) {
            textView.setText(R.string.add_crm_client_member);
        } else {
            textView.setText(R.string.add_person_member);
        }
    }
}
