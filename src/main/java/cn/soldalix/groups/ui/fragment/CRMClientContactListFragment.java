/*
 * Shows one CRM client's contacts as a list, built on the inherited member-list fragment. onCreate
 * reads the client number from the "group_number" argument, and that number keys both the network
 * query and the member request key. Replies of type 4098 are copied into a new list and passed to
 * setMembers; removeRemovedMembers then fills each member's subject from its "m_job" metadata. The
 * list is requested again after a contact is added through the title add button (request code 2)
 * and whenever the local broadcast CRM_CONTACT_DATA_CHANGED arrives. The receiver for that
 * broadcast is registered in onActivityCreated and unregistered in onDestroyView.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.CRMClientContactInfo;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

public final class CRMClientContactListFragment extends GroupMembersFragment {

    /**
     * Client number from the "group_number" argument. It stays null when no arguments were set and
     * is passed unchanged to the query, the request key and both contact-info intents.
     */
    private String groupNumber;
    /**
     * Non-null only between onActivityCreated and onDestroyView. It is cleared after
     * unregistering, so a later onDestroyView does not unregister it twice.
     */
    private BroadcastReceiver receiver;

    /**
     * The arguments should carry "group_number", because onCreate reads the client number from
     * there.
     */
    public static CRMClientContactListFragment newInstance(Bundle args) {
        CRMClientContactListFragment f = new CRMClientContactListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.crm_client_contact_list, container, false);
    }

    @Override
    protected final RequestHandle requestMembers(long id) {
        // Also called with 0 from onActivityResult and from the broadcast receiver. The id
        // parameter is not used: the query depends only on groupNumber and the current user id,
        // and the reply goes to a callback bound to this fragment.
        Context context = getActivity().getApplicationContext();
        return new CrmManager(context).queryGroupUsers
                (groupNumber, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
    }


    /**
     * Runs the inherited filtering first. It then sets each member's subject to the object of its
     * "m_job" metadata entry; if a member has several such entries, the last one wins. Null
     * members, members without metadata, and a null or empty list pass through unchanged.
     */
    @Override
    protected final List<GroupMember> removeRemovedMembers(List<GroupMember> groupMembers) {
        List<GroupMember> members = super.removeRemovedMembers(groupMembers);
        if (members != null && !members.isEmpty()) {
            for (GroupMember member : members) {
                if (member == null) {
                    continue;
                }
                List<MetaData> metaDatas = member.getMetaDatas();
                if (metaDatas == null || metaDatas.isEmpty()) {
                    continue;
                }
                for (MetaData metaData : metaDatas) {
                    // The literal is on the left, so a metadata entry with a null type is skipped
                    // instead of throwing.
                    if ("m_job".equals(metaData.getMetaType())) {
                        member.setSubject(metaData.getObj());
                    }
                }
            }
        }
        return members;
    }

    @Override
    protected final boolean isSearchMode() {
        return false;
    }

    @Override
    protected final String getMemberRequestKey() {
        // Built from the same user id and groupNumber that requestMembers sends with the query.
        return CrmManager.contactsTableName(UserInfo.getInstance().getUserId(), groupNumber);
    }

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // The superclass handling runs even when detached. This guard keeps the code below from
        // touching getActivity() once the fragment is no longer added.
        if (!isAdded()) {
            return;
        }
        switch (response.getHeader().getType()) {

            case 4098: {
                GroupListResp resp = (GroupListResp) response.getData();
                // Only code 1 counts as success. A null payload or any other code shows an error
                // and leaves the current list as it is.
                if (resp == null || resp.getCode() != 1) {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                } else {
                    List<GroupMember> members = resp.getRelations();
                    if (members == null || members.isEmpty()) {
                        // An empty or missing relation list clears the displayed list by passing
                        // null.
                        setMembers((List<GroupMember>) null);
                    } else {
                        // setMembers receives a fresh ArrayList holding the same members, not the
                        // list object taken from the response.
                        List<GroupMember> list = new ArrayList<GroupMember>();
                        list.addAll(members);
                        setMembers(list);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected final void updateGroupName(String msg) {
        ViewUtil.setSubTitle(this, StringUtils.nullToEmpty(msg));
    }

    @Override
    protected final void addHeaderItems() {
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each broadcast runs requestMembers(0), so the list reloads whenever contact data changes
        // elsewhere.
        receiver = new DataChangedReceiver();
        CrmManager.registerLocalReceiver(getActivity(), receiver,
                new IntentFilter("cn.jalrovo.gz.yuyan.action.CRM_CONTACT_DATA_CHANGED"));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every non-OK result, including a cancel, is left to the superclass.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // a contact was added
            case 2: {
                requestMembers(0);
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            // Request code 2 is matched in onActivityResult and triggers a reload after the
            // contact screen returns OK.
            startActivityForResult(CRMClientContactInfo.newIntent(getActivity(), groupNumber), 2);
        } else {
            super.onClick(v);
        }
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupNumber = bundle.getString("group_number");
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (receiver != null) {
            CrmManager.unregisterLocalReceiver(getActivity(), receiver);
            receiver = null;
        }
    }

    @Override
    public final synchronized void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Rows without a member, or members with a null id, do nothing. Otherwise the detail
        // screen receives the id as a string plus the member serialised with toJson.
        GroupMember gm = (GroupMember) adapterView.getItemAtPosition(i);
        if (gm != null) {
            Long memberId = gm.getId();
            if (memberId != null) {
                startActivity(CRMClientContactInfo.newIntent(getActivity(), groupNumber,
                        String.valueOf(memberId), gm.toJson()));
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setTitle(this, R.string.crm_client_info_contacts);
        ViewUtil.showRightImageButton(view, R.drawable.ic_add, this);
    }

    /**
     * Registered only for the CRM_CONTACT_DATA_CHANGED action, and it simply re-requests the
     * member list.
     */
    private final class DataChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestMembers(0);
        }
    }
}
