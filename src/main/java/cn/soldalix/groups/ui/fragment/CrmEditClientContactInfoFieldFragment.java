/*
 * Edits one field of a CRM client contact and submits it as a single-member update. The type
 * argument picks the field: 0 sets the name, 2 the mobile, 1 and 3 a MetaData entry whose obj is
 * the text. returnText sends the request behind a progress dialog, and a successful reply
 * broadcasts a contact change and finishes with the entered text, plus the new MetaData as JSON
 * when one was created.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.util.Logger;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑企业通讯录里面一些字段
 */
public final class CrmEditClientContactInfoFieldFragment extends EditSingleTextFragment {

    private String groupNumber;
    /**
     * Defaults to 1 when the arguments lack it; values outside 0 to 3 submit a member with only
     * its id and group set.
     */
    private int type;
    /**
     * Blank means a new metadata entry is created; otherwise it holds the id of the entry being
     * edited.
     */
    private String metaDataId;
    private String relationId;

    public static CrmEditClientContactInfoFieldFragment newInstance(Bundle bundle) {
        CrmEditClientContactInfoFieldFragment f = new CrmEditClientContactInfoFieldFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            groupNumber = data.getString("group_number");
            type = data.getInt("type", 1);
            relationId = data.getString("relation_id");
            metaDataId = data.getString("meta_data_id");
        }
    }

    /**
     * 返回编辑的文本
     *
     * @param text 编辑的文本
     */
    @Override
    protected void returnText(String text) {
        GroupMember gm = new GroupMember();
        try {
            // A missing or non-numeric relationId is only logged; the member is still sent without
            // an id.
            gm.setId(Long.parseLong(relationId));
        } catch (Exception e) {
            Logger.error("CRMEditClientContactInfoFieldFragment", "parseLong error", e);
        }
        gm.setGroupId(groupNumber);
        if (type == 0) {
            gm.setName(text);
        } else if (type == 2) {
            gm.setMobile(text);
        } else if (type == 1 || type == 3) {
            MetaData metaData = new MetaData();
            metaData.setObj(text);
            // An existing entry is addressed by id alone, with no meta type; a new one gets m_job
            // for type 1 or m_mail for type 3.
            if (!StringUtils.isBlank(metaDataId)) {
                try {
                    metaData.setId(Long.parseLong(metaDataId));
                } catch (Exception e) {
                    Logger.error("CRMEditClientContactInfoFieldFragment", "parseLong error", e);
                }
            } else {
                if (type == 1) {
                    metaData.setMetaType("m_job");
                } else if (type == 3) {
                    metaData.setMetaType("m_mail");
                }
            }
            List<MetaData> list = new ArrayList<MetaData>(1);
            list.add(metaData);
            gm.setMetaDatas(list);
        }
        List<GroupMember> list = new ArrayList<GroupMember>(1);
        list.add(gm);

        initHandler();
        showProgressDialog(getString(R.string.submitting_data), false);
        CrmManager manager = new CrmManager(getActivity().getApplicationContext());
        manager.addClientMembers(list, groupNumber, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
    }

    /**
     * 消息接收广播
     *
     * @param response 接收到的消息实体
     */
    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }
        switch (response.getHeader().getType()) {
            // Reply read as a GroupListResp with code 1 as success; otherwise the dialog is hidden
            // and an error shown, leaving the screen open.
            case 4100:
                GroupListResp r = (GroupListResp) response.getData();
                if (r == null || r.getCode() != 1) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    break;
                } else {
                    // Sent on every successful reply, whichever field was edited.
                    Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.CRM_CONTACT_DATA_CHANGED");
                    CrmManager.sendLocalBroadcast(getActivity(), intent);
                    Intent data = new Intent();
                    data.putExtra("text", getInputText());

                    // 新添加元数据
                    if (StringUtils.isBlank(metaDataId) && (type == 3 || type == 1)) {
                        List<MetaData> metaDataList = r.getMetaDatas();
                        if (metaDataList != null && !metaDataList.isEmpty()) {
                            MetaData metaData = metaDataList.get(0);
                            if (metaData != null) {
                                data.putExtra("json_string", metaData.toJson());
                            }
                        }
                    }

                    finishWithResult(data);
                }
                break;
        }
    }
}
