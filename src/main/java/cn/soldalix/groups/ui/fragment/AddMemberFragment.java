/*
 * Adds the picked group members to a target group and reports when that is done. onCreate reads
 * the target group number and name from the arguments. showExistingTip puts a footer under the
 * list that names the target group. submitMembers turns the picked members into UserInfo2 records,
 * sends them through SchoolGroupTransport.updateRelation and shows a progress dialog.
 * onMessageReceived handles the reply. On failure it shows an error. On success it sends a local
 * broadcast with the target group number and finishes.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.extend.school.model.SchoolClassInfo.UserInfo2;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 增加成员
 */
public final class AddMemberFragment extends BaseSubmitListFragment {

    /**
     * Both values come from the arguments in onCreate and stay null when no arguments were set.
     * toGroupName is used only for the footer tip, and toGroupNumber is the group the members are
     * added to.
     */
    private String toGroupName;
    private String toGroupNumber;

    /**
     * 创建一个设置AddMemberFragment Fragment对象
     *
     * @param arg 参数
     */
    public static AddMemberFragment newInstance(Bundle arg) {
        AddMemberFragment f = new AddMemberFragment();
        f.setArguments(arg);
        return f;
    }

    @Override
    protected final void submitMembers(ArrayList<GroupMember> members, boolean startFriendChat) {

        // A null or empty selection sends no request and shows no progress dialog.
        if (members == null || members.isEmpty()) {
            return;
        }

        ArrayList<UserInfo2> infos = new ArrayList<UserInfo2>();
        for (GroupMember m : members) {
            UserInfo2 u = new UserInfo2();
            // Each record takes the target group number from onCreate, so a null target is sent as
            // is.
            u.setGroupId(toGroupNumber);
            u.setUserId(m.getUserId());
            // The extension field carries the group the member was picked from, so the server gets
            // both the source group and the target group.
            u.setExtension(m.getGroupId());
            infos.add(u);
        }

        initHandler();
        SchoolGroupTransport s = new SchoolGroupTransport(getActivity().getApplicationContext());
        // The relation update is sent as the current user, and its reply comes back through the
        // ResponseCallback to onMessageReceived.
        s.updateRelation(infos, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
        showProgressDialog(getString(R.string.submitting_data), true);
    }
    /**
     * 处理接收到的任务
     *
     * @param response 接收到的响应对象
     */
    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // A reply that arrives after the fragment is detached is dropped, so the code below never
        // touches a missing activity.
        if (!isAdded()) {
            return;
        }

        switch (response.getHeader().getType()) {
            case 2057: {
                GroupListResp r = (GroupListResp) response.getData();
                // Only a non-null body with code 1 counts as success. A missing body or any other
                // code dismisses the dialog and shows the error taken from the response.
                if (r == null || r.getCode() != 1) {
                    //错误处理
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
                }

                // 发送广播
                Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.ADD_PERSON");
                intent.putExtra("group_number", toGroupNumber);
                GroupManager.sendLocalBroadcast(getActivity(), intent);
                // Finishes with no result data. The broadcast is the only place the change is
                // announced.
                finishWithResult((Intent) null);
            }
            break;

            default:
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            toGroupNumber = args.getString("to_group_number");
            toGroupName = args.getString("to_group_name");
        }
    }

    @Override
    protected final void showExistingTip() {
        // The footer is added only when a target group name was passed, and the text names that
        // group.
        if (!StringUtils.isBlank(toGroupName)) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_tip, getListView(), false);
            TextView tipText = (TextView) view.findViewById(R.id.tip);
            tipText.setText(getString(R.string.add_member_existed_tip, toGroupName));
            getListView().addFooterView(view);
        }
    }
}
