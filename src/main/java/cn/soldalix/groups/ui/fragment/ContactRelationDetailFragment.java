/*
 * A single-text editor that renames a contact's relation, or the contact itself, within a group.
 * onCreate copies all identifiers from the arguments and closes the screen when relationId or
 * contactId is blank. returnText closes at once if the text is unchanged. Otherwise it wraps the
 * edit in a one-element UserInfo2 list and sends modifyUser with the group type. Reply type 2055
 * with code 1 closes with an empty result intent; any other outcome shows the server error.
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
 * 联系人子关系编辑界面
 */
public final class ContactRelationDetailFragment extends EditSingleTextFragment {

    /**
     * All identifier fields come straight from the arguments in onCreate and are copied onto the
     * outgoing UserInfo2 unchanged.
     */
    private String relationId;
    private String groupNumber;
    private String contactId;
    /**
     * Original text shown in the editor; returnText compares the new content against it to skip
     * unneeded requests.
     */
    private String text;
    private String type;
    private String groupType;
    /**
     * Id of the child relation that type values other than "4" rename.
     */
    private String childRelationId;

    public static int pageSize = 20;

    public static ContactRelationDetailFragment newInstance(Bundle data) {
        ContactRelationDetailFragment f = new ContactRelationDetailFragment();
        f.setArguments(data);
        return f;
    }

    @Override
    protected void returnText(String content) {
        // Unchanged content, including both values being null, closes the editor without a
        // request.
        if (StringUtils.equalsNullSafe(content, text)) {
            popOrFinish();
            return;
        }

        SchoolClassInfo.UserInfo2 contact = new SchoolClassInfo.UserInfo2();
        contact.setId(relationId);
        contact.setGroupId(groupNumber);
        contact.setUserId(contactId);
        contact.setUserType(type);
        // Type "4" puts the new text on the contact's own name. Any other type sends it as a
        // single child relation carrying childRelationId and status "1", leaving the contact name
        // unset.
        if ("4".equals(type)) {
            contact.setName(content);
        } else {
            SchoolClassInfo.UserInfo2.UserRelation r = new SchoolClassInfo.UserInfo2.UserRelation();
            r.setId(childRelationId);
            r.setName(content);
            r.setStatus("1");
            ArrayList<SchoolClassInfo.UserInfo2.UserRelation> child = new ArrayList<SchoolClassInfo.UserInfo2.UserRelation>();
            child.add(r);
            contact.setUserRelations(child);
        }
        // modifyUser takes a list, so the single edited contact is wrapped in a one-element list.
        ArrayList<SchoolClassInfo.UserInfo2> updateContact = new ArrayList<SchoolClassInfo.UserInfo2>();
        updateContact.add(contact);

        initHandler();
        new SchoolGroupTransport(getActivity())
                .modifyUser(updateContact, groupType, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
        // The dialog stays up until onMessageReceived dismisses it on a reply.
        showProgressDialog(getString(R.string.submitting_data), false);
    }

    @Override
    protected void onMessageReceived(TransportResponse message) {
        super.onMessageReceived(message);
        if (!isAdded()) {
            return;
        }

        // The dialog is dismissed for every reply type before the switch, so even unhandled types
        // clear it.
        dismissProgressDialog();
        switch (message.getHeader().getType()) {
            case 2055:
                GroupListResp response = (GroupListResp)message.getData();
                // Code 1 is success; the empty Intent tells the caller something changed.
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
        relationId = data.getString("relation_id");
        groupNumber = data.getString("group_number");
        contactId = data.getString("contact_id");
        text = data.getString("text");
        type = data.getString("type");
        groupType = data.getString("group_type");
        childRelationId = data.getString("child_relation_id");

        // Both ids are required to build the update, so missing either closes the screen before
        // any editing.
        if (StringUtils.isBlank(relationId) || StringUtils.isBlank(contactId)) {
            popOrFinish();
        }
    }

}
