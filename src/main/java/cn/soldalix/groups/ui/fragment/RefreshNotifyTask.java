/*
 * Background task that marks the local notification list read for one message, cancels that
 * message's system notification and, when marking succeeded, broadcasts REFRESH_NOTIFY_LIST with
 * the fragment's group number.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.util.NotificationUtil;

// 更新本地通知列表
final class RefreshNotifyTask extends AsyncTask<Object, Void, Void> {
    final ViewMessageFragment fragment;

    RefreshNotifyTask(ViewMessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected final Void doInBackground(Object[] paramArrayOfParams) {
        // execute must be given a Context, a group id and a message id in that order; another
        // order or fewer arguments fails the casts or the indexing.
        Context context = (Context) paramArrayOfParams[0];
        String groupId = (String) paramArrayOfParams[1];
        String msgId = (String) paramArrayOfParams[2];

        boolean updateSuccess = MessageManager.markNotifyListReadedByMsg(context, groupId, this.fragment.msgId, msgId);
        // The notification is cancelled even when marking fails; only the refresh broadcast
        // depends on the result.
        NotificationUtil.cancel(context, msgId);
        if (updateSuccess) {
            Intent intent = new Intent("cn.jalrovo.gz.yuyan.action.REFRESH_NOTIFY_LIST");
            intent.putExtra("group_number", this.fragment.groupNumber);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        return null;
    }
}
