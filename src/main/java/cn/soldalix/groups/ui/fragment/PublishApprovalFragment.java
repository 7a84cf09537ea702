/*
 * Publishes an approval message, or a work assignment when the message type is "1039". The user
 * must pick one approver and may choose carbon-copy members instead of copying everyone. The
 * approver comes back from the GroupMembers screen under request 16384 as one member JSON. The
 * copy list comes back under 16385 as a JSON array plus a "select_all" flag. buildMessage refuses
 * to build while no approver is set. Otherwise it adds the category id and name and a
 * MessagePraise list: one "to" entry, and, when not copying all, a "cc" entry per member and a
 * private flag. The category comes from the arguments in onCreate.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessagePraise;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.util.GsonProvider;
import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.util.Logger;
import cn.rallatra.android.framework.util.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 发布公告——审批类型
 */
public final class PublishApprovalFragment extends PublishMessageFragment {

    /** 是否抄送全部成员 */
    private boolean selectAll = true;

    /** 审批类别ID */
    private String categoryId;

    /** 审批名称 */
    private String categoryName;

    /** 审批人 */
    private TextView approvalPersonView;

    /** 抄送 */
    private TextView keyView;

    /** 抄送人 */
    private TextView valueView;

    /** 抄送人 */
    private List<GroupMember> ccList;

    /** 审批人 */
    private GroupMember selectedApprover;

    /**
     * 生成器
     *
     * @param arguments 参数
     * @return 生成审批类型实例
     */
    public static PublishApprovalFragment newInstance(Bundle arguments) {
        PublishApprovalFragment f = new PublishApprovalFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.publish_approval;
    }

    @Override
    protected MessageInfo buildMessage(boolean createNew) {
        // Without an approver a type-specific toast is shown and null is returned, so the base
        // send flow stops.
        if (selectedApprover == null) {
            if ("1039".equals(getMessageType())) {
                showToast(R.string.please_select_work_to);
            } else {
                showToast(R.string.please_selected_approval_person);
            }
            return null;
        }
        MessageInfo info = super.buildMessage(createNew);
        if (info != null) {
            // categoryId is stored both as the extension string and as a long; Long.parseLong
            // throws NumberFormatException for a null or non-numeric id.
            info.setExtensionType(categoryId);
            info.setTitle(categoryName);
            info.setCategoryId(Long.parseLong(categoryId));
            // 设置approver;
            ArrayList<MessagePraise> praises = new ArrayList<MessagePraise>();
            {
                MessagePraise praise = new MessagePraise();
                praise.setAvatar(selectedApprover.getAvatar());
                praise.setName(selectedApprover.getName());
                praise.setStatus("1");
                // The member's string user id is parsed to a long, so it must be numeric.
                praise.setUserId(Long.parseLong(selectedApprover.getUserId()));
                praise.setType("to");
                praise.setUserType(selectedApprover.getType());
                praises.add(praise);
                info.setToUsers(praises);
            }
            // selectAll is false only when onActivityResult stored a non-empty ccList, so this
            // loop never sees a null list.
            if (!selectAll) {
                for (GroupMember member : ccList) {
                    MessagePraise praise = new MessagePraise();
                    // Entries are added before their fields are set, which works because the list
                    // holds the same objects.
                    praises.add(praise);
                    praise.setUserId(Long.parseLong(member.getUserId()));
                    praise.setName(member.getName());
                    praise.setAvatar(member.getAvatar());
                    praise.setType("cc");
                    praise.setUserType(member.getType());
                }
                info.setToUsers(praises);
                // Copying only chosen members marks the message private with "1"; copying everyone
                // leaves it unset.
                info.setIsPrivate("1");
            }
        }
        return info;
    }

    @Override
    protected String getTitleText() {
        return categoryName;
    }

    @Override
    protected int getHintRes() {
        if ("1039".equals(getMessageType())) {
            return R.string.work_content_hint;
        }
        return super.getHintRes();
    }

    @Override
    protected int getEmptyContentErr() {
        if ("1039".equals(getMessageType())) {
            return R.string.work_content_empty_toast;
        }
        return super.getEmptyContentErr();
    }

