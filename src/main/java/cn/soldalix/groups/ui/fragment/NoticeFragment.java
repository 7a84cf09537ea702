/*
 * Lets the user write a school notice with a required title and choose which groups receive it.
 * The receiver label starts as "all". Tapping the item row opens SelectNoticeGroup with the
 * current picks, and its result replaces receivers and selectAll and refreshes the label. When the
 * message is built, the title is checked first and the base class builds the rest. The picked
 * groups are added as receivers only when not everything is selected.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessagePraise;
import cn.soldalix.groups.ui.SelectNoticeGroup;
import cn.rallatra.android.framework.util.StringUtils;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

public final class NoticeFragment extends PublishMessageFragment {

    public static NoticeFragment newInstance(Bundle bundle) {
        NoticeFragment fragment = new NoticeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /** 接收者 */
    private List<GroupInfo2> receivers;

    /** 接收者提示*/
    private TextView membersView;

    /** 标题 */
    private EditText titleInput;

    /**
     * Starts true, so a notice sent before any pick goes out without an explicit receiver list. It
     * becomes false only from the "select_all" extra of a picker result.
     */
    private boolean selectAll = true;

    @Override
    protected final boolean isPlainFragment() {
        return true;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.publish_school_notice;
    }

    @Override
    protected final MessageInfo buildMessage(boolean inputRequired) {
        // The title is checked before the base build, so a blank title shows its own toast and
        // returns null without running the base checks.
        String title = titleInput.getText().toString().trim();
        if (StringUtils.isBlank(title)) {
            showShortToast(R.string.publish_notice_err_empty_title);
            return null;
        }
        MessageInfo info = super.buildMessage(inputRequired);
        if (info != null) {
            info.setTitle(title);
            // With everything selected, the message gets no receiver list and no select type.
            if (!selectAll) {
                List<MessagePraise> receiverInfos = new ArrayList<MessagePraise>();
                // Each picked group becomes a receiver of type "cc".
                for (GroupInfo2 group : receivers) {
                    MessagePraise praise = new MessagePraise();
                    receiverInfos.add(praise);
                    praise.setId(group.getId());
                    praise.setName(group.getName());
                    praise.setType("cc");
                    praise.setAvatar(group.getLogo());
                }
                info.setToUsers(receiverInfos);
                info.setSelectType("1");
            }
        }
        return info;
    }

    @Override
    protected final String getTitleText() {
     	return getString(R.string.publish_school_notice_title);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1:
                    // The "text" extra carries the picker's group list as text for
                    // GroupListResp.parse. A blank or unparseable result leaves receivers,
                    // selectAll and the label unchanged.
                    String text = data.getStringExtra("text");
                    if (!StringUtils.isBlank(text)) {
                        GroupListResp resp = GroupListResp.parse(text);
                        if (resp != null) {
                            receivers = resp.getGroups();
                            selectAll = data.getBooleanExtra("select_all", false);
                            if (selectAll) {
                                membersView.setText(R.string.all);
                            } else if (receivers == null || receivers.isEmpty()) {
                                membersView.setText("");
                            } else {
                                int size = receivers.size();
                                membersView.setText(getString(R.string.publish_school_notice_members_fmt, size));
                            }
                        }
                    }
                    break;
                default:
                    // Request codes other than 1, and the cancelled or empty results below, go to
                    // the base class.
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item) {
            // Stays null before any pick, so the picker gets no preselected ids. Otherwise each
            // group id is collected once, e.g. two receivers sharing one group id yield a single
            // entry.
            ArrayList<String> selectedId = null;
            if (receivers != null) {

                selectedId = new ArrayList<String>();
                for (GroupInfo2 g : receivers) {
                    String gId = g.getGroupId();
                    if (!selectedId.contains(gId)) {
                        selectedId.add(gId);
                    }
                }
            }
            // Request code 1 ties this launch to the case 1 branch of onActivityResult.
            startActivityForResult(SelectNoticeGroup.createIntent(getActivity(), getGroupId(), getGroupNumber(), selectedId, selectAll), 1);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the face and at controls of the shared layout and turns its key/value row into the
        // receiver picker.
        view.findViewById(R.id.face).setVisibility(View.GONE);
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.item).setOnClickListener(this);
        titleInput = (EditText) view.findViewById(R.id.title);
        titleInput.setHint(R.string.publish_notice_hint_title);
        ((TextView) view.findViewById(R.id.key)).setText(R.string.publish_notice_members);
        membersView = (TextView) view.findViewById(R.id.value);
        membersView.setText(R.string.all);
    }

}
