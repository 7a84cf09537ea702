/*
 * Notice publishing screen on top of PublishMessageFragment. It adds a required title and an
 * optional recipient list. buildMessage checks the title, then adds the title and, when not all
 * members are chosen, the recipients. Recipients come from GroupMembers under request 1; clicks on
 * any other view go to the base class.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessagePraise;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 发布通知
 */
public final class PublishNoticeFragment extends PublishMessageFragment {

    private EditText titleEdit;

    private TextView keyView;
    private TextView valueView;

    private boolean selectAll = true;
    private List<GroupMember> members;

    public static PublishNoticeFragment newInstance(Bundle bundle) {
        PublishNoticeFragment fragment = new PublishNoticeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.publish_notice;
    }

    @Override
    protected MessageInfo buildMessage(boolean isSend) {
        // Returns null before onViewCreated has found the title field.
        if (titleEdit != null) {
            String title = titleEdit.getText().toString().trim();
            // The title is checked before the base message is built, so an empty title stops the
            // build. Whitespace-only titles trim to empty and are rejected.
            if (Utility.isEmpty(title)) {
                showShortToast(R.string.publish_notice_err_empty_title);
                return null;
            }

            MessageInfo msg = super.buildMessage(isSend);
            if (msg != null) {
                msg.setTitle(title);

                // When selectAll is false, members is non-empty (see onActivityResult). Each
                // member becomes a "cc" MessagePraise, and the select type is set to "1".
                if (!selectAll) {
                    List<MessagePraise> praises = new ArrayList<MessagePraise>();
                    MessagePraise praise;
                    for (GroupMember member : members) {
                        praise = new MessagePraise();
                        praises.add(praise);
                        praise.setUserId(Long.parseLong(member.getUserId()));
                        praise.setName(member.getName());
                        praise.setAvatar(member.getAvatar());
                        praise.setType("cc");
                        praise.setUserType(member.getUserType());
                    }
                    msg.setToUsers(praises);

                    msg.setSelectType("1");
                }
            }
            return msg;
        }
        return null;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.publish_notice_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // No data or empty text both reset to all members with a null list.
                    if (data == null) {
                        members = null;
                        valueView.setText(R.string.publish_notice_members_all);
                        selectAll = true;
                        return;
                    }

                    String result = data.getStringExtra("text");
                    if (Utility.isEmpty(result)) {
                        members = null;
                        valueView.setText(R.string.publish_notice_members_all);
                        selectAll = true;
                        return;
                    }

                    selectAll = data.getBooleanExtra("select_all", false);
                    Type type = new PublishNoticeMemberListToken(this).getType();
                    ArrayList<GroupMember> members = null;
                    try {
                        // A parse failure is only logged; the null list is then treated as all
                        // members.
                        members = GsonProvider.getGson().fromJson(result, type);
                    } catch (Exception e) {
                        Logger.error("PublishNoticeFragment", "at fromJson error", e);
                    }
                    this.members = members;
                    // Example: select_all false with 2 parsed members shows the count format with
                    // 2. Any other outcome shows all members and forces selectAll back to true.
                    if (selectAll || this.members == null || this.members.isEmpty()) {
                        valueView.setText(R.string.publish_notice_members_all);
                        selectAll = true;
                    } else {
                        valueView.setText(getString(R.string.publish_notice_members_fmt,members.size()));
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.item) {
            ArrayList<String> selected = null;
            // Current recipients are passed as unique ids so the picker opens with them already
            // selected.
            if (members != null && !members.isEmpty()) {
                selected = new ArrayList<String>();
                for (GroupMember member : members) {
                    String s = member.getUserId();
                    if (!selected.contains(s)) {
                        selected.add(s);
                    }
                }
            }
            Intent intent = GroupMembers.createMultiSelectIntent(getActivity(),
                    getGroupId(), getGroupNumber(), getGroupName(),true, selected, null);
            GroupMembers.setSelectAll(intent, selectAll);
            startActivityForResult(intent, 1);
        } else {
            // Unlike the meeting screen, the base handler runs only for clicks this method does
            // not handle.
            super.onClick(v);
        }
    }

    @Override
    protected boolean isPlainFragment() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setBackgroundWithPadding(view.findViewById(R.id.input_line), R.drawable.bg_input_line_divider);
        titleEdit = (EditText) view.findViewById(R.id.notice_title);
        titleEdit.setHint(R.string.publish_notice_hint_title);

        keyView = (TextView) view.findViewById(R.id.key);
        keyView.setText(R.string.publish_notice_members);

        valueView = (TextView) view.findViewById(R.id.value);
        // Starts in the all-members state, matching selectAll's initial true.
        valueView.setText(R.string.publish_notice_members_all);
        view.findViewById(R.id.item).setOnClickListener(this);
    }
}