    @Override
    protected boolean hasContent() {
        // A chosen approver alone counts as content.
        return selectedApprover != null || super.hasContent();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results go to the base class, leaving the approver and copy list
        // unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 16384: {
                // Blank text or JSON that parses to null keeps any previously chosen approver.
                String value = data.getStringExtra("text");
                if (!StringUtils.isBlank(value)) {
                    selectedApprover = GroupMember.fromJson(value);
                    if (selectedApprover != null) {
                        String name = selectedApprover.getName();
                        approvalPersonView.setText(StringUtils.nullToEmpty(name));
                    }
                }
                break;
            }

            case 16385: {
                // No data or blank text both reset the copy list to all members.
                if (data == null) {
                    ccList = null;
                    valueView.setText(R.string.publish_notice_members_all);
                    selectAll = true;
                    return;
                }
                String value = data.getStringExtra("text");
                if (StringUtils.isBlank(value)) {
                    ccList = null;
                    valueView.setText(R.string.publish_notice_members_all);
                    selectAll = true;
                    return;
                }

                // The flag defaults to false when the picker omits it.
                selectAll = data.getBooleanExtra("select_all", false);
                // The type token carries the element type, so Gson builds GroupMember objects
                // rather than generic maps.
                Type type = new ApproverListType().getType();
                ArrayList<GroupMember> members;
                try {
                    // A parse failure is logged and treated as no list, which falls back to all
                    // members below.
                    members = (ArrayList<GroupMember>) GsonProvider.getGson().fromJson(value, type);
                } catch (Exception e) {
                    Logger.error("PublishApprovalFragment", "at fromJson error", e);
                    members = null;
                }

                // Only a non-empty list with select_all false shows a count, for example 3 members
                // gives the count label with 3; anything else shows all and forces selectAll back
                // to true.
                ccList = members;
                // 没有选择全部的时候才显示
                if (!selectAll && ccList != null && !ccList.isEmpty()) {
                    valueView.setText(getString(R.string.publish_notice_members_fmt, members.size()));
                } else {
                    valueView.setText(R.string.publish_notice_members_all);
                    selectAll = true;
                }
                break;
            }

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.approval_person_view: {
                // Opens single selection for the approver, using select type 1 for message type
                // "1001" and 2 otherwise.
                Intent intent = GroupMembers.createMultiSelectIntent(getActivity(), getGroupId(),
                        getGroupNumber(), getGroupName(), false, null, null);
                if ("1001".equals(getMessageType())) {
                    GroupMembers.setSelectType(intent, 1);
                } else {
                    GroupMembers.setSelectType(intent, 2);
                }
                startActivityForResult(intent, 16384);
            }
            break;

            case R.id.item: {
                // Passes the current copy list's user ids, without duplicates, as the
                // preselection; it stays null when there is no list.
                ArrayList<String> selected = null;
                if (ccList != null && !ccList.isEmpty()) {
                    selected = new ArrayList<String>();
                    for (GroupMember member : ccList) {
                        String number = member.getUserId();
                        if (!selected.contains(number)) {
                            selected.add(number);
                        }
                    }
                }

                Intent intent = GroupMembers.createMultiSelectIntent(getActivity(), getGroupId(),
                        getGroupNumber(), getGroupName(), true, selected, null);
                // Passes the current all-members flag so the picker opens in the same state.
                GroupMembers.setSelectAll(intent, selectAll);
                startActivityForResult(intent, 16385);
            }
            break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate, before the views exist, because onViewCreated's base setup may already
        // call getTitleText.
        Bundle args = getArguments();
        if (args != null) {
            categoryId = args.getString("category_id");
            categoryName = args.getString("category_name");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.approval_person_view).setOnClickListener(this);
        // For work assignments the approver row label changes to the work-to title.
        if ("1039".equals(getMessageType())) {
            ((TextView) view.findViewById(R.id.approval_person_key)).setText(getString(R.string.work_to_title));
        }
        approvalPersonView = (TextView) view.findViewById(R.id.approval_person);
        keyView = (TextView) view.findViewById(R.id.key);
        keyView.setText(R.string.approval_cc_title);
        valueView = (TextView) view.findViewById(R.id.value);
        // The starting label matches selectAll's initial true value.
        valueView.setText(R.string.publish_notice_members_all);
        view.findViewById(R.id.item).setOnClickListener(this);
    }
}
