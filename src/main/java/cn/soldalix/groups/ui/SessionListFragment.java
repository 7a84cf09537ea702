/*
 * Lists the current user's chat sessions. onActivityCreated starts loader 0, and onCreateLoader
 * builds a SessionLoader from the user id and the three overridable filters. loadInBackground
 * queries sessions joined with their last message, newest first, and rereads group chats from each
 * group's own table. onLoadFinished passes the list through updateSessions into showSessions and
 * the adapter. Tapping a row opens Chat for that contact. Subclasses narrow the list with
 * getGroupFilter, getSessionType and getChatType, and can merge in extra rows through
 * updateSessions.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.ObservingLoader;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.adapter.SimpleListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.NotifyListFragment;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 会话列表：本地会话表（IMSession）每个会话一行，带最后一条消息和未读数，点开聊天。
 * 读 MGProvider 的 is/join_last_msg（信箱会话读 is/join_last_mb）。
 */
public class SessionListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<ArrayList<SessionListFragment.SessionLoader.SessionItem>>,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Set in onViewCreated, which runs before onActivityCreated starts the loader, so it exists by
     * the time results are shown.
     */
    private ListView listView;
    /**
     * The list the adapter shows after the latest load; null before the first load.
     */
    private ArrayList<SessionLoader.SessionItem> sessions;
    /**
     * Created on the first showSessions call and reused afterwards.
     */
    private SessionAdapter adapter;

    public static SessionListFragment newInstance() {
        return new SessionListFragment();
    }

    /** 只列出这个群的会话；null 时不限 */
    protected String getGroupFilter() {
        // A non-null value becomes the loader's group number, which adds IMSession.gNo=? to its
        // selection.
        return null;
    }

    /** 会话类型：1009 私聊、1008 群聊、1038 信箱；null 时列出私聊和群聊 */
    protected String getSessionType() {
        // A value of "1038" also switches the loader to the mailbox join URI, and unread rows are
        // then counted in IMMailBox instead of IMMsg.
        return null;
    }

    /** 打开聊天时的类型；null 时按会话类型：群聊为 "2"，其余为 "1" */
    protected String getChatType() {
        // A non-null value forces this chat type for every row; otherwise onItemClick derives the
        // type from the row.
        return null;
    }

    protected int getEmptyTextResId() {
        return R.string.empty_list;
    }

    protected int getTitleResId() {
        return R.string.im_session_list_title;
    }

    protected final ListView getListView() {
        return listView;
    }

    protected final ArrayList<SessionLoader.SessionItem> getSessions() {
        return sessions;
    }

    protected final void setSessions(ArrayList<SessionLoader.SessionItem> sessions) {
        // Only stores the list; nothing is redrawn until showSessions runs.
        this.sessions = sessions;
    }

    /** 发起请求之前：应答经 onMessageReceived 回到界面 */
    protected final void beforeRequest() {
        initHandler();
    }

    /** 加载器读到的会话；子类可合并后再 setSessions */
    protected void updateSessions(ArrayList<SessionLoader.SessionItem> sessions) {
        // onLoadFinished shows getSessions() after this returns, so an override must call
        // setSessions with the list it wants displayed.
        setSessions(sessions);
    }

    protected void showSessions(ArrayList<SessionLoader.SessionItem> sessions) {
        // The adapter is attached on first use, and later loads only swap its items.
        if (adapter == null) {
            adapter = new SessionAdapter(getActivity());
            listView.setAdapter(adapter);
        }
        adapter.setItems(sessions);
        // Needed so the list view redraws with the new items.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, getTitleResId());
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // The empty-state text is set only when the bound empty view is a TextView.
        View emptyView = ViewUtil.bindEmptyView(listView, view);
        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(getEmptyTextResId());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isAdded()) {
            // Id 0 lets LoaderManager reuse the existing loader after a configuration change and
            // redeliver its last result instead of querying again.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's left button is handled, and it leaves this screen.
        if (v.getId() == R.id.title_left_img_btn) {
            popOrFinish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object o = parent.getItemAtPosition(position);
        // Rows that are not sessions, or that have a blank contact id, do nothing.
        if (!(o instanceof SessionLoader.SessionItem)) {
            return;
        }
        SessionLoader.SessionItem item = (SessionLoader.SessionItem) o;
        if (StringUtils.isBlank(item.getContactId())) {
            return;
        }
        String chatType = getChatType();
        // Example: with no override, a row of type "1008" opens chat type "2", while types "1009"
        // and "1038" open type "1".
        if (chatType == null) {
            chatType = "1008".equals(item.getType()) ? "2" : "1";
        }
        startActivity(Chat.newIntentWithDetails(getActivity(), item.getContactId(), chatType, item.getName(),
                item.getAvatar(), item.getGroupNumber(), item.getSessionId(), true));
    }

    @Override
    public Loader<ArrayList<SessionLoader.SessionItem>> onCreateLoader(int id, Bundle args) {
        // The user id is read when the loader is created; a null id makes every load return an
        // empty list.
        return new SessionLoader(getActivity(), UserInfo.getInstance().getUserId(), getSessionType(),
                getGroupFilter());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<SessionLoader.SessionItem>> loader,
                               ArrayList<SessionLoader.SessionItem> data) {
        // The load can finish after the fragment is detached, and the result is then ignored.
        if (!isAdded()) {
            return;
        }
        updateSessions(data);
        showSessions(getSessions());
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<SessionLoader.SessionItem>> loader) {
    }

    /**
     * 读会话及各会话的最后一条消息，会话或消息变化时重新读取。
     */
    public static class SessionLoader extends ObservingLoader<ArrayList<SessionLoader.SessionItem>> {

        /** 未读数：会话里 ls 为 -10 的消息 */
        private static final String UNREAD_COUNT = "(SELECT COUNT(*) FROM %1$s U WHERE U.userId=IMSession.userId"
                + " AND U.cId=IMSession.wuId AND U.ls=-10 AND U.status NOT IN ('d'))";

        /**
         * When null, loadInBackground returns an empty list without querying.
         */
        private final String userId;
        /**
         * Null selects both types 1008 and 1009.
         */
        private final String sessionType;
        /**
         * Null means no group filter.
         */
        private final String groupNumber;

        public SessionLoader(Context context, String userId, String sessionType, String groupNumber) {
            // 标为已读时消息表不通知（d'n），未读表（Ur）通知
            super(context, CacheContract.Is.URI, CacheContract.Im.URI, CacheContract.Ur.URI);
            this.userId = userId;
            this.sessionType = sessionType;
            this.groupNumber = groupNumber;
        }

        /**
         * Runs off the main thread. The selection and its arguments are built together so
         * placeholders and values stay in the same order. One SessionItem is read per row, and the
         * cursor is closed in finally.
         */
        @Override
        public ArrayList<SessionItem> loadInBackground() {
            ArrayList<SessionItem> items = new ArrayList<SessionItem>();
            if (userId == null) {
                return items;
            }
            boolean mailbox = "1038".equals(sessionType);
            // The mailbox URI joins a different last-message source, and the unread subquery below
            // switches its table on the same flag.
            Uri uri = mailbox ? CacheContract.Is.JOIN_LAST_MB_URI : CacheContract.Is.JOIN_LAST_MSG_URI;
            // 第一个参数是连接子查询里的 userId
            ArrayList<String> args = new ArrayList<String>();
            args.add(userId);
            args.add(userId);
            // Example: with no type and group G, the selection is IMSession.userId=? AND
            // IMSession.type IN (?,?) AND IMSession.gNo=?. The arguments are [user, user, 1008,
            // 1009, G], and the first user fills the join's subquery.
            StringBuilder selection = new StringBuilder("IMSession.userId=?");
            if (sessionType != null) {
                selection.append(" AND IMSession.type=?");
                args.add(sessionType);
            } else {
                selection.append(" AND IMSession.type IN (?,?)");
                args.add("1008");
                args.add("1009");
            }
            if (groupNumber != null) {
                selection.append(" AND IMSession.gNo=?");
                args.add(groupNumber);
            }
            Cursor c = null;
            try {
                // Columns 0 to 10 are read by index below, so this order and the setters must
                // change together. The %1$s in UNREAD_COUNT becomes IMMailBox or IMMsg.
                String[] projection = {
                        "IMSession.wuId", "IMSession.wuName", "IMSession.wuAvatar",
                        String.format(UNREAD_COUNT, mailbox ? "IMMailBox" : "IMMsg"),
                        "IMSession.mTime", "IMSession.rsId", "IMSession.gNo", "IMSession.type",
                        "IMMsg.content", "IMMsg.type", "IMMsg.ls"
                };
                c = getContext().getContentResolver().query(uri, projection, selection.toString(),
                        args.toArray(new String[args.size()]), "IMSession.mTime DESC");
                // A null cursor leaves the list empty.
                while (c != null && c.moveToNext()) {
                    SessionItem item = new SessionItem();
                    item.setContactId(c.getString(0));
                    item.setName(c.getString(1));
                    item.setAvatar(c.getString(2));
                    item.setUnreadCount(c.getInt(3));
                    item.setTime(c.getLong(4));
                    item.setSessionId(c.getString(5));
                    item.setGroupNumber(c.getString(6));
                    item.setType(c.getString(7));
                    item.setContent(c.getString(8));
                    item.setMsgType(c.getString(9));
                    // The status is taken from the last message's ls column, not from its status
                    // column.
                    item.setStatus(c.getInt(10));
                    // Group chats keep the joined name, avatar and time. They get their unread
                    // count, and their last message when one exists, from the group's own table.
                    if ("1008".equals(item.getType())) {
                        readGroupChat(item);
                    }
                    items.add(item);
                }
            } finally {
                DataHelper.closeQuietly(c);
            }
            return items;
        }

        /** 群聊的消息在各群自己的表（IMMsg<群号后两位>）里：未读数和最后一条消息从那里读 */
        private void readGroupChat(SessionItem item) {
            // Two queries share c: the count cursor is closed before c is reassigned so it is not
            // left open, and finally closes the second one. The unread test matches UNREAD_COUNT:
            // ls of -10 and status other than 'd'.
            Uri uri = IMManager.getChatUri(item.getContactId());
            String[] args = {userId, item.getContactId()};
            Cursor c = null;
            try {
                c = getContext().getContentResolver().query(uri, new String[]{"COUNT(*)"},
                        "userId=? AND cId=? AND ls=-10 AND status NOT IN ('d')", args, null);
                // A null or empty count cursor gives 0 unread.
                item.setUnreadCount(c != null && c.moveToFirst() ? c.getInt(0) : 0);
                DataHelper.closeQuietly(c);
                // Limited to one row, newest by rTime with _id breaking ties; when no message is
                // found, the values from the join are kept.
                c = getContext().getContentResolver().query(IMManager.appendLimit(uri, 1),
                        new String[]{"content", "type", "ls"}, "userId=? AND cId=?", args, "rTime DESC,_id DESC");
                if (c != null && c.moveToFirst()) {
                    item.setContent(c.getString(0));
                    item.setMsgType(c.getString(1));
                    item.setStatus(c.getInt(2));
                }
            } finally {
                DataHelper.closeQuietly(c);
            }
        }

        /**
         * 一个会话：对方（或群、信箱收件人）、最后一条消息和未读数
         */
        public static class SessionItem {
            /**
             * Taken from IMSession.wuId. It is used to open the chat and, for group sessions, to
             * find the group's message table.
             */
            private String contactId;
            private String name;
            private String avatar;
            /**
             * From IMSession.gNo; it is passed to Chat together with the rsId session id.
             */
            private String groupNumber;
            private String sessionId;
            /**
             * Session type string such as 1008, 1009 or 1038, compared as text.
             */
            private String type;
            private String content;
            private String msgType;
            /**
             * From IMSession.mTime; a value of 0 shows no time in the list.
             */
            private long time;
            /**
             * Read from the subquery count, and replaced by readGroupChat for group sessions.
             */
            private int unreadCount;
            private int status;

            public String getContactId() {
                return contactId;
            }

            public void setContactId(String contactId) {
                this.contactId = contactId;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getAvatar() {
                return avatar;
            }

            public void setAvatar(String avatar) {
                this.avatar = avatar;
            }

            public String getGroupNumber() {
                return groupNumber;
            }

            public void setGroupNumber(String groupNumber) {
                this.groupNumber = groupNumber;
            }

            public String getSessionId() {
                return sessionId;
            }

            public void setSessionId(String sessionId) {
                this.sessionId = sessionId;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getContent() {
                return content;
            }

            public void setContent(String content) {
                this.content = content;
            }

            /** 最后一条消息的媒体类型，文字消息为 null */
            public String getMsgType() {
                return msgType;
            }

            public void setMsgType(String msgType) {
                this.msgType = msgType;
            }

            /** 0 表示没有时间 */
            public long getTime() {
                return time;
            }

            public void setTime(long time) {
                this.time = time;
            }

            public int getUnreadCount() {
                return unreadCount;
            }

            public void setUnreadCount(int unreadCount) {
                this.unreadCount = unreadCount;
            }

            /** 最后一条消息的本地状态 */
            public int getStatus() {
                return status;
            }

            public void setStatus(int status) {
                this.status = status;
            }
        }
    }

    /**
     * Renders a session row using the view holder and row layout of NotifyListFragment's adapter.
     */
    private final class SessionAdapter extends SimpleListAdapter<SessionLoader.SessionItem> {

        SessionAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            NotifyListFragment.NotifyListAdapter.BaseViewHolder holder;
            // A holder is inflated and tagged only for a new row; recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.notify_list_item, parent, false);
                holder = new NotifyListFragment.NotifyListAdapter.BaseViewHolder();
                holder.findViews(convertView);
                convertView.setTag(holder);
            } else {
                holder = (NotifyListFragment.NotifyListAdapter.BaseViewHolder) convertView.getTag();
            }
            SessionLoader.SessionItem item = items.get(position);
            ImageDisplay.showAvatar(holder.avatarView, item.getAvatar());
            String name = StringUtils.nullToEmpty(item.getName());
            // Example: name Tom with 3 unread shows "Tom (3)". With 0 unread the name is shown
            // alone, and a null name becomes empty.
            if (item.getUnreadCount() > 0) {
                name = name + " (" + item.getUnreadCount() + ")";
            }
            holder.nameView.setText(name);
            // A non-blank media type shows its display name instead of the text content.
            if (!StringUtils.isBlank(item.getMsgType())) {
                holder.contentView.setText(Utility.getMediaTypeName(item.getMsgType()));
            } else {
                holder.contentView.setText(StringUtils.nullToEmpty(item.getContent()));
            }
            // A time of 0 shows an empty string rather than a formatted date.
            holder.timeView.setText(item.getTime() > 0 ? TimeFormatUtil.formatSmartDateTime(inflater.getContext(), item.getTime()) : "");
            return convertView;
        }
    }
}
