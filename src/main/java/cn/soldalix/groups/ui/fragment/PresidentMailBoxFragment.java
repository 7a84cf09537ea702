/*
 * Shows a group's mailbox as a session list built on SessionListFragment. onCreate reads the group
 * number, and onActivityCreated loads the cached receiver list with its timestamp, then asks
 * GroupManager for the receivers. Sessions from the base class arrive in updateSessions, and a
 * receiver reply of type 275 arrives in onMessageReceived; both lead to updateEmptyView. That
 * method keeps the sessions unchanged when the current user is a receiver and otherwise merges
 * them with the receiver list. MailBoxAdapter draws the result, showing entries with a blank
 * contact id as section headers.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.SessionListFragment;
import cn.soldalix.groups.ui.SessionListFragment.SessionLoader.SessionItem;
import cn.soldalix.groups.ui.fragment.NotifyListFragment.NotifyListAdapter.BaseViewHolder;
import cn.soldalix.groups.ui.view.EmojiHelper;
import cn.soldalix.groups.ui.view.NotifyNumberView;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 校长信箱
 */
@SuppressWarnings({"deprecation", "unused"})
public final class PresidentMailBoxFragment extends SessionListFragment {

    // From the "group_number" argument; returned as the group filter and set on every new receiver
    // entry.
    private String groupNumber;

    // The receivers: read from the cache at start and replaced by each successful 275 reply. When
    // null or empty, the sessions are shown without merging.
    private List<GroupMember> mailList;

    // The latest sessions from the base class; left unchanged because merging works on a copy.
    private ArrayList<SessionItem> mailItems;

    private MailBoxAdapter adapter;

    public static PresidentMailBoxFragment newInstance(Bundle bundle) {
        PresidentMailBoxFragment fragment = new PresidentMailBoxFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String currentUserId = UserInfo.getInstance().getUserId();
        // Stays 0 unless a successful cached reply carries a timestamp; this value is sent with
        // the receiver query.
        Long updateTime = 0L;
        String key = GroupManager.getMailboxTable(currentUserId, groupNumber);
        GroupListResp resp = Utility.readCacheJson(getActivity(), currentUserId, key, GroupListResp.class);
        if (resp != null && resp.getCode() == 1) {
            if (resp != null && resp.getTs() != null) {
                updateTime = resp.getTs();
            }
            // The cached list lets a merge happen before the server replies.
            mailList = resp.getRelations();
        }
        beforeRequest();
        GroupManager manager = new GroupManager(getActivity());
        manager.queryMailboxReceivers(currentUserId, groupNumber, updateTime, new ResponseCallback(this));

    }

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getHeader().getType();

