/*
 * Shows one group's notifications for the current user from a content provider, newest first, and
 * can show only rows whose ls column equals UNREAD. onActivityCreated starts a CursorLoader and
 * registers a local broadcast receiver, which restarts the loader when the broadcast names this
 * group; onDestroyView unregisters it. The adapter binds each row by column index from PROJECTION.
 * Tapping a row opens ViewMessage on the row's pMsgId, or its msgId if that is blank. Each time
 * the fragment stops with rows in the list, a background task marks this group's notifications
 * read.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.ui.ViewMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 群通知列表：本地通知表（ntf/gno/群号）里别人对我的消息的回复、赞等，可只列未读的。
 * 点开对应的消息；离开时全部标为已读。
 */
public final class NotifyListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /** 未读的通知 */
    private static final int UNREAD = -10;

    /**
     * The order matters: onItemClick reads indices 1 and 2, and bindView reads 3 to 6 by position.
     * CursorAdapter also requires the _id column.
     */
    private static final String[] PROJECTION = {
            "_id", "msgId", "pMsgId", "fun", "fua", "content", "cTime"
    };

    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    /**
     * Read once in onCreate; it decides in onCreateLoader whether the ls filter is added.
     */
    private boolean showOnlyNew;

    private NotifyListAdapter adapter;
    private BroadcastReceiver refreshReceiver;

    public static NotifyListFragment newInstance(Bundle args) {
        NotifyListFragment f = new NotifyListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("group_id");
            groupNumber = args.getString("group_number");
            groupName = args.getString("group_name");
            groupType = args.getString("group_type");
            showOnlyNew = args.getBoolean("show_only_new", false);
        }
        // Without a group number no query can be built, so the fragment leaves at once.
        if (StringUtils.isBlank(groupNumber)) {
            popOrFinish();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, R.string.notify_list_title);
        ListView listView = (ListView) view.findViewById(R.id.list);
        adapter = new NotifyListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        ViewUtil.bindEmptyView(listView, view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Same guard as in onCreate, so neither the loader nor the receiver starts for a fragment
        // that is already leaving.
        if (StringUtils.isBlank(groupNumber)) {
            return;
        }
        getLoaderManager().initLoader(0, null, this);
        refreshReceiver = new RefreshReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver,
                new IntentFilter("cn.jalrovo.gz.yuyan.action.REFRESH_NOTIFY_LIST"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, including when another screen such as ViewMessage covers this one.
        // The application context is passed because the task may outlive the activity. The task is
        // skipped when nothing has loaded or the list is empty.
        if (!StringUtils.isBlank(groupNumber) && adapter != null && adapter.getCount() > 0) {
            new MarkReadTask().execute(getActivity().getApplicationContext(), groupNumber,
                    UserInfo.getInstance().getUserId());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_img_btn) {
            popOrFinish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CursorAdapter returns its cursor already moved to this position, or null if it has none.
        Cursor c = (Cursor) parent.getItemAtPosition(position);
        if (c == null) {
            return;
        }
        // 通知指向被回复、被赞的消息
        String msgId = c.getString(2);
        // A notification with no pMsgId falls back to its own msgId.
        if (StringUtils.isBlank(msgId)) {
            msgId = c.getString(1);
        }
        startActivity(ViewMessage.createIntent(getActivity(), groupId, groupNumber, groupType, groupName, msgId));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With showOnlyNew the query becomes "gNo=? AND userId=? AND ls=?" with arguments
        // {groupNumber, userId, "-10"}. Without it, the last clause and argument are left out.
        String selection = "gNo=? AND userId=?";
        String[] selectionArgs;
        if (showOnlyNew) {
            selection += " AND ls=?";
            selectionArgs = new String[] {groupNumber, UserInfo.getInstance().getUserId(), String.valueOf(UNREAD)};
        } else {
            selectionArgs = new String[] {groupNumber, UserInfo.getInstance().getUserId()};
        }
        return new CursorLoader(getActivity(), MessageManager.buildNotifyUri(groupNumber), PROJECTION,
                selection, selectionArgs, "cTime DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, because the loader owns the cursors it
        // delivers.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }

    /** 某条消息读过之后（RefreshNotifyTask）重新读取 */
    private final class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // isAdded guards getLoaderManager after detach. The group check ignores broadcasts for
            // other groups, and a missing extra never matches a set group number.
            if (isAdded() && StringUtils.equalsNullSafe(groupNumber, intent.getStringExtra("group_number"))) {
                getLoaderManager().restartLoader(0, null, NotifyListFragment.this);
            }
        }
    }

    private static final class MarkReadTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            // The parameters are cast in the order they are passed in onStop: context, group
            // number, user id.
            MessageManager.markNotifyListReaded((Context) params[0], (String) params[1], (String) params[2]);
            return null;
        }
    }

    /**
     * 通知一行：发送者头像、名称、内容和时间
     */
    public static class NotifyListAdapter extends CursorAdapter {

        public NotifyListAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The holder is made once per new row view, so bindView only fills views and never
            // looks them up again.
            View view = LayoutInflater.from(context).inflate(R.layout.notify_list_item, parent, false);
            BaseViewHolder holder = new BaseViewHolder();
            holder.findViews(view);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            BaseViewHolder holder = (BaseViewHolder) view.getTag();
            ImageDisplay.showAvatar(holder.avatarView, cursor.getString(4));
            holder.nameView.setText(StringUtils.nullToEmpty(cursor.getString(3)));
            holder.contentView.setText(StringUtils.nullToEmpty(cursor.getString(5)));
            long time = cursor.getLong(6);
            // A time of zero or less, which is also what a missing value reads as, shows an empty
            // label instead of a formatted date.
            holder.timeView.setText(time > 0 ? TimeFormatUtil.formatSmartDateTime(context, time) : "");
        }

        /**
         * notify_list_item 的视图：头像、名称、内容和时间
         */
        public static class BaseViewHolder {
            public ImageView avatarView;
            public TextView nameView;
            public TextView contentView;
            public TextView timeView;

            public void findViews(View view) {
                avatarView = (ImageView) view.findViewById(R.id.icon);
                nameView = (TextView) view.findViewById(R.id.title);
                contentView = (TextView) view.findViewById(R.id.content);
                timeView = (TextView) view.findViewById(R.id.time);
            }
        }
    }
}
