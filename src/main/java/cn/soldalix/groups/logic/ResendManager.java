/*
 * Retries pending work from the local cache on a background thread: first reply deletions and
 * unsent replies from the reply table, then read receipts from the Wmrm table. scheduleResend
 * posts a delayed message to a HandlerThread that it starts on first use. handleMessage runs on
 * that thread and replays the rows through MessageManager, passing this object as the listener for
 * reply adds and deletions. onResponse then marks the reply row for a 1033 response with status
 * "1".
 */
package cn.soldalix.groups.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.logic.transport.data.ReplyInfo;
import cn.soldalix.groups.logic.transport.data.ReplyListResponse;
import cn.soldalix.groups.util.Utility;

public class ResendManager implements android.os.Handler.Callback, TransportResponse.ResponseListener {

    /**
     * Lazily created singleton, built under a class lock with a second null check so that two
     * racing first calls create it only once.
     */
    private static ResendManager instance2;

    private Context context;

    private HandlerThread resendThread;
    private Handler handler;

    private MessageManager dataStore;

    private ResendManager(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold on to whatever
        // context the caller passed.
        this.context = context.getApplicationContext();
        dataStore = MessageManager.getInstance(this.context);
    }

    public static ResendManager getInstance(Context context) {
        if (instance2 == null) {
            synchronized (ResendManager.class) {
                if (instance2 == null) {
                    instance2 = new ResendManager(context);
                }
            }
        }
        return instance2;
    }

    @Override
    public final void onResponse(TransportResponse response) {
        ResponseHeader requestHeader = response.getHeader();
        int requestCode = requestHeader.getType();
        switch (requestCode) {
            case 1033:
                // Any non-null body marks the reply's CacheContract.Reply row as status "1".
                ReplyListResponse responseData = (ReplyListResponse) response.getData();
                if (responseData != null) {
                    MessageManager.ReplyParams params = (MessageManager.ReplyParams) requestHeader.getExtra();
                    ReplyInfo info = params.getReply();
                    Uri uri = CacheContract.Reply.URI;
                    DataHelper.Delivery.updateStatus(context, uri, String.valueOf(info.getId()), params.getMsgId(), "1");
                }
                break;
            default:
        }
    }

    /**
     * The order matters: handleMessage reads these columns by the indices noted beside them.
     */
    private final String[] messageColumns = new String[] {
            "rId", /* 0 */
            "gNo", /* 1 */
            "mId", /* 2 */
            "content", /* 3 */
            "tuId", /* 4 */
            "tuName", /* 5 */
            "tuAvatar", /* 6 */
            "fuId", /* 7 */
            "fcId", /* 8 */
            "refId", /* 9 */
            "status", /* 10 */
    };

    private final String[] receiptColumns = new String[] {
            "msgId", /* 0 */
            "gNo", /* 1 */
    };

    @Override
    public boolean handleMessage(Message msg) {
        // Returns false without work when there is no user, no connected network, or a blank user
        // id; nothing is rescheduled from here.
        if (UserInfo.getInstance().getUserId() == null) {
            return false;
        }
        if (!isNetworkAvailable()) {
            return false;
        }

        String userId = UserInfo.getInstance().getUserId();
        if (StringUtils.isBlank(userId)) {
            return false;
        }

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;

        // resend pending reply deletions and unsent replies
        try {
            // Takes at most 50 of the user's rows, oldest _id first, whose ls is -14 or whose
            // status is "d".
            cursor = resolver.query(CacheContract.Reply.URI, messageColumns,
                    "(ls=? OR status=?) AND userId=?", new String[]{String.valueOf(-14),
                            "d", userId}, "_id ASC LIMIT 50");

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String status = cursor.getString(10);
                    // A "d" row becomes a delete request, sent only when its row id is numeric.
                    if ("d".equals(status)) {
                        String id = cursor.getString(0);
                        if (Utility.isNumeric(id)) {
                            dataStore.deleteReplyRequest(id, cursor.getString(1), cursor.getString(2), userId, this);
                        }
                    } else {
                        String msgId = cursor.getString(2);
                        if (StringUtils.isBlank(msgId)) {
                            continue;
                        }
                        ReplyInfo reply = new ReplyInfo();
                        try {
                            // Rows whose message id or sender id does not parse as a long are
                            // skipped. A bad recipient id only leaves the recipient fields unset
                            // and the reply is still sent.
                            reply.setParentId(Long.parseLong(msgId));
                        } catch (Exception e) {
                            continue;
                        }

                        reply.setGroupId(cursor.getString(1));

                        reply.setContent(cursor.getString(3));

                        String recipientIdStr = cursor.getString(4);
                        if (!StringUtils.isBlank(recipientIdStr)) {
                            try {
                                reply.setUserId(Long.parseLong(recipientIdStr));
                                reply.setUserName(cursor.getString(5));
                                reply.setAvatar(cursor.getString(6));
                            } catch (Exception e) {
                            }
                        }

                        try {
                            reply.setFromUserId(Long.parseLong(cursor.getString(7)));
                        } catch (Exception e) {
                            continue;
                        }
                        reply.setFromClientId(cursor.getString(8));
                        reply.setRefId(cursor.getString(9));

                        dataStore.addReply(reply, userId, this);
                        // Called right after the add is queued, without waiting for the response,
                        // and keyed by the row's id and the user.
                        DataHelper.Delivery.markRetracted(context, CacheContract.Reply.URI, cursor.getString(0), userId);
                    }

                }
            }
        } finally {
            DataHelper.closeQuietly(cursor);
        }

        // resend pending read receipts
        try {
            // Reads every pending receipt row for the user with no limit. Each row marks one
            // message read in its group with mode 1, and the rows are not removed here.
            cursor = resolver.query(CacheContract.Wmrm.URI, receiptColumns, "userId=?",
                    new String[] { userId }, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String msgId = cursor.getString(0);
                    String Nr = cursor.getString(1);
                    dataStore.markMessagesRead(Nr, new String[] { msgId }, userId, 1, null, null);
                }
            }
        } finally {
            DataHelper.closeQuietly(cursor);
        }

        return true;
    }

    private boolean isNetworkAvailable() {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService("connectivity"))
                .getActiveNetworkInfo();
        // True only when there is an active network that is both available and connected.
        return networkInfo == null ? false : (networkInfo.isAvailable() ? networkInfo.isConnected()
                : false);
    }

    /**
     * When logged out or offline, it drops any pending run and returns. Otherwise it queues a run
     * 2000 ms later, and each call while online adds another run, so three quick calls give three
     * passes over the tables.
     */
    public final synchronized void scheduleResend() {
        if (UserInfo.getInstance().getUserId() == null) {
            if (handler != null) {
                handler.removeMessages(0);
            }
            return;
        }
        if (!isNetworkAvailable()) {
            if (handler != null) {
                handler.removeMessages(0);
            }
            return;
        }
        // The thread and handler are created once and then reused by every later call.
        if (resendThread == null) {
            resendThread = new HandlerThread("Resend");
            resendThread.start();
            handler = new Handler(resendThread.getLooper(), this);
        }
        handler.sendEmptyMessageDelayed(0, 2000);
    }

}
