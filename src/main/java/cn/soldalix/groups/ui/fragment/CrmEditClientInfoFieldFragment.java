/*
 * Edits one basic field of a CRM client and submits it. editType chooses the request: 0 and 1 send
 * a client update carrying the description or name under the parsed groupId, 2 sends an m_scale
 * MetaData modification for groupNumber. Each submission shows a progress dialog; a failed reply
 * hides it and shows an error, while a successful one finishes the screen. Update replies return
 * the entered text and a name change is also broadcast, while modification replies finish with a
 * null Intent.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.ClientListResponse;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑企业通讯录基本信息字段
 */
public final class CrmEditClientInfoFieldFragment extends EditSingleTextFragment {

    private static final String TAG = "CRMEditClientInfoFieldFragment";

    /**
     * Numeric text, parsed into the GroupInfo2 id for name and description updates.
     */
    private String groupId;
    /**
     * Used as the scale MetaData extension and in the name-change broadcast.
     */
    private String groupNumber;

    private int editType; // 编辑客户信息类型 0 表示编辑客户简介，1 表示客户名称，2 表示客户规模

    /**
     * Fragments created without arguments keep this default.
     */
    public CrmEditClientInfoFieldFragment() {
        editType = 0;
    }

    public static CrmEditClientInfoFieldFragment newInstance(Bundle bundle) {

        CrmEditClientInfoFieldFragment f = new CrmEditClientInfoFieldFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            groupId = data.getString("group_id");
            groupNumber = data.getString("group_number");
            editType = data.getInt("edit_type", 0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The scale field hides the remaining-character counter; other types keep it.
        if (editType == 2) {
            getEditView().getRemainCountView().setVisibility(View.GONE);
        }
        // In single-panel layout the keyboard is shown at once and the window pans instead of
        // resizing.
        if (!isDualPanel()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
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
            // Reply read as a GroupListResp with code 1 as success; the result text comes from
            // getInputText(), and only editType 1 also broadcasts EDIT_GROUP_NAME with the group
            // number and new name.
            case 4097: {
                GroupListResp r = (GroupListResp) response.getData();
                if (r == null || r.getCode() != 1) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    break;
                }

                Intent data = new Intent();
                data.putExtra("text", getInputText());

                if (editType == 1) {
                    Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.EDIT_GROUP_NAME");
                    intent.putExtra("group_number", groupNumber);
                    intent.putExtra("group_name", getInputText());
                    GroupManager.sendLocalBroadcast(getActivity(), intent);
                }

                finishWithResult(data);
                break;
            }
            // Reply read as a ClientListResponse; success finishes with a null Intent, so the
            // caller gets no text back.
            case 4099: {
                ClientListResponse r = (ClientListResponse) response.getData();
                if (r == null || r.getCode() != 1) {
                    dismissProgressDialog();
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    break;
                }
                finishWithResult((Intent) null);
                break;
            }
        }
    }

    /**
     * 返回编辑的文本
     *
     * @param text 编辑的文本
     */
    @Override
    protected void returnText(String text) {
        // editType values other than 0, 1 and 2 send nothing and show no dialog.
        if (editType == 1) {
            GroupInfo2 groupInfo = new GroupInfo2();
            groupInfo.setName(text);
            // A missing or non-numeric groupId is only logged; the update is still sent without an
            // id.
            try {
                groupInfo.setId(Long.parseLong(groupId));
            } catch (Exception e) {
                Logger.error(TAG, "parseLong error", e);
            }
            initHandler();
            showProgressDialog(getString(R.string.submitting_data), false);
            CrmManager manager = new CrmManager(getActivity().getApplicationContext());
            manager.updateClient(groupInfo, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
        } else if (editType == 2) {
            // Scale is sent as metadata keyed by the group number in extension, not through
            // updateClient.
            MetaData metaData = new MetaData();
            metaData.setMetaType("m_scale");
            metaData.setExtension(groupNumber);
            metaData.setObj(text);
            List<MetaData> metaDatas = new ArrayList<MetaData>(1);
            metaDatas.add(metaData);

            initHandler();
            showProgressDialog(getString(R.string.submitting_data), false);
            CrmManager manager = new CrmManager(getActivity().getApplicationContext());
            manager.modifyClients(metaDatas, groupNumber, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
        } else if (editType == 0) {
            GroupInfo2 groupInfo2 = new GroupInfo2();
            groupInfo2.setDescription(text);
            try {
                groupInfo2.setId(Long.parseLong(groupId));
            } catch (Exception e) {
                Logger.error(TAG, "parseLong error", e);
            }
            initHandler();
            showProgressDialog(getString(R.string.submitting_data), false);
            CrmManager manager = new CrmManager(getActivity().getApplicationContext());
            manager.updateClient(groupInfo2, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
        }
    }
}
