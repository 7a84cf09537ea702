/*
 * Edits a group's name on the server. The inherited text screen passes the confirmed text to
 * returnText, which here submits it as a one-entry batch update instead of returning it at once.
 * onMessageReceived then closes the screen with the new text once the server answers with code 1.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.UserBatchRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.ViewUtil;
import cn.rallatra.android.framework.util.StringUtils;

import java.util.ArrayList;

public final class EditGroupTextFragment extends EditSingleTextFragment {

    public static int MAX_LENGTH = 20;
    /**
     * Read from group_id in onActivityCreated; while it is blank, confirming does nothing.
     */
    public String groupId;
    /**
     * Holds the submitted text so that the success reply can return it as the text extra.
     */
    public String text;

    public static EditGroupTextFragment newInstance(Bundle bundle) {
        EditGroupTextFragment fragment = new EditGroupTextFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void returnText(String text) {
        if (StringUtils.isBlank(groupId)) {
            return;
        }
        this.text = text;
        UserBatchRequest baseData = new UserBatchRequest();
        UserBatchRequest.UserInfo2 userInfo2 = new UserBatchRequest.UserInfo2();
        ArrayList<UserBatchRequest.UserInfo2> requestInfoList = new ArrayList<>();
        // groupId must be numeric, because Long.parseLong throws NumberFormatException otherwise.
        userInfo2.setId(Long.parseLong(groupId));
        userInfo2.setName(text);
        userInfo2.setMode("1");
        requestInfoList.add(userInfo2);
        baseData.setUsers(requestInfoList);

        initHandler();
        // The same id and name also go into a ContactInfo that is passed alongside the request.
        ContactInfo info = new ContactInfo();
        info.setUserId(groupId);
        info.setName(text);
        new UserManager(getActivity()).submitUserProfile(baseData,info,new ResponseCallback(this));
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }
        switch (response.getHeader().getType()) {
            // Type 6 is the only reply handled; a null body or any code other than 1 shows the
            // server error and keeps the screen open.
            case 6: {
                BaseResponse r = (BaseResponse) response.getData();
                if (r != null && r.getCode() == 1) {

                    Intent intent = new Intent();
                    intent.putExtra("text", text);
                    finishWithResult(intent);
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }

            }break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        groupId = args.getString("group_id");
    }

}
