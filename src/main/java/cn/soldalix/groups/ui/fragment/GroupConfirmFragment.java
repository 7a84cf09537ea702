/*
 * Collects a mobile number and verification code through the inherited input flow and submits them
 * for the user whose id arrives in the "group_id" argument. newInstance stores the arguments,
 * onActivityCreated reads the id, and verifyMobileCode must run after that because it parses the
 * id. A type 6 response with code 1 finishes with the number as the "text" extra; any other result
 * for that type shows an error.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.UserBatchRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public final class GroupConfirmFragment extends RegisterInputMobileFragment {

    private String groupId;
    private String title;

    public static GroupConfirmFragment newInstance(String groupId, String title) {
        GroupConfirmFragment fragment = new GroupConfirmFragment();
        Bundle args = new Bundle();
        args.putString("group_id", groupId);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void verifyMobileCode(String number, String code) {
        this.title = number;
        UserBatchRequest u = new UserBatchRequest();
        ArrayList<UserBatchRequest.UserInfo2> mList = new ArrayList<UserBatchRequest.UserInfo2>();
        UserBatchRequest.UserInfo2 userInfo2 = new UserBatchRequest.UserInfo2();
        // Throws NumberFormatException if the id is null or not numeric.
        userInfo2.setId(Long.parseLong(groupId));
        userInfo2.setMobile(title);
        userInfo2.setValidateCode(code);
        userInfo2.setStatus("1");
        mList.add(userInfo2);
        u.setUsers(mList);

        initHandler();
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setUserId(groupId);
        contactInfo.setMobile(title);
        UserManager manager = new UserManager(getActivity());
        manager.submitUserProfile(u, contactInfo, new ResponseCallback(this));
    }

    @Override
    protected final void setupTitle(View view, String title) {
        ((TextView) view.findViewById(R.id.title_text)).setText(StringUtils.nullToEmpty(title));
        ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
    }

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // The reply can arrive after the fragment is detached, when getActivity may be null, so
        // handling stops here.
        if (!isAdded()) {
            return;
        }

        switch (response.getHeader().getType()) {
            case 6:
                BaseResponse data = (BaseResponse) response.getData();
                if (data != null && data.getCode() == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("text", title);
                    finishWithResult(intent);
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
    }
}
