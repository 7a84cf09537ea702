/*
 * Lets the user type mobile numbers into a growing list of input lines and submits them all as
 * members of one group. onCreate takes the group id from the arguments, onViewCreated builds three
 * empty lines, and the add button appends more lines. The confirm button gathers every non-blank
 * number from all lines, sends them in one updateRelation request and shows a progress dialog.
 * onMessageReceived handles only responses of type 2057: on failure it shows the error, on success
 * it broadcasts ADD_PERSON and finishes.
 */
package cn.soldalix.groups.ui.fragment;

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
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 手动输入成员列表
 */
public final class AddMembersManualFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Stores the group id under "group_id": the number of the group that the typed mobiles join.
     */
    public static AddMembersManualFragment newInstance(String groupId) {
        Bundle bundle = new Bundle(1);
        bundle.putString("group_id", groupId);
        AddMembersManualFragment f = new AddMembersManualFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Read once in onCreate; it is stamped on every submitted entry and sent as group_number in
     * the success broadcast.
     */
    private String groupId;

    /**
     * Set in onViewCreated together with container; addInputLine needs both, so it may only run
     * after that point.
     */
    private LayoutInflater mInflater;
    /**
     * Inflates one input line into container; hasNext picks the divider background for a line with
     * another line below it and the plain background for the last line.
     */
    private void addInputLine(boolean hasNext) {
        View root = mInflater.inflate(R.layout.input_line, container, false);
        TextView textView = (TextView) root.findViewById(R.id.text);
        textView.setHint(R.string.add_members_manual_hint);
        if (hasNext) {
            ViewUtil.setBackgroundWithPadding(root, R.drawable.bg_input_line_divider);
        } else {
            ViewUtil.setBackgroundWithPadding(root, R.drawable.bg_input_line_divider_none);
        }
        container.addView(root);
    }

    private LinearLayout container;
    /**
     * {@inheritDoc}
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.add_members_manual, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.add:
                if (container == null) {
                    return;
                }
                // Before appending, the current last line gets the divider because it will no
                // longer be last: with three lines, child 2 switches to the divider and the new
                // fourth line has none.
                int last = container.getChildCount();
                if (last > 0) {
                    View current = container.getChildAt(last - 1);
                    ViewUtil.setBackgroundWithPadding(current, R.drawable.bg_input_line_divider);
                }
                addInputLine(false);
                break;
            case R.id.title_right_img_btn:
                // Each line may hold several mobiles, separated by commas as the hint says. Each
                // one joins the group as AddGroupMemberFragment adds a member by mobile.
                ArrayList<SchoolClassInfo.UserInfo2> infos = new ArrayList<SchoolClassInfo.UserInfo2>();
                for (int i = 0; container != null && i < container.getChildCount(); i++) {
                    TextView textView = (TextView) container.getChildAt(i).findViewById(R.id.text);
                    // The pattern splits on both the ASCII comma and the full-width comma, so
                    // "a，b, c" gives three pieces; blank pieces, such as the one between two
                    // adjacent commas, are skipped and the rest are trimmed.
                    for (String mobile : textView.getText().toString().split("[,，]")) {
                        if (!StringUtils.isBlank(mobile)) {
                            SchoolClassInfo.UserInfo2 info = new SchoolClassInfo.UserInfo2();
                            info.setGroupId(groupId);
                            info.setMobile(mobile.trim());
                            infos.add(info);
                        }
                    }
                }
                // An empty form sends nothing.
                if (!infos.isEmpty()) {
                    initHandler();
                    new SchoolGroupTransport(getActivity().getApplicationContext())
                            .updateRelation(infos, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
                    showProgressDialog(getString(R.string.submitting_data), true);
                }
                break;
        }
    }

    @Override
    protected void onMessageReceived(TransportResponse message) {
        super.onMessageReceived(message);
        // isAdded drops replies that arrive after the fragment has left its activity, when
        // getActivity would be null; any response type other than 2057 is left to the base class
        // alone.
        if (!isAdded() || message.getHeader().getType() != 2057) {
            return;
        }
        GroupListResp resp = (GroupListResp) message.getData();
        // A null body or any code other than 1 counts as failure: the dialog is closed, the error
        // is shown and the screen stays open for another try.
        if (resp == null || resp.getCode() != 1) {
            dismissProgressDialog();
            ViewUtil.showErrorMessage(this, getActivity(), message, 0);
            return;
        }
        // As the other add screens do: the members list refreshes on ADD_PERSON, then this screen
        // closes.
        GroupManager.sendLocalBroadcast(getActivity(),
                new Intent("cn.jalrovo.gz.yuyan.action.ADD_PERSON").putExtra("group_number", groupId));
        finishWithResult(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getArguments().getString("group_id");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setTitle(this, R.string.add_members_manual_title);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
        view.findViewById(R.id.add).setOnClickListener(this);
        container = (LinearLayout) view.findViewById(R.id.group);
        mInflater = LayoutInflater.from(getActivity());
        // Starts with three lines; the first two take the divider and only the last has none, the
        // same pattern the add button keeps.
        addInputLine(true);
        addInputLine(true);
        addInputLine(false);
    }
}