        switch (requestId) {
            case 275: {
                GroupListResp resp = (GroupListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // Replaces the receivers, merges again with them, then redraws through
                    // showSessions.
                    mailList = resp.getRelations();
                    updateEmptyView();
                    showSessions(getSessions());
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, -1);
                }
            }
            break;
            default:
                // Other reply types go to SessionListFragment; only type 275 is handled here.
                super.onMessageReceived(response);
                break;
        }
    }

    @Override
    protected final void updateSessions(ArrayList<SessionItem> sessions) {
        // Each session update runs the merge again against the current receivers.
        mailItems = sessions;
        updateEmptyView();
    }

    @SuppressWarnings("deprecation")
    private synchronized void updateEmptyView() {
        // If the current user is one of the receivers, the plain session list is shown; anyone
        // else sees one row per receiver followed by the leftover sessions. Example: user B with
        // receivers [A, B] gets the sessions unchanged.
        boolean include = false;
        ArrayList<SessionItem> sessions = mailItems;
        if (mailList != null && !mailList.isEmpty()) {
            String currentMemberId = UserInfo.getInstance().getUserId();
            for (GroupMember member : mailList) {
                if (StringUtils.equalsNullSafe(member.getUserId(), currentMemberId)) {
                    include = true;
                    break;
                }
            }
            // 过滤已经存在mailList的SessionItemList
            if (!include) {
                sessions = new ArrayList<SessionItem>();
                // mergeMailItems removes the sessions it matches from its source list, so it works
                // on this copy and mailItems keeps every session for the next merge.
                ArrayList<SessionItem> mTmpItems = new ArrayList<SessionItem>();
                if (mailItems != null && !mailItems.isEmpty()) {
                    for (SessionItem item : mailItems) {
                        mTmpItems.add(item);
                    }
                }
                mergeMailItems(sessions, mTmpItems, mailList);
            }
        }
        // Without a merge this is mailItems itself, which may still be null.
        setSessions(sessions);
    }

    // Builds one entry per member, in member order. A member's existing session (same contactId)
    // is moved from sourceItems to targetItems; a member with none gets a new item. Sessions with
    // no matching member follow under a history-mail header. Example: members [A, B] and sessions
    // [B, X] give [new A, session B, header, X].
    private synchronized void mergeMailItems(ArrayList<SessionItem> targetItems, ArrayList<SessionItem> sourceItems, List<GroupMember> members) {
        boolean exist = false;
        if (sourceItems != null && !sourceItems.isEmpty()) {
            for (GroupMember member : members) {
                // Only the first session with the member's contact id is moved; a second one stays
                // in sourceItems and ends up under the header. Example: sessions [B, B] with
                // members [B] give [B, header, B].
                Iterator<SessionItem> iter = sourceItems.iterator();
                SessionItem foundItem = null;
                while (iter.hasNext()) {
                    SessionItem sessionItem = iter.next();
                    boolean sameId = StringUtils.equalsNullSafe(sessionItem.getContactId(), member.getUserId());
                    if (sameId) {
                        foundItem = sessionItem;
                        break;
                    }
                }
                if (foundItem != null) {
                    sourceItems.remove(foundItem);
                    targetItems.add(foundItem);
                    exist = true;
                } else {
                    exist = false;
                }
                // 本地无对应会话时新建条目
                if (!exist) {
                    SessionItem sessionItem = new SessionItem();
                    sessionItem.setName(member.getName());
                    sessionItem.setAvatar(member.getAvatar());
                    sessionItem.setGroupNumber(groupNumber);
                    sessionItem.setContactId(member.getUserId());
                    targetItems.add(sessionItem);
                }
            }
            // The header is a SessionItem with a name but no contact id, which the adapter draws
            // as a section row.
            if (!sourceItems.isEmpty()) {
                SessionItem sessionItem = new SessionItem();
                String text = getString(R.string.history_mail_box);
                sessionItem.setName(text);
                targetItems.add(sessionItem);
                targetItems.addAll(sourceItems);
            }
        } else {
            /* 无“历史邮件” */
            for (GroupMember member : members) {
                SessionItem sessionItem = new SessionItem();
                sessionItem.setName(member.getName());
                sessionItem.setAvatar(member.getAvatar());
                sessionItem.setGroupNumber(groupNumber);
                sessionItem.setContactId(member.getUserId());
                targetItems.add(sessionItem);
            }
        }
    }

    @Override
    protected final void showSessions(ArrayList<SessionItem> sessions) {
        // The adapter is created and attached on first use and reused after that.
        if (adapter == null) {
            adapter = new MailBoxAdapter(getActivity());
            getListView().setAdapter(adapter);
        }
        adapter.setItems(sessions);
        adapter.notifyDataSetChanged();
    }

    private final class MailBoxAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;
        private ArrayList<SessionItem> items;
        /**
         * Emoji face size, read once and passed to parse for every row.
         */
        private int textWidth;

        public MailBoxAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            textWidth = EmojiHelper.FaceProvider.getFaceSize(context);
        }

        public void setItems(ArrayList<SessionItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Entries with a blank contact id, such as the history header, are type 0; null items and
         * entries with a contact id are type 1.
         */
        @Override
        public int getItemViewType(int position) {
            SessionItem item = (SessionItem) getItem(position);
            return item != null && StringUtils.isBlank(item.getContactId()) ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 0:
                    SectionHolder sectionHolder;
                    if (view == null) {
                        view = inflater.inflate(R.layout.list_section_item, parent, false);
                        sectionHolder = new SectionHolder();
                        view.setTag(sectionHolder);
                        sectionHolder.titleView = (TextView) view.findViewById(R.id.section_title);
                    } else {
                        sectionHolder = (SectionHolder) view.getTag();
                    }

                    SessionItem item = (SessionItem) getItem(position);
                    sectionHolder.titleView.setText(StringUtils.nullToEmpty(item.getName()));
                    break;
                case 1:
                    ItemHolder holder;
                    if (view == null) {
                        view = inflater.inflate(R.layout.notify_list_item, parent, false);
                        holder = new ItemHolder();
                        view.setTag(holder);
                        holder.findViews(view);
                        holder.statusImage = (ImageView) view.findViewById(R.id.send_status);
                        holder.numberView = (NotifyNumberView) view.findViewById(R.id.notify_num);
                        holder.itemView = view.findViewById(R.id.item);
                    } else {
                        holder = (ItemHolder) view.getTag();
                    }
                    // A row loses its divider when it is the last row or is followed by a header.
                    // Example: [A, B, header, X] gives A a divider and leaves B and X without one.
                    if (items.size() == position + 1) {
                        ViewUtil.setBackgroundWithPadding(holder.itemView, R.drawable.bg_pref_item_divider_none);
                    } else {
                        int nextViewType = getItemViewType(position + 1);
                        if (nextViewType == 0) {
                            ViewUtil.setBackgroundWithPadding(holder.itemView, R.drawable.bg_pref_item_divider_none);
                        } else {
                            ViewUtil.setBackgroundWithPadding(holder.itemView, R.drawable.bg_notify_list_item);
                        }
                    }

                    SessionItem notify = (SessionItem) getItem(position);

                    // A time of zero shows blank text.
                    if (notify.getTime() != 0) {
                        holder.timeView.setText(TimeFormatUtil.formatSmartDateTime(context, notify.getTime()));
                    } else {
                        holder.timeView.setText("");
                    }
                    String msgType = notify.getMsgType();
                    // When a message type is set, its media name replaces the text; plain text is
                    // emoji-parsed at the face size read in the constructor.
                    if (!StringUtils.isBlank(msgType)) {
                        holder.contentView.setText(Utility.getMediaTypeName(msgType));
                    } else {
                        String content = notify.getContent();
                        if (content != null) {
                            CharSequence sequence = EmojiHelper.getInstance(context).parse(content, 0, textWidth);
                            holder.contentView.setText(sequence);
                        } else {
                            holder.contentView.setText("");
                        }
                    }
                    ImageDisplay.showAvatar(holder.avatarView, notify.getAvatar());
                    holder.nameView.setText(StringUtils.nullToEmpty(notify.getName()));
                    holder.numberView.setNumber(notify.getUnreadCount());
                    //如果状态为表示失败,则显示失败标志
                    if (notify.getStatus() == -14) {
                        holder.statusImage.setImageResource(R.drawable.ic_failed_normal);
                        holder.statusImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.statusImage.setVisibility(View.GONE);
                    }

                    break;
            }

            return view;
        }

        public final class SectionHolder {
            private TextView titleView;
        }

        public final class ItemHolder extends BaseViewHolder {
            public ImageView statusImage;
            public NotifyNumberView numberView;
            public View itemView;
        }
    }

    @Override
    protected final String getGroupFilter() {
        // Handed to SessionListFragment as its group filter.
        return groupNumber;
    }

    @Override
    protected final String getSessionType() {
        return "1038";
    }

    @Override
    protected final String getChatType() {
        return "4";
    }

    @Override
    protected final int getEmptyTextResId() {
        // The empty text and the title use the same string.
        return R.string.president_mail_box_title;
    }

    @Override
    protected final int getTitleResId() {
        return R.string.president_mail_box_title;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Arguments must be present. A blank group number leaves the screen at once.
        groupNumber = data.getString("group_number");
        if (StringUtils.isBlank(groupNumber)) {
            popOrFinish();
        }
    }
}
