package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.SystemClock;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.util.Logger;
import cn.jalrovo.gz.yuyan.logic.content.MGProvider;

import java.util.ArrayList;
import java.util.List;

public final class SysMessageManager2 extends ContextHolder{
    
    private static volatile SysMessageManager2 instance;

    private SysMessageManager2(Context context) {
        super(context);
    }

    public static SysMessageManager2 getInstance(Context context) {
        if (instance == null) {
            synchronized (SysMessageManager.class) {
                if (instance == null) {
                    instance = new SysMessageManager2(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * Builds one batch of deletes for all messages and applies it in a single applyBatch call.
     * Messages missing a group id, parent id or original id are skipped. An empty or all-skipped
     * list returns true.
     */
    public synchronized boolean deleteMessages(List<MessageInfo> messageInfos, String userId) {
        if (messageInfos == null || messageInfos.isEmpty()) {
            return true;
        }
    
        SystemClock.uptimeMillis();
    
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    
        String whereClause;
        String[] args;
    
        ArrayList<String> deleteForwardingIds = new ArrayList<String>();
        ArrayList<String> deleteReceivedIds = new ArrayList<String>();
    
        Long parentId;
        Long originalId;
        String groupId;
        for (MessageInfo messageInfo : messageInfos) {
            parentId = messageInfo.getParentId();
            originalId = messageInfo.getOriginalId();
            groupId = messageInfo.getGroupId();
            if (StringUtils.isBlank(groupId) || parentId == null || originalId == null) {
                continue;
            }
            // Parent id equal to original id: the message's whole thread is deleted: read states,
            // notify rows, the message row, attachments, replies, members and related cache rows.
            if (parentId.equals(originalId)) {
                // This must come before the notify-row delete below. Its subquery reads the notify
                // rows that the next operation removes, and batch operations run in order.
                whereClause = "userId=? AND gno=? AND msgId IN ( SELECT msgId FROM "
                        + MessageManager.buildNotifyTag(groupId) + " WHERE userId=? AND pMsgId=?)";
                args = new String[] { userId, groupId, userId, String.valueOf(originalId) };
    
                operations.add(ContentProviderOperation.newDelete(CacheContract.Ur.URI).withSelection(whereClause, args).build());
    
                whereClause = "userId=? AND pMsgId=?";
                operations.add(ContentProviderOperation.newDelete(MessageManager.buildNotifyUri(groupId))
                        .withSelection(whereClause, new String[] { userId, String.valueOf(originalId) }).build());
    
                whereClause = "userId=? AND mId=?";
                operations.add(ContentProviderOperation.newDelete(MessageManager.getReplyUri())
                        .withSelection(whereClause, new String[] { userId, String.valueOf(parentId) }).build());
    
                // 删除附件和回执
                whereClause = "userId=? AND msgId=?";
                operations.add(ContentProviderOperation.newDelete(CacheContract.Atta.URI)
                        .withSelection(whereClause, new String[] { userId, String.valueOf(originalId) }).build());
                operations.add(ContentProviderOperation.newDelete(MessageManager.getReplyUri())
                        .withSelection("userId=? AND mId=?", new String[] { userId, String.valueOf(originalId) }).build());
                operations.add(ContentProviderOperation.newDelete(MessageManager.getMemberUri())
                        .withSelection(whereClause, new String[] { userId, String.valueOf(originalId) }).build());
                operations.add(ContentProviderOperation.newDelete(CacheContract.Mp.URI)
                        .withSelection(whereClause, new String[] { userId, String.valueOf(originalId) }).build());
                operations.add(ContentProviderOperation.newDelete(CacheContract.Mti.URI)
                        .withSelection(whereClause, new String[] { userId, String.valueOf(originalId) }).build());
    
                // Rows of the group's message table are removed both by parent id and by message
                // id, using the same parent id.
                whereClause = "userId =? AND gNo=? AND pMsgId=?";
                operations.add(ContentProviderOperation.newDelete(MessageManager.buildMessageUri(groupId))
                        .withSelection(whereClause, new String[] { userId,groupId,String.valueOf(parentId) }).build());
                
                whereClause = "userId =? AND gNo=? AND msgId=?";
                operations.add(ContentProviderOperation.newDelete(MessageManager.buildMessageUri(groupId))
                        .withSelection(whereClause, new String[] { userId,groupId,String.valueOf(parentId) }).build());
                
                deleteForwardingIds.add(String.valueOf(parentId));
                continue;
            }
            // Otherwise only this received copy is removed, matched by smId in the notify table
            // and rId in the message table.
            whereClause = "userId=? AND gno=? AND msgId IN ( SELECT msgId FROM "
                    + MessageManager.buildNotifyTag(groupId) + " WHERE userId=? AND smId=?)";
            args = new String[] { userId, groupId, userId, String.valueOf(originalId) };
    
            // This runs before the notify delete for the same ordering reason as above.
            operations.add(ContentProviderOperation.newDelete(CacheContract.Ur.URI).withSelection(whereClause, args).build());
    
            whereClause = "userId=? AND smId=?";
            operations.add(ContentProviderOperation.newDelete(MessageManager.buildNotifyUri(groupId))
                    .withSelection(whereClause, new String[] { userId, String.valueOf(originalId) }).build());
    
            whereClause = "userId=? AND rId=?";
            operations.add(ContentProviderOperation.newDelete(MessageManager.getReplyUri())
                    .withSelection(whereClause, new String[] { userId, String.valueOf(originalId) }).build());
    
            deleteReceivedIds.add(String.valueOf(originalId));
        }
    
        if (operations.isEmpty()) {
            return true;
        }
        deleteForwardingIds.isEmpty();
        deleteReceivedIds.isEmpty();
        deleteForwardingIds.clear();
        deleteReceivedIds.clear();
    
        try {
            SystemClock.uptimeMillis();
            ContentProviderResult[] results = getContext().getContentResolver()
                    .applyBatch("cn.jalrovo.gz.yuyan", operations);
            // A short or unsuccessful batch is only logged and still returns true. False is
            // returned only when applyBatch throws.
            if (results == null || results.length != operations.size()
                    || !MGProvider.isBatchSuccessful(results)) {
                Logger.warn("SysMessageManager", "saveNotifyMessage failed.");
            }
            return true;
        } catch (Exception e) {
            Logger.error("SysMessageManager", "saveNotifyMessage error", e);
        } finally {
            operations.clear();
        }
        return false;
    }
}
