/*
 * Reads locally stored group messages and their related records through a ContentResolver and
 * attaches them to in-memory MessageDetail objects. Most fill methods share one shape: build a
 * selection over the given ids and the user id, drop rows whose status is 'd', run one query,
 * group the rows by a key column into a HashMap, then walk the details list and set one field on
 * each message from that map. If the query yields no rows, the map stays null and no message is
 * touched; otherwise a message with no matching rows gets null for that field. The three supplier
 * interfaces let callers hand in Attachment, Reply and Praise objects, and a new one is created
 * when a supplier is null or returns null. getOldestCTime and queryLocalRecordIds instead compute
 * a paging bound and a list of request items from the same storage.
 */
package cn.soldalix.groups.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.data.GroupDataRequest;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.TimeFormatUtil;

public final class MessageRecordQuery {

    /**
     * Source of Attachment objects for fillMessageContents; a null supplier or a null result makes
     * that method create a new Attachment, and any object it gets back has its extra object reset
     * before use.
     */
    public interface ChatItemSupplier {
        DataHelper.Attachment obtainChatItem();
    }

    /**
     * Source of Reply objects for fillRecentRecords and fillSystemMessages; a null result falls
     * back to a new Reply, which is then filled in place from the cursor row.
     */
    public interface MediaSupplier {
        MessageDetail.Reply obtainMedia();
    }

    /**
     * Source of Praise objects for fillSpecialRecords, and through it fillMessageExtras; a null
     * result falls back to a new Praise.
     */
    public interface ReceiptSupplier {
        MessageDetail.Praise obtainReceipt();
    }

    // 附件查询所使用的字段
    private static final String[] PHOTO_PROJECTION = {
            "msgId", // 0
            "type", // 1
            "lUri", // 2
            "rUri", // 3
            "name", // 4
            "size", // 5
            "ls", // 6
            "rm", // 7
            "aId", // 8
            "ex", // 9
            "dr", // 10
            "wTime", // 11
    };

    /**
     * Columns for fillSpecialRecords; index 3 is read only for the current user's own row and
     * compared with "-1".
     */
    private static final String[] MSG_MU_NAME_MID_PROJECTION = {
            "msgId", // 0
            "muId", // 1
            "name", // 2
            "mId", // 3
    };

    /**
     * Columns for fillSenderNames; msgId at index 0 is the grouping key, and muId and name fill
     * the Approval.
     */
    private static final String[] MSG_MU_NAME_PROJECTION = {
            "msgId", // 0
            "muId", // 1
            "name", // 2
    };

    /**
     * Columns for fillRecentRecords, read by index into Reply fields in this order: id, sender id,
     * sender name, content, local status, target id, target name.
     */
    private static final String[] GROUP_CHAT_PROJECTION = {
            "rId", // 0
            "fuId", // 1
            "fun", // 2
            "content", // 3
            "ls", // 4
            "tuId", // 5
            "tuName", // 6
    };

    /**
     * Columns for fillReadStatus; msgId is the key, and name, lat and lon are copied as strings
     * into a Position.
     */
    private static final String[] MSG_LOCATION_PROJECTION = {
            "msgId", // 0
            "name", // 1
            "lat", // 2
            "lon", // 3
    };

    /**
     * Columns for fillSystemMessages; unlike most projections here, the grouping key is mId at
     * index 5, not the first column.
     */
    private static final String[] SYSTEM_PROJECTION = {
            "rId", // 0
            "fuId", // 1
            "fun", // 2
            "content", // 3
            "ls", // 4
            "mId", // 5
    };

    /**
     * Columns shared by the three log-entry methods; pMsgId at index 6 groups each row under its
     * parent message, and the other six fill a LogEntry.
     */
    private static final String[] PARENT_MSG_PROJECTION = {
            "msgId", // 0
            "type", // 1
            "title", // 2
            "content", // 3
            "et", // 4
            "ls", // 5
            "pMsgId", // 6
    };

    /**
     * Columns for fillAttachments; mId at index 3 is both the grouping key and the value stored as
     * the AddressDate message id.
     */
    private static final String[] LOCATION_PROJECTION = {
            "sT", // 0
            "eT", // 1
            "address", // 2
            "mId", // 3
    };

