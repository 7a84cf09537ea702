/*
 * Keeps system notices and message records in a content provider in step with server data. A
 * lazily created singleton builds ContentProviderOperations and applies them in one applyBatch
 * call per method. saveSysMessages first asks DataHelper which incoming notice ids already exist
 * for the user, then deletes, updates or inserts each notice. deleteSysMessage removes one notice
 * by id, group and user, and deleteMessages removes forwarded or received messages along with
 * their related rows. The two instance methods are synchronized on the singleton, so their batches
 * never interleave.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.AnnouncementInfo;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.jalrovo.gz.yuyan.logic.content.MGProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 系统通知管理类
 */

public class SysMessageManager extends ContextHolder {


    /**
     * volatile, so a thread that sees a non-null instance under double-checked locking also sees
     * it fully constructed.
     */
    private static volatile SysMessageManager instance;

    private SysMessageManager(Context context) {
        super(context);
    }

    /**
     * The context from the first call is the one handed to ContextHolder; contexts passed on later
     * calls are ignored.
     */
    public static SysMessageManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SysMessageManager.class) {
                if (instance == null)
                    instance = new SysMessageManager(context);
            }
        }
        return instance;

    }


    /**
     * Returns true for null or empty input without touching the provider, and false when the batch
     * throws or any result is missing or unsuccessful.
     */
    public final synchronized boolean saveSysMessages(ArrayList<AnnouncementInfo> data, String userId) {
        if (data == null || data.isEmpty())
            return true;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        boolean result = true;
        Context context = getContext();
        ArrayList<String> ids = null;

        {
            // Collects the unique ids of notices to keep, skipping nulls, ids below 1 and
            // deletions; e.g. ids 5, 5, 0 and a deleted 7 give ["5"], and a single query then
            // reports which of these are already stored for this user.
            ArrayList<String> vs = new ArrayList<String>();
            for (AnnouncementInfo g : data) {
                if (g == null)
                    continue;
                Long msgId = g.getId();

                if (msgId == null || msgId < 1 || "d".equals(g.getStatus()))
                    continue;
                String msgID = String.valueOf(msgId);
                if (vs.contains(msgID))
                    continue;
                vs.add(msgID);

            }

            if (!vs.isEmpty()) {
                // ids stays null when nothing qualifies, which the loop below treats as no
                // existing rows.
                ids = DataHelper.Notice.queryMsgIds(context, vs.toArray(new String[vs.size()]), userId);
                vs.clear();
            }
        }

        //定义插入数据
        final DataHelper.Notice notice = new DataHelper.Notice();
        // One Notice is reused for every entry, so each field is reassigned for every notice
        // before fillValues copies it.
        notice.setUserId(userId);

        ContentValues values = null;

        for (AnnouncementInfo group : data) {
            if (group == null)
                continue;
            Long msgId = group.getId();
            if (msgId == null || msgId < 1)
                continue;
            String msgID = String.valueOf(msgId);
            //删除一条通知
            if ("d".equals(group.getStatus())) {
                // A "d" status deletes this user's row and drops the id from ids, so a later
                // non-deleted entry with the same id is inserted rather than updated.
                operations.add(ContentProviderOperation.newDelete(CacheContract.Smsg.URI)
                        .withSelection("msgId=? AND userId=?", new String[]{msgID, userId})
                        .build());
                if (ids != null) {
                    ids.remove(msgID);
                }
                continue;
            }

            // Ids inserted earlier in this loop are added to ids, so a duplicate id later in the
            // same list becomes an update instead of a second insert.
            boolean isExist = ids != null && ids.contains(msgID);

            notice.setMsgId(String.valueOf(group.getId()));
            notice.setContent(group.getContent());
            notice.setTitle(group.getTitle());
            notice.setEx(group.getExtension());
            notice.setGNo(group.getGroupId());
            notice.setIAction(group.getInternalAction());
            notice.setStatus(group.getStatus());

            // Each timestamp is parsed as GMT into epoch milliseconds, and a blank or unparseable
            // value stores -888 instead; e.g. an empty startTime yields -888, and the same rule
            // applies to the other three times.
            String startTime = group.getStartTime();
            if (!StringUtils.isBlank(startTime)) {
                Date date = TimeFormatUtil.parseGmtTime(startTime);
                if (date != null) {
                    notice.setStartTime(date.getTime());
                } else {
                    notice.setStartTime(-888L);
                }
            } else {
                notice.setStartTime(-888L);
            }

            String expireTime = group.getExpireTime();
            if (!StringUtils.isBlank(expireTime)) {
                Date date = TimeFormatUtil.parseGmtTime(expireTime);
                if (date != null) {
                    notice.setEndTime(date.getTime());
                } else {
                    notice.setEndTime(-888L);
                }
            } else {
                notice.setEndTime(-888L);
            }

            String createTime1 = group.getCreateTime();
            if (!StringUtils.isBlank(createTime1)) {
                Date date = TimeFormatUtil.parseGmtTime(createTime1);
                if (date != null) {
                    notice.setCreateTime(date.getTime());
                } else {
                    notice.setCreateTime(-888L);
                }
            } else {
                notice.setCreateTime(-888L);
            }

            String modifyTime = group.getModifyTime();
            if (!StringUtils.isBlank(modifyTime)) {
                Date date = TimeFormatUtil.parseGmtTime(modifyTime);
                if (date != null) {
                    notice.setModifyTime(date.getTime());
                } else {
                    notice.setModifyTime(-888L);
                }
            } else {
                notice.setModifyTime(-888L);
            }

            // One ContentValues is reused and cleared before each entry, so no field from the
            // previous notice carries over.
            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }

            if (isExist) {
                notice.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(CacheContract.Smsg.URI)
                        .withValues(values)
                        .withSelection("msgId=? AND userId=?", new String[]{msgID, userId})
                        .build());

            } else {
                // New rows without a status default to "1"; updates keep whatever status the
                // server sent, including null.
                if (group.getStatus() == null) {
                    notice.setStatus("1");
                }
                notice.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(CacheContract.Smsg.URI)
                        .withValues(values).build());
                if (ids == null) {
                    ids = new ArrayList<String>();
                }
                ids.add(msgID);
            }
        }

        if (ids != null) {
            ids.clear();
        }

        try {
            ContentResolver cr = context.getContentResolver();
            // All operations run as one batch; true is kept only if the result count equals the
            // operation count and MGProvider.isBatchSuccessful accepts the results.
            ContentProviderResult[] r = cr.applyBatch("cn.jalrovo.gz.yuyan", operations);
            if (r == null || r.length != operations.size() || !MGProvider.isBatchSuccessful(r)) {
                result = false;
                Logger.w("SysMessageManager", "saveSysMessage failed.");
            }
        } catch (Exception e) {
            result = false;
            Logger.e("SysMessageManager", "saveSysMessage error.", e);
        } finally {
            operations.clear();
        }

        return result;
    }

    /**
     * Deletes the notice matching msgId, user and group in a one-operation batch. It returns false
     * only when applyBatch throws; a short or unsuccessful result is logged as a warning and still
     * returns true.
     */
    public static boolean deleteSysMessage(Context context, String msgId, String gNo, String userId) {
        boolean result = true;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newDelete(CacheContract.Smsg.URI)
                .withSelection("msgId =? AND userId=? AND gNO=?", new String[]{msgId, userId, gNo})
                .build());
        try {
            ContentResolver cr = context.getContentResolver();
            ContentProviderResult[] r = cr.
                    applyBatch("cn.jalrovo.gz.yuyan", operations);
            if (r == null || r.length != operations.size() || !MGProvider.isBatchSuccessful(r)) {
                Logger.w("SysMessageManager", "deleteSysMessageByMsgId failed.");
            }
        } catch (Exception e) {
            result = false;
            Logger.e("SysMessageManager", "deleteSysMessageByMsgId error", e);
        } finally {
            operations.clear();
        }

        return result;

    }

    /**
     * Entries lacking a group id, parent id or original id are skipped. Returns true when nothing
     * is left to delete or the batch runs without throwing, and false if it throws; an
     * unsuccessful batch result is only logged.
     */
    public synchronized boolean deleteMessages(List<MessageInfo> messageInfos, String userId) {
        if (messageInfos == null || messageInfos.isEmpty()) {
            return true;
        }
    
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
            // Equal parent and original ids take the path whose id goes into deleteForwardingIds;
            // otherwise the message takes the received path below, which clears only notify, Ur
            // and reply rows.
            if (parentId.equals(originalId)) {
                // The Ur delete must come before the notify delete in the batch, because its
                // subquery finds msgIds in the group's notify table (named by buildNotifyTag) by
                // pMsgId; in reverse order it would match nothing.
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
                // The whereClause set above keys the attachment, member, Mp and Mti deletes by
                // originalId.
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
    
                whereClause = "userId =? AND gNo=? AND pMsgId=?";
                // Message rows go in two passes: first those whose pMsgId is the parent id, then
                // the row whose own msgId is the parent id.
                operations.add(ContentProviderOperation.newDelete(MessageManager.buildMessageUri(groupId))
                        .withSelection(whereClause, new String[] { userId,groupId,String.valueOf(parentId) }).build());
                
                whereClause = "userId =? AND gNo=? AND msgId=?";
                operations.add(ContentProviderOperation.newDelete(MessageManager.buildMessageUri(groupId))
                        .withSelection(whereClause, new String[] { userId,groupId,String.valueOf(parentId) }).build());
                
                deleteForwardingIds.add(String.valueOf(parentId));
                continue;
            }
            // Keeps the same Ur-before-notify order but matches notify rows by smId; e.g.
            // originalId 42 deletes notify rows with smId "42" and replies with rId "42".
            whereClause = "userId=? AND gno=? AND msgId IN ( SELECT msgId FROM "
                    + MessageManager.buildNotifyTag(groupId) + " WHERE userId=? AND smId=?)";
            args = new String[] { userId, groupId, userId, String.valueOf(originalId) };
    
            operations.add(ContentProviderOperation.newDelete(CacheContract.Ur.URI).withSelection(whereClause, args).build());
    
            whereClause = "userId=? AND smId=?";
            operations.add(ContentProviderOperation.newDelete(MessageManager.buildNotifyUri(groupId))
                    .withSelection(whereClause, new String[] { userId, String.valueOf(originalId) }).build());
    
            whereClause = "userId=? AND rId=?";
            operations.add(ContentProviderOperation.newDelete(MessageManager.getReplyUri())
                    .withSelection(whereClause, new String[] { userId, String.valueOf(originalId) }).build());
    
            deleteReceivedIds.add(String.valueOf(originalId));
        }
    
        // When every entry was skipped there is nothing to apply, so this returns true, as it does
        // for empty input.
        if (operations.isEmpty()) {
            return true;
        }
        deleteForwardingIds.isEmpty();
        deleteReceivedIds.isEmpty();
        deleteForwardingIds.clear();
        deleteReceivedIds.clear();
    
        try {
            // Deletes for all groups in the list run together in a single batch.
            ContentProviderResult[] results = getContext().getContentResolver()
                    .applyBatch("cn.jalrovo.gz.yuyan", operations);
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
