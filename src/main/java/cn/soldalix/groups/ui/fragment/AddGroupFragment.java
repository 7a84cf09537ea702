/*
 * Builds the screen for joining an existing group or creating a new one. Each of two input rows
 * has its own button. Create sends a GroupInfo2 with the trimmed name. Search queries the typed
 * numeric id and shows a cancellable progress dialog. Replies come back through onMessageReceived.
 * A successful create finishes with the new group's number. A successful search opens the group
 * info screen with request code 1, and an OK result from that screen is passed straight back to
 * this fragment's caller.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.GroupInfo;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.List;

/**
 * Implements the click listener itself, so one onClick dispatches on view id for the back button,
 * the create button and the search button.
 */
public final class AddGroupFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onViewCreated; onClick returns early while these are still null.
     */
    private EditText createNameInput;
    private EditText joinIdInput;

    public static AddGroupFragment newInstance() {
        AddGroupFragment f = new AddGroupFragment();
        return f;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.add_group_entry, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setTitle(this, R.string.add_group_entry_title);
        ViewUtil.showLeftBackButton(view, this);

        View create = view.findViewById(R.id.create);
        // Both rows inflate the same child ids (text, btn, img_btn), so each lookup is scoped to
        // its row container.
        this.createNameInput = (EditText) create.findViewById(R.id.text);
        createNameInput.setHint(R.string.add_group_entry_hint_create_group_name);
        Button createBtn = (Button) create.findViewById(R.id.btn);
        createBtn.setText(R.string.add_group_entry_act_create);
        createBtn.setOnClickListener(this);
        ViewUtil.setBackgroundWithPadding(create, R.drawable.bg_input_line_divider);


        View join = view.findViewById(R.id.join);
        this.joinIdInput = (EditText) join.findViewById(R.id.text);
        joinIdInput.setHint(R.string.add_group_entry_hint_join_group_id);
        // Restricts the join field to digits, since it takes a group id rather than a name.
        joinIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtil.setBackgroundWithPadding(join, R.drawable.bg_input_line_divider_none);
        ImageButton searchNow = (ImageButton) join.findViewById(R.id.img_btn);
        searchNow.setOnClickListener(this);
        searchNow.setImageResource(R.drawable.ic_search_now);
        view.findViewById(R.id.tip).setOnClickListener(this);
    }

    /**
     * Only request code 1, the group info screen started from a search result, is handled; its
     * result intent is returned unchanged. Other OK results are dropped, and non-OK results go to
     * the superclass.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: // 群信息
                    finishWithResult(data);
                    break;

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
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;

            case R.id.btn: {
                if (createNameInput == null) {
                    return;
                }
                // The name is trimmed, so input of only spaces becomes empty and is rejected with
                // a toast instead of being sent.
                String name = createNameInput.getText().toString().trim();
                if (0 >= name.length()) {
                    showShortToast(R.string.add_group_entry_err_empty_create_group_name);
                    return;
                }

                KeyboardUtils.hideSoftInput(getActivity(), getView());
                // Prepares the fragment to receive responses before the request is issued.
                initHandler();

                Context ac = getActivity().getApplicationContext();

                GroupInfo2 groupInfo = new GroupInfo2();
                groupInfo.setName(name);
                groupInfo.setStatus("1");

                // The callback wraps this fragment so the reply reaches onMessageReceived. The
                // progress dialog is shown after the call is made and is not cancellable (false).
                new GroupManager(ac).addGroupInfo(groupInfo, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
                showProgressDialog(getString(R.string.add_group_entry_adding), false);
                break;
            }

            case R.id.img_btn: {
                if (joinIdInput == null) {
                    return;
                }
                String id = joinIdInput.getText().toString().trim();
                if (0 >= id.length()) {
                    showShortToast(R.string.add_group_entry_err_empty_join_group_id);
                    return;
                }

                KeyboardUtils.hideSoftInput(getActivity(), getView());
                initHandler();

                Context ac = getActivity().getApplicationContext();

                // The returned handle is given to the dialog's cancel listener, so dismissing the
                // search dialog can act on this pending query.
                RequestHandle handle = new GroupManager(ac).queryGroup(id, new ResponseCallback(this));

                // 显示ProgressDialog
                searchProgressDialog = ViewUtil.createProgressDialog(getActivity());
                searchProgressDialog.setMessage(getString(R.string.add_group_entry_searching));
                searchProgressDialog.setOnCancelListener(new DialogCancelListener(this, handle));
                searchProgressDialog.show();

                break;
            }
        }
    }

    /**
     * Used only for the search; the create flow uses the base class progress dialog via
     * showProgressDialog and dismissProgressDialog.
     */
    private ProgressDialog searchProgressDialog;

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // A reply can arrive after the fragment is detached; in that case nothing is touched, to
        // avoid using a missing activity.
        if (!isAdded()) {
            return;
        }
        switch (response.getHeader().getType()) {
            // Handled as the create result: a GroupListResp with code 1 means success. Any other
            // code, or missing data, dismisses the progress dialog and shows the error from the
            // response.
            case 256: {
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    showShortToast(R.string.add_group_entry_add_successful);

                    // The result intent stays null when no group or a null first group comes back,
                    // so the caller then gets no group_id extra.
                    Intent data = null;
                    List<GroupInfo2> groups = resp.getGroups();
                    if (groups != null && !groups.isEmpty()) {
                            GroupInfo2 info = groups.get(0);
                            if (info != null) {
                                data = new Intent();
                                data.putExtra("group_id", GroupManager.getGroupNumber(info));
                            }
                    }

                    finishWithResult(data);
                } else {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }

            // Search result. The search dialog is dismissed first, so it closes on both success
            // and failure.
            case 258:
                if (searchProgressDialog != null && searchProgressDialog.isShowing()) {
                    searchProgressDialog.dismiss();
                }

                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<GroupInfo2> groups = resp.getGroups();
                    if (groups != null && !groups.isEmpty()) {
                        GroupInfo2 info = groups.get(0);
                        List<GroupMember> members = resp.getRelations();
                        String json = null;
                        // Members are serialized to JSON only when present; otherwise null is
                        // passed on to the info screen.
                        if (members != null && !members.isEmpty()) {
                            json = GsonProvider.getGson().toJson(members);
                        }

                        if (info != null) {
                            Intent intent = GroupInfo.createSearchIntent(getActivity(), GroupManager.getGroupNumber(info),
                                    info.toJson(), json);
                            startActivityForResult(intent, 1);
                            // This break leaves the switch, skipping the error line below. Every
                            // other path, such as code 1 with an empty group list, falls through
                            // to showErrorMessage.
                            break;
                        }
                    }
                }
                ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                break;

            default:
                break;
        }
    }
}
