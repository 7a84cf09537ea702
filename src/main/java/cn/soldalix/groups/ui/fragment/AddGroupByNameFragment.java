/*
 * Screen for creating a group from a typed name. The title bar's right button checks the trimmed
 * name and sends an add request whose callback routes back to this fragment. onMessageReceived
 * handles the reply. Success finishes the screen with the new group's number as a result extra.
 * Failure closes the progress dialog and shows the error.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.List;

/**
 * 加入社群
 */
public final class AddGroupByNameFragment extends BaseFragment implements View.OnClickListener {

    private CountEditTextView nameInput;

    public static AddGroupByNameFragment newInstance(Bundle bundle) {
        AddGroupByNameFragment fragment = new AddGroupByNameFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.edit_single_text, container, false);
    }

    @Override
    protected void onMessageReceived(TransportResponse http) {
        super.onMessageReceived(http);
        // The base handler always runs first. The rest is skipped once the fragment is detached,
        // because the steps below use the host activity.
        if (!isAdded()) {
            return;
        }
        // Only response type 256 is acted on here; any other type gets no handling beyond the base
        // call above.
        switch (http.getHeader().getType()) {
            case 256:
                GroupListResp r = (GroupListResp) http.getData();
                if (r != null && r.getCode() == 1) {
                    showShortToast(R.string.add_group_entry_add_successful);
                    // Stays null when the reply has no groups or its first entry is null, so
                    // finishWithResult then gets no result data.
                    Intent intent = null;
                    List<GroupInfo2> groups = r.getGroups();
                    if (groups != null && !groups.isEmpty()) {
                        GroupInfo2 info = groups.get(0);
                        if (info != null) {
                            intent = new Intent();
                            // Only the first group in the reply is used, and its number is read
                            // through GroupManager.getGroupNumber.
                            intent.putExtra("group_id", GroupManager.getGroupNumber(info));
                        }
                    }
                    finishWithResult(intent);
                } else {
                    // Any reply without code 1, including a null body, closes the dialog so the
                    // user can try again.
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), http,0);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // Whitespace-only input trims to an empty string and is rejected with the same hint
            // the input field shows.
            String name = nameInput.getEditText().getText().toString().trim();
            if (Utility.isEmpty(name)) {
                showShortToast(getString(R.string.hint_input_what, getString(R.string.add_group_name_toast)));
            } else {
                initHandler();
                GroupInfo2 info = new GroupInfo2();
                info.setName(name);
                info.setStatus("1");
                new GroupManager(getActivity().getApplicationContext()).addGroupInfo(info, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
                // The dialog opens after the request is issued and stays open until the reply
                // finishes the screen or dismisses it.
                showProgressDialog(getString(R.string.add_group_entry_adding), false);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setTitle(this, R.string.join_add_group);
        ViewUtil.showLeftBackButton(view,this);
        ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
        nameInput = (CountEditTextView) view.findViewById(R.id.edit);
        nameInput.setHintText(getString(R.string.hint_input_what, getString(R.string.add_group_name_toast)));
        // Limits the name to 10 characters through the view's own length limit.
        nameInput.setLimitByLength(10);
    }
}
