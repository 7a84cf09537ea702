/*
 * A single-text editor for one group info field, sent through addGroupMemberWithName. The type
 * argument, read in onActivityCreated, decides which of two text parameters carries the input.
 * Reply type 263 with code 1 closes the screen, and for type 0 it first broadcasts the new group
 * name with the group number. Any other code dismisses the progress dialog and shows the server
 * error.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 编辑班群信息字段编辑界面
 */
public final class EditGroupInfoFieldFragment extends EditSingleTextFragment {
    /**
     * Numeric group id as text; returnText parses it into a long for the request.
     */
    private String groupId;
    /**
     * Sent only in the name-change broadcast, so listeners can tell which group was renamed.
     */
    private String groupNumber;
    // 为0时提交成功后广播群名称变更,为1时内容作为第二个字段提交
    private int type = 0;

    public static EditGroupInfoFieldFragment newInstance(Bundle data) {
        EditGroupInfoFieldFragment f = new EditGroupInfoFieldFragment();
        f.setArguments(data);
        return f;
    }

    @Override
    protected void returnText(String content) {
        // For type 1 the content is sent as the second text parameter with the first null; any
        // other type sends it as the first and leaves the second null.
        String own = null;
        String manager;
        if (type == 1) {
            manager = null;
            own = content;
        } else {
            manager = content;
        }

        // A null or non-numeric groupId makes parseLong throw; the exception is logged and neither
        // a request nor a progress dialog follows.
        try {
            initHandler();
            GroupManager manager1 = new GroupManager(getActivity().getApplicationContext());
            manager1.addGroupMemberWithName(Long.parseLong(groupId), manager, own,
                    UserInfo.getInstance().getUserId(), new ResponseCallback(this));
            showProgressDialog(getString(R.string.submitting_data), false);
        } catch (Exception e) {
            Logger.error("EditGroupInfoFieldFragment", "updateGroupInfo error", e);
        }
    }

    @Override
    protected void onMessageReceived(TransportResponse message) {
        super.onMessageReceived(message);
        if (!isAdded()) {
            return;
        }
        switch (message.getHeader().getType()) {
            // Reply type 263 is the result of the field update; other types are left to the base
            // class.
            case 263:
                GroupListResp resp = (GroupListResp)message.getData();
                if (resp != null && resp.getCode() == 1) {
                    // group_name is taken from getInputText(), not from the content passed to
                    // returnText.
                    if (type == 0) {
                        Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.EDIT_GROUP_NAME");
                        intent.putExtra("group_number", groupNumber);
                        intent.putExtra("group_name", getInputText());
                        GroupManager.sendLocalBroadcast(getActivity(), intent);
                    }

                    finishWithResult(null);
                } else {
                    // The dialog is dismissed only on failure; on success the screen closes
                    // instead.
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), message, 0);
                }
                break;
        }
    }

    /**
     * Arguments are read here rather than in onCreate, so type is 0 and both ids are null until
     * the activity is created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getInt("type", 0);
            groupId = bundle.getString("group_id");
            groupNumber = bundle.getString("group_number");
        }
    }
}