    /***
     * 获取本地群聊记录的最后一页的最早的时间
     *
     * @param context Context 上下文
     * @param uri CONTENT_URI
     * @param groupNumber 群号
     * @param time 查询时间
     * @param userId 用户Id
     * @param type Type
     * @param exType 排除的Type
     * @return 成功返回记录的时间，否则返回-1
     */
    public static long getOldestCTime(Context context, Uri uri, String groupNumber, long time, String userId,
                                      String[] type, String[] exType) {
        // Both branches end with the same conditions (cTime below time, status not 'd', matching
        // userId); the first branch only adds type filters, so it needs a parameter list of
        // variable length.
        StringBuilder selection = new StringBuilder();
        String[] params = null;
        if ((type != null && type.length > 0) || (exType != null && exType.length > 0)) {
            selection = new StringBuilder();
            ArrayList<String> p = new ArrayList<String>();

            // A blank group number drops the gNo condition, so the search then covers every group
            // of that user.
            if (!StringUtils.isBlank(groupNumber)) {
                selection.append("gNo=?");
                selection.append(" AND ");
                p.add(groupNumber);
            }
            selection.append("cTime<?");
            p.add(String.valueOf(time));

            // An include list takes precedence; exType is ignored whenever type has at least one
            // entry.
            if (type != null && type.length > 0) {
                selection.append(" AND type");
                DataHelper.appendInClause(type.length, selection);
                Collections.addAll(p, type);
            } else if (exType != null && exType.length > 0) {
                // The exclusion is wrapped with "OR type IS NULL" because in SQL a NULL type fails
                // both != and NOT IN, so rows without a type would otherwise be dropped as well.
                selection.append(" AND (")
                        .append("type");
                // One excluded value uses a plain != so that the IN-clause helper is called only
                // for two or more values.
                if (exType.length == 1) {
                    selection.append("!=?");
                } else {
                    selection.append(" NOT");
                    DataHelper.appendInClause(exType.length, selection);
                }
                selection.append(" OR type IS NULL").append(")");
                // Parameters are added in the same order as their placeholders: gNo if present,
                // then cTime, then the type values, then userId below.
                Collections.addAll(p, exType);
            }

            selection.append(" AND status NOT IN ('d')").append(" AND userId=?");
            p.add(userId);
            params = new String[p.size()];
            p.toArray(params);
            p.clear();

        } else {
            // Without type filters the parameter array has a fixed shape: three values when a
            // group number is given, otherwise two.
            if (!StringUtils.isBlank(groupNumber)) {
                selection.append("gNo=? AND ");
            }
            selection.append("cTime<? AND status NOT IN ('d') AND userId=?");

            if (!StringUtils.isBlank(groupNumber)) {
                params = new String[]{groupNumber, String.valueOf(time), userId};
            } else {
                params = new String[]{String.valueOf(time), userId};
            }
        }
        Cursor cursor = null;
        try {
            // Fetches at most the 20 newest rows before time, newest first, with the LIMIT carried
            // inside the sort-order string. The last row is therefore the oldest of that page:
            // with 35 matching rows it is the 20th newest, and with 5 rows it is the oldest of the
            // five.
            cursor = context.getContentResolver().query(uri, new String[]{"cTime"}, selection.toString(), params, "cTime DESC LIMIT 20");
            if (cursor == null) {
                return -1;
            }
            // No matching rows gives -1, the same value as a null cursor.
            if (!cursor.moveToLast()) {
                return -1;
            }
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 填充最近的回复内容
     *
     * @param context Context
     * @param uri CONTENT_URI
     * @param userId UserId
     * @param details 通知集合
     * @param isClass 为true时查询全部回复
     */
    public static void fillRecentRecords(Context context, Uri uri, String userId,
                                         ArrayList<MessageDetail> details,
                                         boolean isClass, MediaSupplier mediaSupplier, ArrayList<String> messageIds) {

        // Runs one query per message, so the cost grows with the size of details; the single
        // cursor variable is reused and is closed in each iteration's finally block.
        final ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        for (MessageDetail message : details) {
            final String id = message.getMsgId();
            boolean isTop = false;
            // A message whose id is in messageIds counts as top, and like isClass this loads every
            // reply instead of a preview.
            if (messageIds != null) {
                isTop = messageIds.contains(id);
            }
            // 是否需要查询全部数据
            boolean isQueryAll = false;
            if (isClass || isTop) {
                isQueryAll = true;
            }
            // The preview query asks for 8 rows, one more than it keeps, so the 8th row only
            // signals that more replies exist.
            String orderBy;
            if (isQueryAll) {
                orderBy = "cTime ASC";
            } else {
                orderBy = "cTime ASC LIMIT 8";
            }
            try {
                // System rows are excluded here and read by fillSystemMessages instead; IFNULL
                // makes a row with a null fcId count as non-system, since NULL != 'system' would
                // not be true in SQL.
                cursor = cr.query(uri, GROUP_CHAT_PROJECTION,
                        "mId=? AND userId=? AND status NOT IN ('d') AND IFNULL(fcId, '')!='system'",
                        new String[]{id, userId},
                        orderBy);
                // With no rows the message keeps its previous replies and flag; otherwise both are
                // replaced, with the flag starting at 0.
                if (cursor != null && cursor.getCount() > 0) {
                    ArrayList<MessageDetail.Reply> replies = new ArrayList<MessageDetail.Reply>();
                    message.setReplies(replies);
                    message.setRepliesFlag(0);
                    int count = 0;
                    while (cursor.moveToNext()) {
                        count++;
                        // Trace: with 12 stored replies and neither class nor top, the query
                        // returns 8, the 8th sets flag 1 and breaks before being added, so 7
                        // replies are kept. For a top message all 12 are kept and the flag is 3.
                        // With exactly 7 replies the flag stays 0.
                        if (count == 8) {
                            if (isTop) {
                                message.setRepliesFlag(3);
                            } else {
                                message.setRepliesFlag(1);
                            }
                            if (!isQueryAll) {
                                break;
                            }
                        }
                        MessageDetail.Reply reply;
                        if (mediaSupplier != null) {
                            reply = mediaSupplier.obtainMedia();
                        } else {
                            reply = null;
                        }
                        if (reply == null) {
                            reply = new MessageDetail.Reply();
                        }

                        // The reply is added to the list before its fields are set; it is filled
                        // in place, so list order follows the ascending cTime order of the rows.
                        replies.add(reply);
                        reply.setToMsgId(id);
                        reply.setReplyId(cursor.getString(0));
                        reply.setFromUserId(cursor.getString(1));
                        reply.setFromUserName(cursor.getString(2));
                        reply.setContent(cursor.getString(3));
                        reply.setLocalStatus(cursor.getInt(4));
                        reply.setToUserId(cursor.getString(5));
                        reply.setToUserName(cursor.getString(6));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Gives each message the member id and name from its newest matching row with type 'to' or no
     * type and status '1'. The map is filled first and applied afterwards, so messages with no
     * such row get a null approval when any row was found.
     */
    public static void fillSenderNames(Context context, Uri uri, String[] array, String userId, ArrayList<MessageDetail> messages) {
        StringBuilder selection = new StringBuilder();
        final String[] params = DataHelper.buildSelection(selection, "msgId"
                , array, new String[]{"userId"}, new String[]{userId});
        selection.append(" AND status NOT IN ('d')")
                .append(" AND (type='to' OR type IS NULL) ")
                .append(" AND status='1'");

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        HashMap<String, MessageDetail.Approval> remark = null;
        try {
            // Rows come newest first, so the first row seen for each msgId is the one that is
            // kept.
            cursor = cr.query(uri, MSG_MU_NAME_PROJECTION, selection.toString(), params, "cTime DESC");
            if (cursor != null && cursor.getCount() > 0) {
                remark = new HashMap<String, MessageDetail.Approval>();
                while (cursor.moveToNext()) {
                    final String id = cursor.getString(0);
                    // Later, older rows for an id that is already mapped are skipped, which leaves
                    // one Approval per message.
                    if (remark.containsKey(id)) {
                        continue;
                    }
                    MessageDetail.Approval approval = new MessageDetail.Approval();
                    remark.put(id, approval);
                    approval.setPersonId(cursor.getString(1));
                    approval.setPersonName(cursor.getString(2));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // If no row matched, no message is changed, so approvals that were already set stay in
        // place.
        if (remark != null && !remark.isEmpty()) {
            for (MessageDetail message : messages) {
                final String id = message.getMsgId();
                MessageDetail.Approval approval = remark.get(id);
                message.setApproval(approval);
            }
            remark.clear();
        }
    }

    /**
     * 填充数据内容
     *
     * @param context Context
     * @param uri     CONTENT_URI
     * @param array   Msg Ids
     * @param userId  UserId
     * @param details 通知集合
     */
    public static void fillMessageContents(Context context, Uri uri, String[] array, String userId,
                                           ArrayList<MessageDetail> details, ChatItemSupplier chatItemSupplier) {
        // 查询附件
        StringBuilder selection = new StringBuilder();
        // The selection matches msgId against the id array and userId against the user; only rows
        // whose status is 'd' are dropped.
        final String[] params = DataHelper.buildSelection(selection, "msgId"
                , array, new String[]{"userId"}, new String[]{userId});
        selection.append(" AND status NOT IN ('d')");
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        HashMap<String, ArrayList<DataHelper.Attachment>> remark = null;
        HashMap<String, ArrayList<DataHelper.Attachment>> photoRemark = null;
        try {
            // Sorting by msgId, then aId, then _id fixes the order of each message's attachment
            // list, since rows are appended in cursor order.
            cursor = cr.query(uri, PHOTO_PROJECTION, selection.toString(), params, "msgId ASC,aId ASC,_id ASC");
            if (cursor != null && cursor.getCount() > 0) {
                remark = new HashMap<String, ArrayList<DataHelper.Attachment>>();
                while (cursor.moveToNext()) {
                    final String id = cursor.getString(0);
                    final String type = cursor.getString(1);
                    ArrayList<DataHelper.Attachment> atts = null;
                    // Photo rows go into their own map and end up in the message's images, while
                    // every other type goes into its attachments.
                    if ("photo".equals(type)) {
                        // The photo map is created on the first photo row; at that point it is
                        // empty, so the lookup is skipped and a new list is made.
                        if (photoRemark == null) {
                            photoRemark = new HashMap<String, ArrayList<DataHelper.Attachment>>();
                        } else {
                            atts = photoRemark.get(id);
                        }
                        if (atts == null) {
                            atts = new ArrayList<DataHelper.Attachment>();
                            photoRemark.put(id, atts);
                        }
                    } else {
                        atts = remark.get(id);
                        if (atts == null) {
                            atts = new ArrayList<DataHelper.Attachment>();
                            remark.put(id, atts);
                        }
                    }
                    DataHelper.Attachment attachment;
                    if (chatItemSupplier != null) {
                        attachment = chatItemSupplier.obtainChatItem();
                        if (attachment != null) {
                            // A supplied attachment has its extra object cleared so that
                            // thumbnails parsed for an earlier message do not carry over.
                            attachment.setExtraObject(null);
                        }
                    } else {
                        attachment = null;
                    }

                    if (attachment == null) {
                        attachment = new DataHelper.Attachment();
                    }
                    atts.add(attachment);
                    attachment.setType(type);
                    attachment.setLUri(cursor.getString(2));
                    attachment.setRUri(cursor.getString(3));
                    attachment.setName(cursor.getString(4));
                    attachment.setSize(cursor.getString(5));
                    attachment.setLs(cursor.getInt(6));
                    attachment.setRm(cursor.getString(7));
                    attachment.setAId(cursor.getString(8));
                    attachment.setEx(cursor.getString(9));
                    attachment.setDr(cursor.getLong(10));
                    attachment.setWTime(cursor.getLong(11));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The update runs when either map holds entries; remark is never null here, because it is
        // created before any row, photo rows included, is read.
        if ((remark != null && !remark.isEmpty()) || (photoRemark != null && !photoRemark.isEmpty())) {
            for (MessageDetail message : details) {
                final String id = message.getMsgId();
                // Messages without non-photo rows get null attachments.
                ArrayList<DataHelper.Attachment> atts = remark.get(id);
                message.setAttachments(atts);
                // When the query returned no photo rows at all, every message keeps its existing
                // images.
                if (photoRemark != null) {
                    final ArrayList<DataHelper.Attachment> value = photoRemark.get(id);
                    // Thumbnails are parsed from the rm column only when a message has exactly one
                    // photo; with two or more photos no extra object is set.
                    if (value != null && value.size() == 1) {
                        DataHelper.Attachment a = value.get(0);
                        final String extra = a.getRm();
                        if (!StringUtils.isBlank(extra)) {
                            FileResponse.FileInfo.Thumbnails t = FileResponse.FileInfo.Thumbnails.parse(extra);
                            a.setExtraObject(t);
                        }
                    }
                    // A message with no photo rows gets null images once at least one photo row
                    // exists for the batch.
                    message.setImages(value);
                }
            }
            remark.clear();
            if (photoRemark != null) {
                photoRemark.clear();
            }
        }
    }

    /**
     * 填充附加记录
     *
     * @param context Context
     * @param uri     CONTENT_URI
     * @param array   Msg Ids
     * @param userId  UserId
     * @param details 通知集合
     */
    public static void fillMessageExtras(Context context, Uri uri, String[] array, String userId,
                                         ArrayList<MessageDetail> details, ReceiptSupplier supplier) {
        // Passes isClass as false, so praise rows of every member are read, not just those of the
        // current user.
        fillSpecialRecords(context, uri, array, userId, false, details, supplier);
    }

    /**
     * 填充系统消息
     *
     * @param context Context
     * @param uri     CONTENT_URI
     * @param array   Msg Ids
     * @param userId  UserId
     * @param details 通知集合
     */
    public static void fillSystemMessages(Context context, Uri uri, String[] array, String userId, ArrayList<MessageDetail> details, MediaSupplier mediaSupplier) {
        // 查询系统消息
        StringBuilder selection = new StringBuilder();
        // System rows are keyed by mId, so the ids in array are matched against that column rather
        // than msgId.
        final String[] params = DataHelper.buildSelection(selection, "mId"
                , array, new String[]{"userId"}, new String[]{userId});
        // Only rows whose fcId is 'system' are read, the same rows that fillRecentRecords leaves
        // out.
        selection.append(" AND status NOT IN ('d') AND fcId='system'");

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        HashMap<String, ArrayList<MessageDetail.Reply>> remark = null;
        try {
            // Ascending cTime gives each message's system replies in time order as they are
            // appended.
            cursor = cr.query(uri, SYSTEM_PROJECTION, selection.toString(), params, "cTime ASC");
            if (cursor != null && cursor.getCount() > 0) {
                remark = new HashMap<String, ArrayList<MessageDetail.Reply>>();
                while (cursor.moveToNext()) {
                    // Groups by mId, column 5, so each reply lands in the list of the message it
                    // belongs to.
                    final String id = cursor.getString(5);
                    ArrayList<MessageDetail.Reply> atts = remark.get(id);
                    if (atts == null) {
                        atts = new ArrayList<MessageDetail.Reply>();
                        remark.put(id, atts);
                    }
                    MessageDetail.Reply reply;
                    if (mediaSupplier != null) {
                        reply = mediaSupplier.obtainMedia();
                    } else {
                        reply = null;
                    }
                    if (reply == null) {
                        reply = new MessageDetail.Reply();
                    }
                    atts.add(reply);
                    reply.setReplyId(cursor.getString(0));
                    reply.setFromUserId(cursor.getString(1));
                    reply.setFromUserName(cursor.getString(2));
                    reply.setContent(cursor.getString(3));
                    reply.setLocalStatus(cursor.getInt(4));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (remark != null && !remark.isEmpty()) {
            for (MessageDetail message : details) {
                final String id = message.getMsgId();
                ArrayList<MessageDetail.Reply> atts = remark.get(id);
                // A message with no system rows gets null here, but only when the query found rows
                // for some message.
                message.setSysReplys(atts);
            }
            remark.clear();
        }
    }

    /**
     * 填充指定记录
     *
     * @param context Context
     * @param uri     CONTENT_URI
     * @param array   Msg Ids
     * @param userId  UserId
     * @param isClass 为true时只查询当前用户作为成员的记录
     * @param details 通知集合
     */
    public static void fillSpecialRecords(Context context, Uri uri, String[] array, String userId, boolean isClass, ArrayList<MessageDetail> details,
                                          ReceiptSupplier receiptCreator) {
        // Builds its selection by hand because the optional muId condition changes the parameter
        // layout: the ids first, then userId, then userId again for muId. With 3 ids and isClass
        // true there are 5 parameters, with userId at indices 3 and 4.
        StringBuilder selection = new StringBuilder();
        selection.append("msgId");
        // The array is read without a null check, so a null array fails here.
        DataHelper.appendInClause(array.length, selection);
        selection.append(" AND userId=?");
        final String[] params;
        if (isClass) {
            selection.append(" AND muId=?");
            params = new String[array.length + 2];
            // The last slot, used for muId, is filled first; the slot for the userId condition is
            // set after the copy below.
            params[params.length - 1] = userId;
        } else {
            params = new String[array.length + 1];
        }
        System.arraycopy(array, 0, params, 0, array.length);
        params[array.length] = userId;

        // Only rows with pr equal to '1' are read as praises.
        selection.append(" AND status NOT IN ('d') AND pr='1'");

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        HashMap<String, ArrayList<MessageDetail.Praise>> remark = null;
        HashMap<String, MessageDetail.Praise> top = null;
        try {
            // Rows are sorted by mId, not by time, so each message's list follows that column's
            // order.
            cursor = cr.query(uri, MSG_MU_NAME_MID_PROJECTION, selection.toString(), params, "mId ASC");
            if (cursor != null && cursor.getCount() > 0) {
                remark = new HashMap<String, ArrayList<MessageDetail.Praise>>();
                while (cursor.moveToNext()) {
                    final String messageId = cursor.getString(0);
                    final String memberUserId = cursor.getString(1);
                    MessageDetail.Praise praise;
                    if (receiptCreator != null) {
                        praise = receiptCreator.obtainReceipt();
                    } else {
                        praise = null;
                    }
                    if (praise == null) {
                        praise = new MessageDetail.Praise();
                    }
                    praise.setPersonId(memberUserId);
                    praise.setPersonName(cursor.getString(2));

                    // The current user's own row is remembered when its mId column holds "-1", so
                    // that it can be moved to the end of that message's list later.
                    if (userId.equals(memberUserId)) {
                        final String obj = cursor.getString(3);
                        if ("-1".equals(obj)) {
                            if (top == null) {
                                top = new HashMap<String, MessageDetail.Praise>();
                            }
                            top.put(messageId, praise);
                        }
                    }
                    // Every row is added to the list of its msgId, the current user's remembered
                    // row included.
                    ArrayList<MessageDetail.Praise> atts = remark.get(messageId);
                    if (atts == null) {
                        atts = new ArrayList<MessageDetail.Praise>();
                        remark.put(messageId, atts);
                    }
                    atts.add(praise);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (remark != null && !remark.isEmpty()) {
            for (MessageDetail message : details) {
                final String id = message.getMsgId();
                ArrayList<MessageDetail.Praise> datas = remark.get(id);
                // The move happens only when the message has a list and a remembered row for the
                // current user.
                if (datas != null && !datas.isEmpty() && top != null && top.containsKey(id)) {
                    MessageDetail.Praise topData = top.get(id);
                    // 将当前用户的记录移到末尾
                    datas.remove(topData);
                    datas.add(topData);
                }
                // A message with no praise rows gets null once the query has found rows for any
                // message.
                message.setPraises(datas);
            }
            if (top != null) {
                top.clear();
            }
            remark.clear();
        }
    }

    /**
     * 填充位置信息
     *
     * @param context    Context
     * @param uri        CONTENT_URI
     * @param array      Msg Ids
     * @param userId     UserId
     * @param details    通知集合
     */
    public static void fillReadStatus(Context context, Uri uri, String[] array, String userId, ArrayList<MessageDetail> details) {
        // 查询位置
        StringBuilder selection = new StringBuilder();
        // The ids are matched against msgId for this user, and only rows with status '1' are read.
        final String[] params = DataHelper.buildSelection(selection, "msgId"
                , array, new String[]{"userId"}, new String[]{userId});
        selection.append(" AND status NOT IN ('d')")
                .append(" AND status='1'");

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        HashMap<String, MessageDetail.Position> remark = null;
        try {
            // Newest rows come first, so the first row per msgId supplies that message's Position.
            cursor = cr.query(uri, MSG_LOCATION_PROJECTION, selection.toString(), params, "cTime DESC");
            if (cursor != null && cursor.getCount() > 0) {
                remark = new HashMap<String, MessageDetail.Position>();
                while (cursor.moveToNext()) {
                    final String id = cursor.getString(0);
                    // Older rows for an id that is already mapped are ignored, leaving one
                    // Position per message.
                    if (remark.containsKey(id)) {
                        continue;
                    }
                    MessageDetail.Position position = new MessageDetail.Position();
                    remark.put(id, position);
                    position.setName(cursor.getString(1));
                    position.setLatitude(cursor.getString(2));
                    position.setLongitude(cursor.getString(3));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Messages without a row get a null position, and nothing changes when the query returned
        // no rows at all.
        if (remark != null && !remark.isEmpty()) {
            for (MessageDetail message : details) {
                final String id = message.getMsgId();
                MessageDetail.Position position = remark.get(id);
                message.setPosition(position);
            }
            remark.clear();
        }
    }

    /**
     * Collects start time, end time and address rows keyed by mId, with status '1', into one
     * AddressDate list per message and sets that list on each matching message.
     */
    public static void fillAttachments(Context context, Uri uri, String[] array, String userId, ArrayList<MessageDetail> details) {
        // 查询地址和时间
        StringBuilder selection = new StringBuilder();
        final String[] params = DataHelper.buildSelection(selection, "mId"
                , array, new String[]{"userId"}, new String[]{userId});
        selection.append(" AND status NOT IN ('d')")
                .append(" AND status='1'");

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        HashMap<String, ArrayList<MessageDetail.AddressDate>> remark = null;
        try {
            // A null sort order leaves the order of each list to the provider's default.
            cursor = cr.query(uri, LOCATION_PROJECTION, selection.toString(), params, null);
            if (cursor != null && cursor.getCount() > 0) {
                remark = new HashMap<String, ArrayList<MessageDetail.AddressDate>>();
                while (cursor.moveToNext()) {
                    final String id = cursor.getString(3);
                    // The list for an id is created on its first row and then fetched again, so
                    // later rows append to the same list.
                    if (!remark.containsKey(id)) {
                        remark.put(id, new ArrayList<MessageDetail.AddressDate>());
                    }
                    ArrayList<MessageDetail.AddressDate> addDates = remark.get(id);
                    MessageDetail.AddressDate addressDate = new MessageDetail.AddressDate();

                    addressDate.setStartTime(cursor.getString(0));
                    addressDate.setEndTime(cursor.getString(1));
                    addressDate.setAddress(cursor.getString(2));
                    addressDate.setMsgId(cursor.getString(3));
                    addDates.add(addressDate);
                    remark.put(id, addDates);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Messages without rows get null address dates; if no rows came back at all, nothing
        // changes.
        if (remark != null && !remark.isEmpty()) {
            for (MessageDetail message : details) {
                final String id = message.getMsgId();
                ArrayList<MessageDetail.AddressDate> addressDates = remark.get(id);
                message.setAddressDates(addressDates);
            }
            remark.clear();
        }
    }

    /**
     * Collects child rows whose pMsgId is one of the given ids, with type '1041' and status '1',
     * as LogEntry lists per parent and stores them as each message's logs.
     */
    public static void fillDeliveryRecords(Context context, Uri uri, String[] array, String userId, ArrayList<MessageDetail> details) {
        StringBuilder selection = new StringBuilder();
        final String[] params = DataHelper.buildSelection(selection, "pMsgId"
                , array, new String[]{"userId"}, new String[]{userId});
        selection.append(" AND status NOT IN ('d')")
                .append(" AND status='1'")
                .append(" AND type='1041'");


        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        HashMap<String, ArrayList<MessageDetail.LogEntry>> remark = null;
        try {
            // Sorting by pMsgId and then et orders each parent's entries by the et column, which
            // is also stored as the entry time.
            cursor = cr.query(uri, PARENT_MSG_PROJECTION, selection.toString(), params, "pMsgId,et ASC ");
            if (cursor != null && cursor.getCount() > 0) {
                remark = new HashMap<String, ArrayList<MessageDetail.LogEntry>>();
                while (cursor.moveToNext()) {
                    // The key is the parent id in column 6, not the row's own msgId, which goes
                    // into the entry instead.
                    final String id = cursor.getString(6);
                    if (!remark.containsKey(id)) {
                        remark.put(id, new ArrayList<MessageDetail.LogEntry>());
                    }
                    ArrayList<MessageDetail.LogEntry> logEntries = remark.get(id);
                    MessageDetail.LogEntry record = new MessageDetail.LogEntry();
                    record.setMsgId(cursor.getString(0));
                    record.setType(cursor.getString(1));
                    record.setTitle(cursor.getString(2));
                    record.setContent(cursor.getString(3));
                    record.setTime(cursor.getString(4));
                    record.setLocalStatus(cursor.getInt(5));
                    logEntries.add(record);
                    remark.put(id, logEntries);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // fillNotifyRecords and fillInteractionRecords write the same logs field, so when several
        // are called on one list, the last call that finds rows replaces the logs, and sets null
        // for messages it found nothing for.
        if (remark != null && !remark.isEmpty()) {
            for (MessageDetail message : details) {
                final String id = message.getMsgId();
                ArrayList<MessageDetail.LogEntry> logEntries = remark.get(id);
                message.setLogs(logEntries);
            }
            remark.clear();
        }
    }

    /**
     * Same flow as fillDeliveryRecords but limited to type '1035'; the result replaces each
     * message's logs.
     */
    public static void fillNotifyRecords(Context context, Uri uri, String[] array, String userId, ArrayList<MessageDetail> details) {

        StringBuilder selection = new StringBuilder();
        final String[] params = DataHelper.buildSelection(selection, "pMsgId"
                , array, new String[]{"userId"}, new String[]{userId});
        selection.append(" AND status NOT IN ('d')")
                .append(" AND status='1'")
                .append(" AND type='1035'");


        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        HashMap<String, ArrayList<MessageDetail.LogEntry>> remark = null;
        try {
            // Entries are ordered by parent id and then by et, so each message's list follows its
            // et values.
            cursor = cr.query(uri, PARENT_MSG_PROJECTION, selection.toString(), params, "pMsgId,et ASC ");
            if (cursor != null && cursor.getCount() > 0) {
                remark = new HashMap<String, ArrayList<MessageDetail.LogEntry>>();
                while (cursor.moveToNext()) {
                    final String id = cursor.getString(6);
                    if (!remark.containsKey(id)) {
                        remark.put(id, new ArrayList<MessageDetail.LogEntry>());
                    }
                    ArrayList<MessageDetail.LogEntry> logEntries = remark.get(id);
                    MessageDetail.LogEntry record = new MessageDetail.LogEntry();
                    record.setMsgId(cursor.getString(0));
                    record.setType(cursor.getString(1));
                    record.setTitle(cursor.getString(2));
                    record.setContent(cursor.getString(3));
                    record.setTime(cursor.getString(4));
                    record.setLocalStatus(cursor.getInt(5));
                    logEntries.add(record);
                    remark.put(id, logEntries);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (remark != null && !remark.isEmpty()) {
            for (MessageDetail message : details) {
                final String id = message.getMsgId();
                ArrayList<MessageDetail.LogEntry> logEntries = remark.get(id);
                message.setLogs(logEntries);
            }
            remark.clear();
        }
    }

    /**
     * Reads the child rows of the eight listed types, '1041' among them, so it also returns the
     * rows that fillDeliveryRecords reads.
     */
    public static void fillInteractionRecords(Context context, Uri uri, String[] array, String userId, ArrayList<MessageDetail> details) {

        StringBuilder selection = new StringBuilder();
        final String[] params = DataHelper.buildSelection(selection, "pMsgId"
                , array, new String[]{"userId"}, new String[]{userId});
        selection.append(" AND status NOT IN ('d')")
                .append(" AND status='1'")
                .append(" AND type IN(" + "'1023'," + "'1024'," + "'1025'," + "'1026',"
                        + "'1027'," + "'8000'," + "'1041'," + "'1028'" + ")");


        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        HashMap<String, ArrayList<MessageDetail.LogEntry>> remark = null;
        try {
            // Rows are sorted by cId, a column that is not in the projection, so each list follows
            // that column rather than the et time.
            cursor = cr.query(uri, PARENT_MSG_PROJECTION, selection.toString(), params, "cId");
            if (cursor != null && cursor.getCount() > 0) {
                remark = new HashMap<String, ArrayList<MessageDetail.LogEntry>>();
                while (cursor.moveToNext()) {
                    final String id = cursor.getString(6);
                    if (!remark.containsKey(id)) {
                        remark.put(id, new ArrayList<MessageDetail.LogEntry>());
                    }
                    ArrayList<MessageDetail.LogEntry> logEntries = remark.get(id);
                    MessageDetail.LogEntry record = new MessageDetail.LogEntry();
                    record.setMsgId(cursor.getString(0));
                    record.setType(cursor.getString(1));
                    record.setTitle(cursor.getString(2));
                    record.setContent(cursor.getString(3));
                    record.setTime(cursor.getString(4));
                    record.setLocalStatus(cursor.getInt(5));
                    logEntries.add(record);
                    remark.put(id, logEntries);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // As with the other log methods, this overwrites logs; messages without rows get null once
        // any row was found.
        if (remark != null && !remark.isEmpty()) {
            for (MessageDetail message : details) {
                final String id = message.getMsgId();
                ArrayList<MessageDetail.LogEntry> logEntries = remark.get(id);
                message.setLogs(logEntries);
            }
            remark.clear();
        }


    }


    /**
     * 查询本地指定群的最近20条的聊天记录
     *
     * @param context 应用程序上下文
     * @param groupNumber 群号
     * @param userId 用户Id
     */
    public static GroupDataRequest.DataItem[] queryLocalRecordIds(Context context, Uri uri, String groupNumber, long time, String userId, String type, String[] paramType, String[] paramExType) {
        // Returns null, not an empty array, when nothing matches or no msgId could be parsed.
        ArrayList<GroupDataRequest.DataItem> data = null;
        GroupDataRequest.DataItem[] arrayItem = null;

        final ContentResolver resolver = context.getContentResolver();

        // Only the message id and its mTime value are needed to build each request item.
        String[] projection = new String[2];
        projection[0] = "msgId";
        projection[1] = "mTime";

        StringBuilder selection = new StringBuilder();

        ArrayList<String> params = new ArrayList<String>();
        // A blank group number leaves out the gNo condition, so records of every group for the
        // user qualify.
        if (!StringUtils.isBlank(groupNumber)) {
            selection.append("gNo=?");
            selection.append(" AND ");
            params.add(groupNumber);
        }
        // Only rows whose ls is one of the three fixed values are read.
        selection.append("ls IN (?,?,?)");
        params.add(String.valueOf(-15));
        params.add(String.valueOf(-10));
        params.add(String.valueOf(-11));

        // A time of zero or less adds no upper bound, so the newest records are returned.
        if (time > 0) {
            selection.append(" AND cTime<?");
            params.add(String.valueOf(time));
        }

        // The parameter named type is matched against the fuId column, not against the type
        // column.
        if (type != null) {
            selection.append(" AND fuId=?");
            params.add(type);
        }

        // Same rule as in getOldestCTime: an include list wins over an exclude list, and excluded
        // types still let rows with a NULL type through.
        if (paramType != null && paramType.length > 0) {
            selection.append(" AND type");
            DataHelper.appendInClause(paramType.length, selection);
            Collections.addAll(params, paramType);
        } else if (paramExType != null && paramExType.length > 0) {
            selection.append(" AND (")
                    .append("type");
            if (paramExType.length == 1) {
                selection.append("!=?");
            } else {
                selection.append(" NOT");
                DataHelper.appendInClause(paramExType.length, selection);
            }
            selection.append(" OR type IS NULL").append(")");
            Collections.addAll(params, paramExType);
        }

        selection.append(" AND userId=?");
        params.add(userId);

        // The array keeps the order in which placeholders were appended: gNo, three ls values,
        // cTime, fuId, type values, userId.
        String[] ss = new String[params.size()];
        params.toArray(ss);
        Cursor cursor = null;
        try {
            // 只取20条数据
            cursor = resolver.query(uri, projection, selection.toString(), ss,
                    "cTime DESC,msgId DESC LIMIT 20");
            // With no rows, data stays null and the method returns null.
            if (cursor != null && cursor.getCount() > 0) {
                data = new ArrayList<GroupDataRequest.DataItem>();
                while (cursor.moveToNext()) {
                    try {
                        final String msgIds = cursor.getString(0);
                        // A msgId that does not parse as a long is logged and skipped, so 20 rows
                        // with one bad id yield 19 items.
                        final Long id = Long.parseLong(msgIds);
                        GroupDataRequest.DataItem dataItem = new GroupDataRequest.DataItem();
                        dataItem.setId(id);
                        // mTime is read as a long and formatted with TimeFormatUtil before it is
                        // stored as the item's modify time.
                        final String ts = TimeFormatUtil.formatFullTime(cursor.getLong(1));
                        dataItem.setModifyTime(ts);
                        data.add(dataItem);
                    } catch (NumberFormatException e) {
                        Logger.d("MessageQuery", String.format("getLocalRecords parseLong error: %s", cursor.getString(0)));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Items keep the cursor order, newest first, and the list is turned into an array only
        // when at least one item parsed.
        if (data != null && !data.isEmpty()) {
            arrayItem = new GroupDataRequest.DataItem[data.size()];
            data.toArray(arrayItem);
            data.clear();
        }
        return arrayItem;
    }
}
