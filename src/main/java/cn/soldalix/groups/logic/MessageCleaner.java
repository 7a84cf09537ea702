package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.Context;

import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.util.Logger;

import java.util.ArrayList;

/**
 * 本地删除一条群消息后，清掉挂在它下面的数据：未读记录、附件、回复、消息成员、位置和时间。
 */
public final class MessageCleaner extends ContextHolder {

    private static MessageCleaner instance;

    private MessageCleaner(Context context) {
        super(context);
    }

    public static synchronized MessageCleaner getInstance(Context context) {
        if (instance == null) {
            instance = new MessageCleaner(context.getApplicationContext());
        }
        return instance;
    }

    public final void onMessageRemoved(String msgId, String groupNumber, String userId) {
        String[] args = new String[]{userId, msgId};
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newDelete(CacheContract.Ur.URI)
                .withSelection("userId=? AND msgId=?", args).build());
        operations.add(ContentProviderOperation.newDelete(CacheContract.Atta.URI)
                .withSelection("userId=? AND msgId=?", args).build());
        operations.add(ContentProviderOperation.newDelete(MessageManager.getReplyUri())
                .withSelection("userId=? AND mId=?", args).build());
        operations.add(ContentProviderOperation.newDelete(MessageManager.getMemberUri())
                .withSelection("userId=? AND msgId=?", args).build());
        operations.add(ContentProviderOperation.newDelete(CacheContract.Mp.URI)
                .withSelection("userId=? AND msgId=?", args).build());
        operations.add(ContentProviderOperation.newDelete(CacheContract.Mti.URI)
                .withSelection("userId=? AND msgId=?", args).build());
        try {
            getContext().getContentResolver().applyBatch("cn.jalrovo.gz.yuyan", operations);
        } catch (Exception e) {
            Logger.error("MessageCleaner", "onMessageRemoved error, group " + groupNumber, e);
        }
    }
}
