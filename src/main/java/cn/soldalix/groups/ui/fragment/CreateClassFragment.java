/*
 * Turns the join-application form inherited from ApplyJoinFragment into a class-creation request.
 * onActivityCreated copies school, campus, year, name and logo values from the arguments into
 * fields. submitForm attaches them as a SchoolGroup of type "2" to the first of the inherited
 * apply requests and sends addGroupClass with this fragment as callback. onMessageReceived handles
 * the type 2049 reply: on code 1 it opens AddMembersEntry for the first returned group and
 * finishes, otherwise it shows the error.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.extend.school.model.SchoolClassInfo;
import cn.soldalix.groups.extend.school.ui.joinclass.ApplyJoinFragment;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.AddMembersEntry;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建班级
 *
 */
public final class CreateClassFragment extends ApplyJoinFragment {

    /**
     * Passes the caller's bundle through unchanged; onActivityCreated reads the keys schoolType,
     * year, campusId, group_name, school_id and avatar from it.
     */
    public static CreateClassFragment newInstance(Bundle args) {
        CreateClassFragment f = new CreateClassFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }
        int requestId = response.getHeader().getType();
        switch (requestId) {
            case 2049: {
                // The progress dialog shown by submitForm is closed for every 2049 reply, success
                // or not.
                dismissProgressDialog();
                GroupListResp rs = (GroupListResp) response.getData();
                if (rs != null && rs.getCode() == 1) {
                     //申请已成功提交
                     List<GroupInfo2> groups = rs.getGroups();
                     // A code 1 reply with no groups only closes the dialog and does nothing more,
                     // leaving the form open.
                     if (groups != null && !groups.isEmpty()) {
                         GroupInfo2 group = groups.get(0);

                         String userId = UserInfo.getInstance().getUserId();
                         List<GroupMember> members = rs.getRelations();
                         if (members != null && !members.isEmpty()) {
                             for (GroupMember m : members) {
                                 if (m != null && StringUtils.equalsNullSafe(userId, m.getUserId())) {
                                     String state = m.getStatus();
                                     if (!"d".equals(state)) {
                                         break;
                                     }
                                 }
                             }
                         }
                         if (group != null) {
                             // Only the first returned group is used: its numeric id, group id,
                             // name and type go to AddMembersEntry, and then this screen finishes
                             // with an empty result intent.
                             Intent intent = AddMembersEntry.newIntent(getActivity(), String.valueOf(group.getId())
                                             ,group.getGroupId(), group.getName(),group.getType(), null);
                             startActivity(intent);
                             finishWithResult(new Intent());
                         }
                     }
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    //申请提交失败
                }
            }
            break;
        }
    }

    //region 重载函数
    @Override
    protected int getApplyTitleResId() {
        return R.string.class_info_create_title;
    }

    @Override
    protected String getDefaultIdentity() {
        return "2";
    }



    private String schoolType;
    private String campusId;
    private String year;
    private String groupName3;
    private String schoolId;
    private String avatar;
    @Override
    protected void submitForm() {
        // buildApplyRequests comes from ApplyJoinFragment; a null or empty list means no request
        // is sent and no dialog is shown.
        ArrayList<SchoolClassInfo.UserInfo2> applyRequests = buildApplyRequests();
        if (applyRequests == null || applyRequests.isEmpty()) {
            return;
        }

        SchoolClassInfo.UserInfo2.SchoolGroup schoolGroup = new SchoolClassInfo.UserInfo2.SchoolGroup();
        // Each field is set only when non-blank, so the others stay unset in the request;
        // school_id must be numeric, because Long.parseLong throws NumberFormatException
        // otherwise.
        if (!StringUtils.isBlank(campusId)) {
            schoolGroup.setCampusId(campusId);//campus_id
        }
        if (!StringUtils.isBlank(schoolId)) {
            schoolGroup.setSchoolId(Long.parseLong(schoolId));//school_id
        }
        if (!StringUtils.isBlank(schoolType)) {
            schoolGroup.setSchoolType(schoolType);    //school_type
        }
        if (!StringUtils.isBlank(year)) {
            schoolGroup.setYear(year);    //year
        }
        if (!StringUtils.isBlank(groupName3)) {
            schoolGroup.setName(groupName3);    //name
        }
        if (!StringUtils.isBlank(avatar)) {
            schoolGroup.setLogo(avatar);    //logo
        }
        schoolGroup.setType("2");    //type

        // Only the first request carries the group description; any further requests go out
        // without it.
        applyRequests.get(0).setGroup(schoolGroup);

        SchoolGroupTransport transport = new SchoolGroupTransport(getActivity().getApplicationContext());
        transport.addGroupClass(applyRequests, UserInfo.getInstance().getUserId(), this);
        showProgressDialog(getString(R.string.submitting_data), true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        schoolType = bundle.getString("schoolType");//school_type
        year = bundle.getString("year");
        // campusId is overwritten only when the key exists, so a missing key leaves the field
        // unchanged.
        if (bundle.containsKey("campusId")) {
            campusId = bundle.getString("campusId");    //campus_id
        }
        groupName3 = bundle.getString("group_name");//班级名字
        schoolId = bundle.getString("school_id");//school_id
        avatar   = bundle.getString("avatar");
    }

}
