/*
 * A single-text editor that renames a group contact. onCreate copies the identifiers from optional
 * arguments and finishes the host activity when relationId or contactId is blank. returnText
 * closes if the text is unchanged; otherwise it sends one UserInfo2 carrying the new name through
 * modifyUser. Reply 2055 with code 1 closes with an empty result; any other code shows the server
 * error.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.extend.school.model.SchoolClassInfo;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 联系人关系编辑界面
 */
public final class ContactRelationFragment extends EditSingleTextFragment {

    private String type;
    private String groupType;
    private String relationId;
    private String groupNumber;
    private String contactId;
    /**
     * Original text used by returnText to detect that nothing was changed.
     */
    private String text;

    public static ContactRelationFragment newInstance(Bundle data) {
        ContactRelationFragment f = new ContactRelationFragment();
        f.setArguments(data);
        return f;
    }

    @Override
    protected void returnText(String content) {
        // Equal content, null on both sides included, closes without contacting the server.
        if (StringUtils.equalsNullSafe(content, text)) {
            popOrFinish();
            return;
        }

        // Unlike the detail editor, the new text always goes into the contact's name, whatever the
        // type.
        SchoolClassInfo.UserInfo2 contact = new SchoolClassInfo.UserInfo2();
        contact.setId(relationId);
        contact.setGroupId(groupNumber);
        contact.setUserId(contactId);
        contact.setUserType(type);
        contact.setName(content);

        initHandler();
        ArrayList<SchoolClassInfo.UserInfo2> updateContact = new ArrayList<SchoolClassInfo.UserInfo2>();
        updateContact.add(contact);
        new SchoolGroupTransport(getActivity())
                .modifyUser(updateContact, groupType, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
        showProgressDialog(getString(R.string.submitting_data), false);

    }

    @Override
    protected void onMessageReceived(TransportResponse message) {
        super.onMessageReceived(message);
        if (!isAdded()) {
            return;
        }

        // Dismissed before checking the reply type, so every reply ends the progress state.
        dismissProgressDialog();

        switch (message.getHeader().getType()) {
            case 2055:
                GroupListResp response = (GroupListResp)message.getData();
                // Code 1 is success; an empty Intent signals the caller that the name changed.
                if (response != null && response.getCode() == 1) {
                    finishWithResult(new Intent());
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), message, 0);
                }

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Missing arguments leave all ids null, which the blank check then treats as invalid.
        if (data != null) {
            relationId = data.getString("relation_id");
            groupNumber = data.getString("group_number");
            groupType = data.getString("group_type");
            contactId = data.getString("contact_id");
            text = data.getString("text");
            type = data.getString("type");
        }

        if (StringUtils.isBlank(relationId) || StringUtils.isBlank(contactId)) {
            // This finishes the whole host activity rather than popping only this fragment.
            getActivity().finish();
        }
    }

}
