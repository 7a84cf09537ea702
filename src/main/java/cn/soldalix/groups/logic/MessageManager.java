/*
 * Keeps the app's local message cache in step with the message server. It writes messages and
 * replies composed on the device, sends add, update, query, praise, reply, read and other
 * requests, and merges the server's answers back into the cache. Each request carries a
 * ResponseHeader whose type code and extra params object come back to onResponse, which casts the
 * extra by that code and passes flattened message lists to saveMessages under sLock. saveMessages
 * and the add*Operations helpers query which ids and local refIds already exist, then queue
 * inserts, updates and deletes into one ContentProviderOperation batch for the provider authority.
 * A row first saved under a local refId is overwritten when the server returns that refId, and
 * observers are then notified through the per-message uris from buildSingleUri.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import cn.rallatra.android.framework.util.PrefsUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.AddressDate;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.ComplaintRequest;
import cn.soldalix.groups.logic.transport.data.ForwardMessage;
import cn.soldalix.groups.logic.transport.data.MediaListResponse;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessageMedia;
import cn.soldalix.groups.logic.transport.data.MessagePosition;
import cn.soldalix.groups.logic.transport.data.MessagePraise;
import cn.soldalix.groups.logic.transport.data.MessageReadReq;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageTime;
import cn.soldalix.groups.logic.transport.data.ParentRelation;
import cn.soldalix.groups.logic.transport.data.PraiseListResponse;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResult;
import cn.soldalix.groups.logic.transport.data.RedDotResponse;
import cn.soldalix.groups.logic.transport.data.ReplyInfo;
import cn.soldalix.groups.logic.transport.data.ReplyListResponse;
import cn.soldalix.groups.logic.transport.data.CourseListData;
import cn.soldalix.groups.logic.transport.data.TsResp;
import cn.soldalix.groups.logic.transport.data.DateRangeInfo;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.view.AtUserParser;
import cn.soldalix.groups.ui.view.TextConverter;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.jalrovo.gz.yuyan.logic.content.MGProvider;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide singleton that holds the application context. For every request it queues, it
 * passes itself and the caller's listener to a ResponseDispatcher. onResponse does the storing for
 * the response types it has a case for.
 */
public class MessageManager extends ContextHolder implements TransportResponse.ResponseListener {
    /**
     * Set once by getInstance. It is volatile so that the unsynchronized first check in
     * getInstance sees a fully built instance.
     */
    private static volatile MessageManager sInstance;
    /**
     * Taken by onResponse around each saveMessages, saveReplies or praise-member write, on top of
     * the instance monitor that onResponse and saveMessages already hold.
     */
    private static final ReentrantLock sLock = new ReentrantLock();
    /**
     * Base for buildSingleUri. Observers of one message listen on this base followed by the group
     * number and the message id.
     */
    private static final Uri sSingleUri = Uri.parse(CacheContract.BASE_URI + "/m/single");

    /**
     * Stores only the application context, so the singleton does not keep the caller's Activity or
     * Service alive.
     */
    private MessageManager(Context context) {
        super(context.getApplicationContext());
    }

    /**
     * Per-group message table uri: group g1 gives M.GNO_URI/g1. saveMessages, deleteMessage and
     * the read handlers in onResponse build the same form inline.
     */
    public static Uri buildMessageUri(String groupNumber) {
        return Uri.withAppendedPath(CacheContract.M.GNO_URI, groupNumber);
    }

    /**
     * Appends the group number and the message id as two path segments, for example g1 and 100. A
     * message saved locally under its refId gets its own single uri, which is why
     * notifyMessagesChanged notifies both the server id and the refId.
     */
    public static Uri buildSingleUri(String groupNumber, String msgId) {
        return Uri.withAppendedPath(sSingleUri, String.format("%1$s/%2$s", groupNumber, msgId));
    }

    /**
     * Saves a reply composed on this device before it is sent, and returns the stored Delivery. It
     * returns null when applyBatch throws or its results are incomplete. The reply is changed in
     * place: a missing refId is filled with a fresh UUID, and addReplyOperations later matches the
     * server's echo by that refId.
     */
    public static DataHelper.Delivery saveLocalReply(Context context, ReplyInfo reply,
                                                     String userId, Uri uri) {
        if (reply.getRefId() == null) {
            reply.setRefId(UUID.randomUUID().toString());
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        DataHelper.Delivery delivery = new DataHelper.Delivery();

        // Until the server assigns an id, the local refId doubles as the reply id.
        delivery.setReplyId(reply.getRefId());
        Long msgId = reply.getParentId();
        if (msgId != null) {
            delivery.setMsgId(String.valueOf(msgId));
        }

        delivery.setGroupNumber(reply.getGroupId());
        Long from = reply.getFromUserId();
        if (from != null) {
            delivery.setFromUserId(String.valueOf(from));
        }

        delivery.setFromUserName(reply.getFromUserName());
        delivery.setFromUserAvatar(reply.getFromUserAvatar());

        delivery.setExtra(reply.getExtension());
        delivery.setUserId(userId);

        delivery.setContent(reply.getContent());

        // Local state -12 is the value this method and saveLocalMessage give rows written on the
        // device. Rows from the server get -15 or -11 in addReplyOperations.
        delivery.setLocalState(-12);
        delivery.setRefId(reply.getRefId());
        delivery.setCreateTime(System.currentTimeMillis());

        // On this path the status is forced to 1. Server rows get 1 only when they arrive without
        // a status.
        delivery.setStatus("1");
        Long toUserId = reply.getUserId();
        if (toUserId != null) {
            delivery.setToUserId(String.valueOf(toUserId));
        }

        delivery.setToUserName(reply.getUserName());
        delivery.setToUserAvatar(reply.getAvatar());

        // The notify list is stored as a JSON array string. A null or empty list leaves the field
        // unset.
        List<String> notifyList = reply.getNotify();
        if (notifyList != null && !notifyList.isEmpty()) {
            String jsonArr = GsonProvider.getGson().toJson(notifyList);
            delivery.setNotifyList(jsonArr);
        }

        ContentValues values = new ContentValues();
        delivery.fillValues(values);
        // A null uri falls back to the shared reply table.
        if (uri == null) {
            delivery.getGroupNumber();
            uri = CacheContract.Reply.URI;
        }
        operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
        try {
            ContentProviderResult[] r = context.getContentResolver()
                    .applyBatch("cn.jalrovo.gz.yuyan", operations);
            // The batch counts as failed when there is no result array, when its length differs
            // from the number of queued operations, or when MGProvider reports an unsuccessful
            // result.
            if (r == null || r.length != operations.size() || !MGProvider.isBatchSuccessful(r)) {
                Logger.warn("MessageManager", "saveLocalReply failed.");
                return null;
            }
            String groupNumber = delivery.getGroupNumber();
            String deliveryMsgId = delivery.getMsgId();
            // Observers of the parent message are told only when both the group and the parent id
            // are known. A reply without a parentId changes no single uri.
            if (!StringUtils.isBlank(groupNumber) && !StringUtils.isBlank(deliveryMsgId)) {
                notifyUriChanged(context, buildSingleUri(groupNumber, deliveryMsgId));
            }
        } catch (Exception e) {
            Logger.error("MessageManager", "saveLocalReply error", e);
            return null;
        } finally {
            operations.clear();
        }

        return delivery;
    }

    /**
     * Double-checked lazy initialisation. The first caller's context supplies the application
     * context, and contexts passed by later callers are ignored.
     */
    public static MessageManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MessageManager.class) {
                if (sInstance == null) {
                    sInstance = new MessageManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns a random UUID string, the same form this class uses for every refId it creates.
     */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Records locally that the user has read every unread message of types 1006 and 1002 in a
     * group, and returns the ids it recorded. The selection picks rows whose readed is null, empty
     * or 0 and whose msgId is not yet listed in WMRMsg for this group and user, so a second call
     * records nothing new. The method is static synchronized, so it shares the class monitor with
     * markMessageReadInDb and with getInstance's synchronized block.
     */
    public static synchronized ArrayList<String> markMessagesReadInDb(Context context, String groupNumber,
                                                                      String userId) {
        Cursor c = null;
        ContentResolver cr = context.getContentResolver();
        ArrayList<String> result;
        try {
            c = cr.query(Uri.withAppendedPath(CacheContract.M.GNO_URI, groupNumber),
                    new String[]{
                            "msgId"
                    },
                    "gNo=? AND type IN (?,?) AND (readed IS NULL OR readed='' OR readed=?) AND userId=?" +
                            " AND msgId NOT IN (SELECT msgId FROM WMRMsg WHERE gNo=? AND userId=?)",
                    new String[]{
                            groupNumber, "1006", "1002", String.valueOf(0),
                            userId, groupNumber, userId
                    }, null);
            // The cursor is closed in finally even if reading it throws.
            result = DataHelper.readAllStrings(c);
        } finally {
            DataHelper.closeQuietly(c);
        }
        // Returns null when nothing was unread and null on an exception. An unsuccessful batch
        // instead returns the list emptied.
        if (result != null && !result.isEmpty()) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentValues values = new ContentValues();
            for (String s : result) {
                values.clear();
                values.put("gNo", groupNumber);
                values.put("msgId", s);
                values.put("userId", userId);
                values.put("ts", Long.valueOf(System.currentTimeMillis()));
                // Each found id becomes one insert into Wmrm with the current time as ts. The 1037
                // read response in onResponse later deletes that row once the server has the read
                // mark.
                operations.add(ContentProviderOperation.newInsert(CacheContract.Wmrm.URI)
                        .withValues(values)
                        .build());
            }
            try {
                ContentProviderResult[] r = cr.applyBatch("cn.jalrovo.gz.yuyan", operations);
                if (r == null || r.length != operations.size() || !MGProvider.isBatchSuccessful(r)) {
                    result.clear();
                    Logger.warn("MessageManager", "markMessagesReadedInDB failed.");
                }
            } catch (Exception e) {
                Logger.error("MessageManager", "markMessagesReadedInDB error", e);
                result.clear();
                return null;
            } finally {
                operations.clear();
            }
            return result;
        }
        return null;
    }

    /**
     * Notifies the content observers of exactly this uri. The null observer argument means no
     * observer is excluded.
     */
    private static void notifyUriChanged(Context context, Uri uri) {
        context.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Queues reply deletes, updates and inserts into operations without applying them; saveReplies
     * and saveMessages apply the batch. Existence is found up front by querying the incoming
     * server ids and non-system refIds. Each reply then becomes an update when its rId is stored,
     * an update by refId when it is this user's own local reply echoed back, or an insert. values
     * is a reusable buffer that may be null. chatMessage is read only when clearServerMsgId is
     * true.
     */
    private static void addReplyOperations(Context context, Uri uri, ArrayList<ContentProviderOperation> operations,
                                           List<ReplyInfo> replies, String userId,
                                           ContentValues values, DataHelper.ChatMessage chatMessage,
                                           boolean clearServerMsgId, boolean synced) {
        if (uri == null) {
            uri = CacheContract.Reply.URI;
        }

        // clearServerMsgId queues a delete of every stored reply of the message. The inserts later
        // in the same batch rebuild the list, so no existence query is needed.
        if (clearServerMsgId) {
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection(
                            "mId=? AND userId=?",
                            synced ?
                                    new String[]{chatMessage.getMsgId(), userId} :
                                    new String[]{chatMessage.getMsgId(), userId, "d'n"}
                    ).build());
        }
        if (replies == null || replies.isEmpty()) {
            return;
        }

        // replyIds holds server ids already present locally. It also grows as inserts are queued,
        // so a duplicate id later in the same list becomes an update instead of a second insert.
        ArrayList<String> replyIds = null;
        ArrayList<String> localRefIds;
        if (!clearServerMsgId) {
            ArrayList<String> ids = new ArrayList<String>();
            ArrayList<String> refIds = new ArrayList<String>();
            for (ReplyInfo reply : replies) {
                if (reply == null) {
                    continue;
                }
                Long id = reply.getId();
                if (id == null) {
                    continue;
                }

                // Deleted replies are left out of the existence query; they get their own delete
                // in the second loop.
                if ("d".equals(reply.getStatus())) {
                    continue;
                }

                String s = String.valueOf(id);
                if (!ids.contains(s)) {
                    ids.add(s);
                }
                String refId = reply.getRefId();
                // The literal refId system, in any letter case, is never matched against local
                // rows.
                if (refId != null && !"system".equalsIgnoreCase(refId) &&
                        !refIds.contains(refId)) {
                    refIds.add(refId);
                }
            }

            if (!ids.isEmpty()) {
                replyIds = DataHelper.Delivery.queryReplyIds(context, uri,
                        ids.toArray(new String[ids.size()]), userId);
                ids.clear();
            }

            if (!refIds.isEmpty()) {
                localRefIds = DataHelper.Delivery.queryRefIds(context, uri,
                        refIds.toArray(new String[refIds.size()]), userId);
                refIds.clear();
            } else {
                localRefIds = null;
            }
        } else {
            replyIds = null;
            localRefIds = null;
        }

        DataHelper.Delivery delivery = new DataHelper.Delivery();
        delivery.setUserId(userId);

        for (ReplyInfo reply : replies) {
            if (reply == null) {
                continue;
            }
            Long id = reply.getId();
            if (id == null) {
                continue;
            }
            String s = String.valueOf(id);
            if ("d".equals(reply.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("rId=? AND userId=?",
                                synced ?
                                        new String[]{s, userId} :
                                        new String[]{s, userId, "d'n"}
                        ).build());
                // The id is forgotten after its delete so that a later entry with the same id in
                // this list is inserted; an update would run after the row is gone.
                if (replyIds != null && replyIds.contains(s)) {
                    replyIds.remove(s);
                }
                continue;
            }
            boolean update;
            if (clearServerMsgId) {
                update = false;
            } else {
                // Example: server reply 501 with refId r1 from this user, where only the local row
                // with refId r1 exists. 501 is not in replyIds but r1 is in localRefIds, so the
                // local row is updated in place by refId, and 501 is added to replyIds.
                update = replyIds != null && replyIds.contains(s);
                if (!update) {
                    String refId = reply.getRefId();
                    if (refId != null && localRefIds != null && localRefIds.contains(refId)) {
                        Long fromUserId = reply.getFromUserId();
                        if (fromUserId != null && userId.equals(String.valueOf(fromUserId))) {
                            // a local reply of this user came back from the server: replace it
                            copyReplyFields(reply, delivery, false);
                            // Local state -15 goes to rows authored by this user that the server
                            // has returned. New replies from other users get -11 further down.
                            delivery.setLocalState(-15);
                            if (delivery.getStatus() == null) {
                                delivery.setStatus("1");
                            }
                            // values may arrive null from saveReplies. It is allocated on first
                            // use and then cleared and refilled for each reply.
                            if (values == null) {
                                values = new ContentValues();
                            } else {
                                values.clear();
                            }

                            if (!synced) {
                                values.put("d'n", Boolean.valueOf(true));
                            }

                            delivery.fillValues(values);
                            operations.add(ContentProviderOperation.newUpdate(uri).withValues(values)
                                    .withSelection("refId=? AND userId=?", new String[]{
                                            refId, userId}).build());
                            if (replyIds == null) {
                                replyIds = new ArrayList<String>();
                            }
                            if (!replyIds.contains(s)) {
                                replyIds.add(s);
                            }
                            continue;
                        }
                    }
                }
            }

            // For updates needInsert is false, so copyReplyFields sets fromUserId, refId and extra
            // to null on the reused Delivery. Inserts copy them from the reply.
            copyReplyFields(reply, delivery, !update);
            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }

            if (!synced) {
                values.put("d'n", Boolean.valueOf(true));
            }

            if (update) {
                // replyId is cleared before filling because the row is already selected by rId.
                delivery.setReplyId(null);
                delivery.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(uri).withValues(values)
                        .withSelection("rId=? AND userId=?", new String[]{s, userId})
                        .build());
                continue;
            }
            if (delivery.getStatus() == null) {
                delivery.setStatus("1");
            }
            Long fromUserId = reply.getFromUserId();
            if (fromUserId != null && userId.equals(String.valueOf(fromUserId))) {
                delivery.setLocalState(-15);
            } else {
                delivery.setLocalState(-11);
            }
            delivery.fillValues(values);
            operations.add(ContentProviderOperation.newInsert(uri).withValues(values)
                    .build());
            if (replyIds == null) {
                replyIds = new ArrayList<String>();
            }
            if (!replyIds.contains(s)) {
                replyIds.add(s);
            }
        }
        if (replyIds != null) {
            replyIds.clear();
        }
    }

    /**
     * Queues the change for the message's position, if it carries one: a delete by position id
     * when its status is d, otherwise an update or an insert. values must not be null, since it is
     * cleared before use. saveMessages always passes the buffer it already allocated for the
     * message row.
     */
    private static void addSenderOperations(Context context, ArrayList<ContentProviderOperation> operations,
                                            MessageInfo message, String userId,
                                            ContentValues values) {
        MessagePosition position = message.getPosition();
        if (position == null) {
            return;
        }
        String status = position.getStatus();
        String s = String.valueOf(position.getId());

        if ("d".equals(status)) {
            operations.add(ContentProviderOperation.newDelete(CacheContract.Mp.URI)
                    .withSelection("pId=? AND userId=?", new String[]{s, userId}).build());
            return;
        }
        String refId = message.getRefId();

        DataHelper.Location location = new DataHelper.Location();
        location.setUserId(userId);
        location.setPlaceId(String.valueOf(position.getId()));
        location.setMsgId(position.getMsgId());
        location.setName(position.getName());
        location.setLongitude(position.getLongitude());
        location.setLatitude(position.getLatitude());
        location.setPlaceType(position.getPositionType());
        location.setStatus(position.getStatus());

        values.clear();
        location.fillValues(values);

        // These existence checks read the table as it is before the batch runs. A position first
        // saved locally is stored under the message's local refId, because saveLocalMessage uses
        // the refId as msgId, so that row is overwritten in place. Otherwise a row with the same
        // position id is updated, and failing both a new row is inserted.
        if (!StringUtils.isBlank(refId) && DataHelper.Location.queryByMsgId(context, userId, refId) != null) {
            operations.add(ContentProviderOperation.newUpdate(CacheContract.Mp.URI).withValues(values)
                    .withSelection("msgId=? AND userId=?", new String[]{refId, userId}).build());
        } else if (!StringUtils.isBlank(s) && DataHelper.Location.queryByPlaceId(context, userId, s) != null) {
            operations.add(ContentProviderOperation.newUpdate(CacheContract.Mp.URI).withValues(values)
                    .withSelection("pId=? AND userId=?", new String[]{s, userId}).build());
        } else {
            operations.add(ContentProviderOperation.newInsert(CacheContract.Mp.URI).withValues(values)
                    .build());
        }
    }

    /**
     * Queues time-entry changes for one message with the same pattern as addReplyOperations. It
     * runs an existence query on the incoming non-deleted timeIds, then queues for each entry a
     * delete, an update by timeId, or an insert.
     */
    private static void addTimeOperations(Context context, ArrayList<ContentProviderOperation> operations,
                                          List<MessageTime> times, MessageInfo message,
                                          DataHelper.ChatMessage chatMessage, String userId,
                                          boolean clearServerMsgId, ContentValues values) {
        Uri uri = CacheContract.Mti.URI;

        // When a local message is replaced by its server copy, the time rows saved under its local
        // refId are deleted first. The server's entries are then written under the server id.
        if (clearServerMsgId) {
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection("msgId=? AND userId=?", new String[]{
                            message.getRefId(), userId}).build());
        }

        if (times == null || times.isEmpty()) {
            return;
        }

        ArrayList<String> timeIds = new ArrayList<String>();
        for (MessageTime time : times) {
            if (time == null) {
                continue;
            }
            Long id = time.getId();
            if (id == null) {
                continue;
            }

            if ("d".equals(time.getStatus())) {
                continue;
            }

            String s = String.valueOf(id);
            if (!timeIds.contains(s)) {
                timeIds.add(s);
            }
        }

        ArrayList<String> localTimeIds = null;
        if (!timeIds.isEmpty()) {
            localTimeIds = DataHelper.TimeEvent.queryTimeIds(context, uri,
                    timeIds.toArray(new String[timeIds.size()]), userId);
            timeIds.clear();
        }

        DataHelper.TimeEvent timeEvent = new DataHelper.TimeEvent();
        timeEvent.setUserId(userId);
        for (MessageTime time : times) {
            if (time == null) {
                continue;
            }
            Long id = time.getId();
            if (id == null) {
                continue;
            }

            String s = String.valueOf(id);

            if ("d".equals(time.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("timeId=? AND userId=?", new String[]{s, userId})
                        .build());
                continue;
            }

            // With a chat message, the entry is tied to its msgId, which copyMessageFields has set
            // to the server id. Without one, each entry must carry its own msgId, or it is skipped
            // with a warning.
            if (chatMessage != null) {
                timeEvent.setMsgId(chatMessage.getMsgId());
            } else {
                Long msgId = time.getMsgId();
                if (msgId == null) {
                    Logger.warn("MessageManager", "saveMsgTimes[id: " + s + "] but empty msgId");
                    continue;
                }
                timeEvent.setMsgId(String.valueOf(msgId));
            }

            boolean update = localTimeIds != null && localTimeIds.contains(s);
            timeEvent.setTimeId(String.valueOf(time.getId()));
            timeEvent.setType(time.getType());
            String recDateS = time.getSetTime();
            Date recDate = null;
            if (!StringUtils.isBlank(recDateS)) {
                recDate = TimeFormatUtil.parseGmtTime(recDateS);
            }
            // -888 is stored as the timestamp when the set time is blank or fails to parse. The
            // raw string is still kept in time.
            if (recDate != null) {
                timeEvent.setTimestamp(recDate.getTime());
            } else {
                timeEvent.setTimestamp(-888L);
            }
            timeEvent.setTime(recDateS);
            timeEvent.setTitle(time.getTitle());
            timeEvent.setStatus(time.getStatus());

            timeEvent.setRepeat(time.getRepeat());
            timeEvent.setExtra(time.getExtra());

            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }

            if (update) {
                timeEvent.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(uri).withValues(values)
                        .withSelection("timeId=? AND userId=?", new String[]{
                                s, userId}).build());
                continue;
            }
            // A missing status defaults to 1 only for inserts. Updates keep whatever the server
            // sent, null included.
            if (timeEvent.getStatus() == null) {
                timeEvent.setStatus("1");
            }
            timeEvent.fillValues(values);
            operations.add(ContentProviderOperation.newInsert(uri).withValues(values)
                    .build());

            // Adding the id after an insert turns a duplicate later in the list into an update.
            if (localTimeIds == null) {
                localTimeIds = new ArrayList<String>();
            }
            if (!localTimeIds.contains(s)) {
                localTimeIds.add(s);
            }
        }
        if (localTimeIds != null) {
            localTimeIds.clear();
        }
    }

    /**
     * Queues attachment changes for one message. saveMessages shares attachments across every
     * message in its batch. Ids deleted earlier in the batch are added to it, so a later message
     * carrying the same id is inserted, because an update would run after the delete. A media id
     * that is written again is removed from the list once handled.
     */
    private static void addAttachmentOperations(Context context, ArrayList<ContentProviderOperation> operations,
                                                List<MessageMedia> medias, MessageInfo message,
                                                DataHelper.ChatMessage chatMessage,
                                                ArrayList<String> attachments,
                                                String userId, boolean clearServerMsgId,
                                                ContentValues values) {
        Uri uri = CacheContract.Atta.URI;
        if (clearServerMsgId) {
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection("msgId=? AND userId=?",
                            new String[]{message.getRefId(), userId}).build());
        }

        if (medias == null || medias.isEmpty()) {
            return;
        }

        // remote uri -> local uri of files that were uploaded from this device
        HashMap<String, String> attPaths = null;
        // This query runs before the batch, so the rows whose delete was just queued above can
        // still be read.
        if (clearServerMsgId) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(uri, new String[]{
                                "lUri",
                                "rUri"
                        }, "msgId=? AND userId=? AND aId IS NULL AND lUri IS NOT NULL AND rUri IS NOT NULL",
                        new String[]{
                                message.getRefId(),
                                userId
                        }, null);
                // Only local rows with no aId and with both uris qualify. The map stays null when
                // there are none.
                if (c != null && c.getCount() > 0) {
                    attPaths = new HashMap<String, String>();
                    while (c.moveToNext()) {
                        attPaths.put(c.getString(1), c.getString(0));
                    }
                } else {
                    attPaths = null;
                }
            } finally {
                DataHelper.closeQuietly(c);
            }
        }

        ArrayList<String> attIds = new ArrayList<String>();
        for (MessageMedia media : medias) {
            if (media == null) {
                continue;
            }
            Long id = media.getId();
            if (id == null) {
                continue;
            }

            if ("d".equals(media.getStatus())) {
                continue;
            }

            String s = String.valueOf(id);
            if (!attIds.contains(s)) {
                attIds.add(s);
            }
        }

        ArrayList<String> localAttIds = null;
        if (!attIds.isEmpty()) {
            localAttIds = DataHelper.Attachment.queryAidIds(context, uri,
                    attIds.toArray(new String[attIds.size()]), userId);
            attIds.clear();
        }

        DataHelper.Attachment a = new DataHelper.Attachment();
        a.setUserId(userId);
        for (MessageMedia media : medias) {
            if (media == null) {
                continue;
            }
            Long id = media.getId();
            if (id == null) {
                continue;
            }

            String s = String.valueOf(id);
            if ("d".equals(media.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("aId=? AND userId=?",
                                new String[]{s, userId}).build());
                if (!attachments.contains(s)) {
                    attachments.add(s);
                }
                continue;
            }

            if (chatMessage != null) {
                a.setMsgId(chatMessage.getMsgId());
            } else {
                Long msgId = media.getMsgId();
                if (msgId == null) {
                    Logger.warn("MessageManager",
                            "saveAttachments[id: " + s + "] but empty msgId");
                    continue;
                }
                a.setMsgId(String.valueOf(msgId));
            }

            // An id found locally is updated unless it was deleted earlier in this same batch.
            boolean update = localAttIds != null && localAttIds.contains(s) && !attachments.contains(s);

            a.setAId(String.valueOf(media.getId()));
            a.setName(media.getFileName());
            a.setRUri(media.getFileId());

            a.setType(media.getType());
            a.setSize(media.getSize());
            a.setStatus(media.getStatus());
            a.setRm(media.getRemark());
            a.setEx(media.getExtension());

            // Create and modify times become epoch millis, or -888 when the string is absent or
            // does not parse. Duration and watch time also fall back to -888 when null.
            String createDateStr = media.getCreateTime();
            if (createDateStr != null) {
                Date createDate = TimeFormatUtil.parseGmtTime(createDateStr);
                if (createDate != null) {
                    a.setCTime(createDate.getTime());
                } else {
                    a.setCTime(-888L);
                }
            } else {
                a.setCTime(-888L);
            }

            String modifyDateS = media.getModifyTime();
            if (modifyDateS != null) {
                Date modifyDate = TimeFormatUtil.parseGmtTime(modifyDateS);
                if (modifyDate != null) {
                    a.setMTime(modifyDate.getTime());
                } else {
                    a.setMTime(-888L);
                }
            } else {
                a.setMTime(-888L);
            }

            Long duration = media.getDuration();
            if (duration != null) {
                a.setDr(duration.longValue());
            } else {
                a.setDr(-888L);
            }

            Long watchCount = media.getWatchTime();
            if (watchCount != null) {
                a.setWTime(watchCount.longValue());
            } else {
                a.setWTime(-888L);
            }

            // Keeps the on-device path for a media whose fileId equals a stored rUri. Every other
            // attachment gets a null local uri.
            if (attPaths != null && attPaths.containsKey(media.getFileId())) {
                a.setLUri(attPaths.get(media.getFileId()));
            } else {
                a.setLUri(null);
            }

            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }

            if (update) {
                // aId is cleared before filling because the row is selected by aId.
                a.setAId(null);
                a.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(uri).withValues(values)
                        .withSelection("aId=? AND userId=?", new String[]{s, userId})
                        .build());
            } else {
                if (a.getStatus() == null) {
                    a.setStatus("1");
                }
                a.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(uri).withValues(values)
                        .build());
                if (localAttIds == null) {
                    localAttIds = new ArrayList<String>();
                }
                if (!localAttIds.contains(s)) {
                    localAttIds.add(s);
                }
            }
            // Once written again, the id no longer counts as deleted for later messages in the
            // batch.
            attachments.remove(s);
        }
        if (attPaths != null) {
            attPaths.clear();
        }

        if (localAttIds != null) {
            localAttIds.clear();
        }
    }

    /**
     * Copies a server MessageInfo onto a reusable ChatMessage. Every field it touches is set from
     * the message or to a null, -1 or -888 fallback, so nothing carries over from the previous
     * message that used the same object. needInsert false sets fromUserId, refId and title to null
     * on the object; the update paths in saveMessages pass false.
     */
    private static void copyMessageFields(MessageInfo message, DataHelper.ChatMessage chatMessage,
                                          boolean needInsert) {
        chatMessage.setMsgId(String.valueOf(message.getId()));
        chatMessage.setGroupNumber(message.getGroupId());
        if (needInsert) {
            Long fromUserId = message.getFromUserId();
            if (fromUserId != null) {
                chatMessage.setFromUserId(String.valueOf(fromUserId));
            } else {
                chatMessage.setFromUserId(null);
            }
            chatMessage.setRefId(message.getRefId());
            chatMessage.setTitle(message.getTitle());
        } else {
            chatMessage.setFromUserId(null);
            chatMessage.setRefId(null);
            chatMessage.setTitle(null);
        }
        chatMessage.setMessageType(message.getType());
        chatMessage.setFromUserName(message.getFromUserName());
        chatMessage.setFromUserAvatar(message.getFromUserAvatar());
        chatMessage.setContent(message.getContent());
        chatMessage.setAction(message.getInternalAction());
        chatMessage.setRelatedName(message.getRelatedName());

        // Local state is reset to -888 on every call. saveMessages then sets -15 or -10 where a
        // row needs one.
        chatMessage.setLocalState(-888);
        String createDateS = message.getCreateTime();
        if (createDateS != null) {
            Date createDate = TimeFormatUtil.parseGmtTime(createDateS);
            if (createDate != null) {
                chatMessage.setCreateTime(createDate.getTime());
            } else {
                chatMessage.setCreateTime(-888L);
            }
        } else {
            chatMessage.setCreateTime(-888L);
        }

        String modifyDateS = message.getModifyTime();
        if (modifyDateS != null) {
            Date modifyDate = TimeFormatUtil.parseGmtTime(modifyDateS);
            if (modifyDate != null) {
                chatMessage.setModifyTime(modifyDate.getTime());
            } else {
                chatMessage.setModifyTime(-888L);
            }
        } else {
            chatMessage.setModifyTime(-888L);
        }

        chatMessage.setStatus(message.getStatus());
        chatMessage.setExtension(message.getExtension());
        chatMessage.setOriginId(message.getOriginId());

        Integer shareCount = message.getShareCount();
        if (shareCount != null) {
            chatMessage.setShareCount(shareCount.intValue());
        } else {
            chatMessage.setShareCount(-888);
        }

        // The notify list and the tags become JSON array strings. An empty list is stored as null,
        // the same as a missing one.
        List<String> notifyList = message.getNotify();
        if (notifyList != null && !notifyList.isEmpty()) {
            String jsonArr = GsonProvider.getGson().toJson(notifyList);
            chatMessage.setNotifyList(jsonArr);
        } else {
            chatMessage.setNotifyList(null);
        }

        List<String> tagging = message.getTagging();
        if (tagging != null && !tagging.isEmpty()) {
            String tagsJson = GsonProvider.getGson().toJson(tagging);
            chatMessage.setTags(tagsJson);
        } else {
            chatMessage.setTags(null);
        }

        chatMessage.setRelatedId(message.getRelatedId());

        Long parentMsgId = message.getParentId();
        if (parentMsgId != null) {
            chatMessage.setParentMsgId(String.valueOf(parentMsgId));
        } else {
            chatMessage.setParentMsgId(null);
        }

        Integer groupCount = message.getChildCount();
        if (groupCount != null) {
            chatMessage.setGroupCount(groupCount.intValue());
        } else {
            chatMessage.setGroupCount(-888);
        }

        // Unlike the counters below, readed falls back to -1 when absent, the same as in
        // saveLocalMessage.
        Integer state = message.getReaded();
        if (state != null) {
            chatMessage.setReaded(state.intValue());
        } else {
            chatMessage.setReaded(-1);
        }

        Integer readColumn = message.getReadCount();
        if (readColumn != null) {
            chatMessage.setReadCount(readColumn.intValue());
        } else {
            chatMessage.setReadCount(-888);
        }

        Integer praiseCount = message.getPraiseCount();
        if (praiseCount != null) {
            chatMessage.setPraiseCount(praiseCount.intValue());
        } else {
            chatMessage.setPraiseCount(-888);
        }

        Integer reviewCount = message.getReviewCount();
        if (reviewCount != null) {
            chatMessage.setReviewCount(reviewCount.intValue());
        } else {
            chatMessage.setReviewCount(-888);
        }

        Integer isScore = message.getIsScore();
        if (isScore != null) {
            chatMessage.setScoreFlag(isScore.intValue());
        } else {
            chatMessage.setScoreFlag(-888);
        }

        Integer score = message.getScore();
        if (score != null) {
            chatMessage.setScore(score.intValue());
        } else {
            chatMessage.setScore(-888);
        }

        chatMessage.setSourceMsgId(message.getSourceMsgId());
        Long categoryId = message.getCategoryId();
        if (categoryId != null) {
            chatMessage.setCategoryId(String.valueOf(categoryId));
        } else {
            chatMessage.setCategoryId(null);
        }
        chatMessage.setCategoryTitle(message.getCategoryName());

        chatMessage.setOrgName(message.getOrgName());
        Long orgId = message.getOrgId();
        if (orgId != null) {
            chatMessage.setOrgId(String.valueOf(orgId));
        } else {
            chatMessage.setOrgId(null);
        }
        chatMessage.setOrgType(message.getOrgType());
        chatMessage.setAppendix(message.getAppendix());
    }

    /**
     * Posts the message to the update endpoint under type 1027. The MessageParams in the header
     * come back to onResponse. There uri is the write target, and type decides whether the group's
     * uri is updated too: types 1 and 4 skip it.
     */
    private void sendUpdateRequest(MessageInfo message, String userId, int type,
                                   TransportResponse.ResponseListener l, Uri uri) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1027);
        MessageParams params = new MessageParams();
        params.setMessage(message);
        params.setUserId(userId);
        params.setType(type);
        params.setUri(uri);
        header.setExtra(params);

        GsonRequest request = new GsonRequest(
                getContext(),
                1,
                ServerUrls.buildUrl("/rest/message/update.json"),
                message.toJson(),
                header,
                new ResponseDispatcher(this, l),
                MessageResp.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * Copies a server ReplyInfo onto the reusable Delivery from addReplyOperations. Every field it
     * touches is set from the reply or to a null or -888 fallback. needInsert false sets
     * fromUserId, refId and extra to null.
     */
    private static void copyReplyFields(ReplyInfo reply, DataHelper.Delivery delivery, boolean needInsert) {
        delivery.setReplyId(String.valueOf(reply.getId()));
        Long msgId = reply.getParentId();
        if (msgId != null) {
            delivery.setMsgId(String.valueOf(msgId));
        } else {
            delivery.setMsgId(null);
        }

        delivery.setGroupNumber(reply.getGroupId());
        if (needInsert) {
            Long fromUserId = reply.getFromUserId();
            if (fromUserId != null) {
                delivery.setFromUserId(String.valueOf(fromUserId));
            } else {
                delivery.setFromUserId(null);
            }
            delivery.setRefId(reply.getRefId());
            delivery.setExtra(reply.getExtension());
        } else {
            delivery.setFromUserId(null);
            delivery.setRefId(null);
            delivery.setExtra(null);
        }
        delivery.setFromUserName(reply.getFromUserName());
        delivery.setFromUserAvatar(reply.getFromUserAvatar());
        delivery.setContent(reply.getContent());
        // Reset to -888 on each call. addReplyOperations overrides it with -15 or -11 for inserts
        // and refId matches.
        delivery.setLocalState(-888);

        String createDateStr = reply.getCreateTime();
        if (createDateStr != null) {
            Date createDate = TimeFormatUtil.parseGmtTime(createDateStr);
            if (createDate != null) {
                delivery.setCreateTime(createDate.getTime());
            } else {
                delivery.setCreateTime(-888L);
            }
        } else {
            delivery.setCreateTime(-888L);
        }

        String modifyDateS = reply.getModifyTime();
        if (modifyDateS != null) {
            Date modifyDate = TimeFormatUtil.parseGmtTime(modifyDateS);
            if (modifyDate != null) {
                delivery.setModifyTime(modifyDate.getTime());
            } else {
                delivery.setModifyTime(-888L);
            }
        } else {
            delivery.setModifyTime(-888L);
        }

        delivery.setStatus(reply.getStatus());

        Long toUserId = reply.getUserId();
        if (toUserId != null) {
            delivery.setToUserId(String.valueOf(toUserId));
        } else {
            delivery.setToUserId(null);
        }
        delivery.setToUserName(reply.getUserName());
        delivery.setToUserAvatar(reply.getAvatar());
    }

    /**
     * Notifies single uris for the first message only, under both its server id and its local
     * refId, because a view opened on a locally saved message is keyed by the refId. A blank
     * groupNumber falls back to the message's own group.
     */
    private void notifyMessagesChanged(String groupNumber, List<MessageInfo> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        // Callers pass lists flattened by collectNestedMessages, whose first entry is the first
        // top-level message of the response.
        MessageInfo message = messages.get(0);
        if (message == null) {
            return;
        }
        if (StringUtils.isBlank(groupNumber)) {
            groupNumber = message.getGroupId();
        }
        if (!StringUtils.isBlank(groupNumber)) {
            Long id = message.getId();
            if (id != null) {
                notifyUriChanged(getContext(), buildSingleUri(groupNumber, String.valueOf(id)));
            }
            String localId = message.getRefId();
            if (!StringUtils.isBlank(localId)) {
                notifyUriChanged(getContext(), buildSingleUri(groupNumber, localId));
            }
        }
    }

    /**
     * Flattens a message tree depth-first, each parent before its children. A with children B,
     * which holds C, and D yields A, B, C, D. Children are visited with no depth limit and no
     * cycle check.
     */
    private void collectNestedMessages(List<MessageInfo> messages, List<MessageInfo> nested) {
        if (nested == null || nested.isEmpty()) {
            return;
        }

        for (MessageInfo m : nested) {
            messages.add(m);
            collectNestedMessages(messages, m.getChildren());
        }
    }

    /**
     * Removes the system messages whose parent is parentId and source is originalId. Ids that are
     * not numeric, as a reply or message kept on the phone under a local id, have none.
     */
    private static void deleteSysMessages(Context context, String groupNumber, String parentId,
                                          String originalId, String userId) {
        // A MessageInfo that carries only the group, parentId and originalId serves as the match
        // key handed to SysMessageManager.
        MessageInfo message = new MessageInfo();
        message.setGroupId(groupNumber);
        try {
            message.setParentId(Long.valueOf(Long.parseLong(parentId)));
            message.setOriginalId(Long.valueOf(Long.parseLong(originalId)));
        } catch (NumberFormatException e) {
            return;
        }

        ArrayList<MessageInfo> messages = new ArrayList<MessageInfo>();
        messages.add(message);
        SysMessageManager.getInstance(context).deleteMessages(messages, userId);
    }

    /**
     * Soft delete: status becomes "d" and the row stays. On success, the system messages whose
     * parent is msgId and source is replyId are removed when both ids are numeric, and the
     * message's single uri is notified.
     */
    public static boolean markReplyDeleted(Context context, Uri uri,
                                           String groupNumber, String replyId,
                                           String msgId, String userId) {
        // A null uri means the shared reply table. Only a row matching reply id, message id and
        // user is marked, so a reply stored under a different mId is left untouched.
        Uri replyUri = uri == null ? CacheContract.Reply.URI : uri;
        ContentValues values = new ContentValues(1);
        values.put("status", "d");
        boolean result = context.getContentResolver().update(replyUri, values, "rId=? AND mId=? AND userId=?",
                new String[]{replyId, msgId, userId}) > 0;
        if (result) {
            // Called with msgId as the parent and replyId as the source.
            deleteSysMessages(context, groupNumber, msgId, replyId, userId);

            if (!StringUtils.isBlank(groupNumber) && !StringUtils.isBlank(msgId)) {
                notifyUriChanged(context, buildSingleUri(groupNumber, msgId));
            }
        }
        return result;
    }

    /**
     * Records one message as read locally in Wmrm. It returns false when a row for this message,
     * group and user already exists, so a caller can tell whether this is the first mark. The
     * delete queued before the insert targets the same key. Like markMessagesReadInDb, it is
     * static synchronized, so the check and the write do not interleave with the other
     * read-marking method.
     */
    public static synchronized boolean markMessageReadInDb(Context context, String groupNumber,
                                                           String msgId, String userId) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        int count;
        try {
            c = cr.query(CacheContract.Wmrm.URI,
                    DataHelper.PROJECTION_COUNT, "msgId=? AND gNo=? AND userId=?",
                    new String[]{msgId, groupNumber, userId}, null);
            count = DataHelper.readCount(c);
        } finally {
            DataHelper.closeQuietly(c);
        }
        if (count > 0) {
            return false;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(2);
        operations.add(ContentProviderOperation.newDelete(CacheContract.Wmrm.URI)
                .withSelection("msgId=? AND gNo=? AND userId=?", new String[]{msgId, groupNumber, userId})
                .build());
        ContentValues values = new ContentValues(4);
        values.put("gNo", groupNumber);
        values.put("msgId", msgId);
        values.put("userId", userId);
        values.put("ts", Long.valueOf(System.currentTimeMillis()));
        operations.add(ContentProviderOperation.newInsert(CacheContract.Wmrm.URI).withValues(values).build());
        try {
            ContentProviderResult[] r = cr.applyBatch("cn.jalrovo.gz.yuyan", operations);
            // Incomplete results only log a warning. The method still returns true unless
            // applyBatch throws.
            if (r == null || r.length != operations.size() || !MGProvider.isBatchSuccessful(r)) {
                Logger.warn("MessageManager", "markMessageReadedInDB failed.");
            }
        } catch (Exception e) {
            Logger.error("MessageManager", "markMessageReadedInDB error", e);
            return false;
        } finally {
            operations.clear();
        }
        return true;
    }

    /**
     * Applies server replies to the reply table in one batch through addReplyOperations and never
     * clears the existing replies first. A null or empty list returns true with no work. A list
     * that queues nothing, because every entry is null or has no id, returns false, and so does an
     * exception. Incomplete batch results are logged, and the method still returns true.
     */
    public static boolean saveReplies(Context context, List<ReplyInfo> replies, String userId,
                                      Uri uri, boolean synced) {
        if (replies == null || replies.isEmpty()) {
            return true;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        addReplyOperations(context, uri, operations, replies, userId, null, null, false, synced);
        if (!operations.isEmpty()) {
            try {
                ContentProviderResult[] r = context.getContentResolver()
                        .applyBatch("cn.jalrovo.gz.yuyan", operations);
                if (r == null || r.length != operations.size() || !MGProvider.isBatchSuccessful(r)) {
                    Logger.warn("MessageManager", "saveReplies failed.");
                }
            } catch (Exception e) {
                Logger.error("MessageManager", "saveReplies error", e);
                return false;
            } finally {
                operations.clear();
            }
            return true;
        }
        return false;
    }

    /**
     * Queues praise or recipient member rows for a message, matched by member id (mId) and by
     * refId, and can apply them at once. With applyNow false, the operations stay in the caller's
     * list and the result is true. With applyNow true, the whole list, including anything the
     * caller queued before, is applied and cleared, and the result is true unless applyBatch
     * throws. A blank userId or an empty list returns true with nothing queued.
     */
    private boolean addMemberOperations(List<MessagePraise> members, MessageInfo message,
                                        Uri uri,
                                        ArrayList<ContentProviderOperation> operations,
                                        String userId, boolean applyNow, boolean synced,
                                        boolean replaceOwn) {
        boolean r;
        if (!StringUtils.isBlank(userId) && members != null && !members.isEmpty()) {
            if (uri == null) {
                // A null uri defaults to the member table Mm.URI. Praise rows use Mm.PR_URI, which
                // callers pass.
                uri = CacheContract.Mm.URI;
            }
            Context context = getContext();

            ArrayList<String> refIds = new ArrayList<String>();
            ArrayList<String> memberIds = new ArrayList<String>();
            for (MessagePraise member : members) {
                if (member == null) {
                    continue;
                }

                Long id = member.getId();
                if (id == null) {
                    continue;
                }

                if ("d".equals(member.getStatus())) {
                    continue;
                }

                String s = String.valueOf(id);
                if (!memberIds.contains(s)) {
                    memberIds.add(s);
                }
                String refId = member.getRefId();
                if (refId != null && !"system".equalsIgnoreCase(refId) &&
                        !refIds.contains(refId)) {
                    refIds.add(refId);
                }
            }
            // No operation is queued when no member has an id and a status other than d.
            if (memberIds.isEmpty()) {
                refIds.clear();
                r = true;
            } else {
                ArrayList<String> localMembers;
                if (!refIds.isEmpty()) {
                    localMembers = DataHelper.GroupMember.queryRefIds(context, uri,
                            refIds.toArray(new String[refIds.size()]), userId);
                    refIds.clear();
                } else {
                    localMembers = null;
                }

                ArrayList<String> localMemberIds = DataHelper.GroupMember.queryMemberIds(context, uri,
                        memberIds.toArray(new String[memberIds.size()]), userId);

                ContentValues values = null;
                for (MessagePraise member : members) {
                    if (member == null) {
                        continue;
                    }
                    Long id = member.getId();
                    if (id == null) {
                        continue;
                    }

                    // The row's msgId comes from the message when one is given. The praise
                    // response handler passes none, so each member's own msgId is used.
                    String messageId;
                    if (message != null) {
                        messageId = String.valueOf(message.getId());
                    } else {
                        messageId = String.valueOf(member.getMsgId());
                    }
                    String s = String.valueOf(id);

                    if ("d".equals(member.getStatus())) {
                        // A deleted member is removed by message, member id and user, then dropped
                        // from localMemberIds so that a later duplicate in the list is inserted.
                        String[] args = synced
                                ? new String[]{messageId, s, userId}
                                : new String[]{messageId, s, userId, "d'n"};
                        operations.add(ContentProviderOperation.newDelete(uri)
                                .withSelection(
                                        "msgId=? AND mId=? AND userId=?",
                                        args).build());
                        if (localMemberIds != null) {
                            localMemberIds.remove(s);
                        }
                        continue;
                    }

                    // update means the member id is already stored, as of the query made before
                    // this loop plus the inserts queued so far.
                    boolean update = localMemberIds != null && localMemberIds.contains(s);

                    DataHelper.GroupMember m = new DataHelper.GroupMember();
                    m.setUserId(userId);
                    m.setMemberId(String.valueOf(member.getId()));
                    if (member.getUserId() != null) {
                        m.setMemberUserId(String.valueOf(member.getUserId()));
                    }
                    m.setName(member.getName());
                    m.setAvatar(member.getAvatar());
                    m.setStatus(member.getStatus());
                    m.setMsgId(String.valueOf(member.getMsgId()));
                    m.setRefId(member.getRefId());
                    // A missing praised flag or role falls back to -888, and so do create and
                    // modify times that are absent or do not parse.
                    Integer praised = member.getIsPraise();
                    if (praised == null) {
                        m.setPraised(-888);
                    } else {
                        m.setPraised(praised.intValue());
                    }
                    Integer role = member.getRole();
                    if (role == null) {
                        m.setRole(-888);
                    } else {
                        m.setRole(role.intValue());
                    }

                    String createDateS = member.getCreateTime();
                    if (createDateS != null) {
                        Date createDate = TimeFormatUtil.parseGmtTime(createDateS);
                        if (createDate != null) {
                            m.setCreateTime(createDate.getTime());
                        } else {
                            m.setCreateTime(-888L);
                        }
                    } else {
                        m.setCreateTime(-888L);
                    }

                    m.setGroupName(member.getGroupName());
                    m.setGroupId(member.getGroupId());

                    String modifyDateS = member.getLastModifyTime();
                    if (modifyDateS != null) {
                        Date modifyDate = TimeFormatUtil.parseGmtTime(modifyDateS);
                        if (modifyDate != null) {
                            m.setModifyTime(modifyDate.getTime());
                        } else {
                            m.setModifyTime(-888L);
                        }
                    } else {
                        m.setModifyTime(-888L);
                    }

                    if (values == null) {
                        values = new ContentValues();
                    } else {
                        values.clear();
                    }
                    // Non-synced writes carry the d'n column set to true, as they do in the other
                    // save paths of this class.
                    if (!synced) {
                        values.put("d'n", Boolean.valueOf(true));
                    }

                    if (update) {
                        String[] args = new String[]{messageId, s, userId};
                        m.fillValues(values);
                        operations.add(ContentProviderOperation.newUpdate(uri).withValues(values)
                                .withSelection("msgId=? AND mId=? AND userId=?", args).build());
                        continue;
                    }
                    String refId = member.getRefId();
                    // A member first saved on this device is overwritten by its refId with the
                    // server's values. Its server id is then remembered, so a duplicate becomes an
                    // update.
                    if (refId != null && localMembers != null && localMembers.contains(refId)) {
                        m.fillValues(values);
                        operations.add(ContentProviderOperation.newUpdate(uri).withValues(values)
                                .withSelection("refId=? AND userId=?", new String[]{
                                        refId, userId}).build());
                        if (localMemberIds == null) {
                            localMemberIds = new ArrayList<String>();
                        }
                        if (!localMemberIds.contains(s)) {
                            localMemberIds.add(s);
                        }
                        continue;
                    }
                    m.fillValues(values);
                    // With replaceOwn, a new member row of this user first removes any row the
                    // user already holds for the message. This includes the row praise() inserts
                    // with member id -1, so the server row replaces it instead of sitting beside
                    // it.
                    if (replaceOwn && userId.equals(m.getMemberUserId())) {
                        operations.add(ContentProviderOperation.newDelete(uri).withSelection(
                                "muId=? AND msgId=? AND userId=?",
                                new String[]{userId, m.getMsgId(), userId}).build());
                    }
                    operations.add(ContentProviderOperation.newInsert(uri).withValues(values)
                            .build());
                    if (localMemberIds == null) {
                        localMemberIds = new ArrayList<String>();
                    }
                    if (!localMemberIds.contains(s)) {
                        localMemberIds.add(s);
                    }
                }

                if (localMemberIds != null) {
                    localMemberIds.clear();
                }
                memberIds.clear();

                // Deferred: the caller applies operations in its own batch.
                if (!applyNow) {
                    r = true;
                } else {
                    r = false;
                    try {
                        ContentProviderResult[] rr = getContext().getContentResolver()
                                .applyBatch("cn.jalrovo.gz.yuyan", operations);
                        if (rr == null || rr.length != operations.size() || !MGProvider.isBatchSuccessful(rr)) {
                            Logger.warn("MessageManager", "saveMsgMember failed.");
                        }
                        return true;
                    } catch (Exception e) {
                        Logger.error("MessageManager", "saveMsgMember error", e);
                    } finally {
                        operations.clear();
                    }
                }
            }
        } else {
            r = true;
        }
        return r;
    }

    public static Uri getPraiseUri() {
        return CacheContract.Mm.PR_URI;
    }

    /**
     * Notify (summary) rows of a group live under Ntf.GNO_URI/groupNumber. saveMessages inserts
     * summaries there, and the markNotifyList* methods update them through this uri.
     */
    public static Uri buildNotifyUri(String groupNumber) {
        return Uri.withAppendedPath(CacheContract.Ntf.GNO_URI, groupNumber);
    }

    /**
     * Path m/list and userId 42 give m/list?userId=42. userId is inserted as given, without
     * encoding.
     */
    public static String buildUserQueryPath(String path, String userId) {
        return String.format("%1$s?userId=%2$s", path, userId);
    }

    /**
     * Queues address and date rows (DataHelper.Receipt) for one message with the same
     * query-then-delete, update or insert pattern as addTimeOperations, keyed by rId.
     */
    private static void addAddressOperations(Context context, ArrayList<ContentProviderOperation> operations,
                                             List<AddressDate> addressDates, MessageInfo message,
                                             DataHelper.ChatMessage chatMessage, String userId,
                                             boolean clearServerMsgId, ContentValues values) {
        Uri uri = CacheContract.Ad.URI;
        // When the message is replaced by its server copy, the rows kept under the local refId are
        // deleted first. Here the column matched is mId.
        if (clearServerMsgId) {
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection("mId=? AND userId=?",
                            new String[]{message.getRefId(), userId}).build());
        }

        if (addressDates == null || addressDates.isEmpty()) {
            return;
        }

        ArrayList<String> aIds = new ArrayList<String>();
        for (AddressDate a : addressDates) {
            if (a == null) {
                continue;
            }
            Long id = a.getId();
            if (id == null) {
                continue;
            }

            if ("d".equals(a.getStatus())) {
                continue;
            }

            String s = String.valueOf(id);
            if (!aIds.contains(s)) {
                aIds.add(s);
            }
        }

        ArrayList<String> localAddressIds = null;
        if (!aIds.isEmpty()) {
            localAddressIds = DataHelper.Receipt.queryRecordIds(context, uri,
                    aIds.toArray(new String[aIds.size()]), userId);
            aIds.clear();
        }

        DataHelper.Receipt r = new DataHelper.Receipt();
        r.setUserId(userId);
        for (AddressDate date : addressDates) {
            if (date == null) {
                continue;
            }
            Long id = date.getId();
            if (id == null) {
                continue;
            }

            String s = String.valueOf(id);

            if ("d".equals(date.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("rId=? AND userId=?",
                                new String[]{s, userId}).build());
                continue;
            }

            if (chatMessage != null) {
                r.setMsgId(chatMessage.getMsgId());
            } else {
                Long msgId = date.getMsgId();
                if (msgId == null) {
                    Logger.warn("MessageManager",
                            "saveAddressDate[id: " + s + "] but empty msgId");
                    continue;
                }
                r.setMsgId(String.valueOf(msgId));
            }

            boolean update = localAddressIds != null
                    && localAddressIds.contains(s);

            r.setRecordId(String.valueOf(date.getId()));
            // targetId takes the entry's own msgId, while msgId comes from the chat message when
            // one is given.
            r.setTargetId(String.valueOf(date.getMsgId()));
            r.setStatus(date.getStatus());

            r.setAddress(date.getAddress());
            r.setStartDate(date.getStartTime());
            r.setEndDate(date.getEndTime());

            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }

            if (update) {
                r.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(uri).withValues(values)
                        .withSelection("rId=? AND userId=?", new String[]{
                                s, userId
                        }).build());
                continue;
            }
            if (r.getStatus() == null) {
                r.setStatus("1");
            }

            r.fillValues(values);
            operations.add(ContentProviderOperation.newInsert(uri).withValues(values)
                    .build());
            if (localAddressIds == null) {
                localAddressIds = new ArrayList<String>();
            }
            if (!localAddressIds.contains(s)) {
                localAddressIds.add(s);
            }
        }

        if (localAddressIds != null) {
            localAddressIds.clear();
        }
    }

    /**
     * Marks a group's unread notifications as read with two updates applied together. Ur rows of
     * type 1 or 2 with st 0 get st 1. The group's notify rows with local state -10, the value
     * saveMessages gives new summaries, move to -11 with d'n set. The method returns true only
     * when the batch succeeds and the first update changed at least one row. The second update's
     * count is not checked, so the result is false when nothing in Ur was unread, even if notify
     * rows changed.
     */
    public static boolean markNotifyListReaded(Context context,
                                               String groupNumber,
                                               String uid) {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ContentValues values = new ContentValues(2);
        values.put("st", Integer.valueOf(1));
        operations.add(ContentProviderOperation.newUpdate(CacheContract.Ur.URI)
                .withValues(values).withSelection("gno=? AND type IN (?,?) AND st=? AND userId=?",
                        new String[]{
                                groupNumber, "1", "2", String.valueOf(0), uid
                        })
                .build());

        values.clear();
        values.put("ls", Integer.valueOf(-11));
        values.put("d'n", Boolean.valueOf(true));

        operations.add(ContentProviderOperation.newUpdate(buildNotifyUri(groupNumber))
                .withValues(values).withSelection("gNo=? AND ls=? AND userId=?",
                        new String[]{
                                groupNumber,
                                String.valueOf(-10),
                                uid
                        })
                .build());

        try {
            ContentProviderResult[] r
                    = context.getContentResolver().applyBatch("cn.jalrovo.gz.yuyan",
                    operations);
            if (r == null || r.length != operations.size() || !MGProvider.isBatchSuccessful(r)) {
                Logger.warn("MessageManager", "updateNotifyListToReaded failed.");
                return false;
            }
            // r[0] is the Ur update, because it was added to the list first.
            if (r[0].count.intValue() <= 0) {
                return false;
            }
        } catch (Exception e) {
            Logger.error("MessageManager", "updateNotifyListToReaded error", e);
            return false;
        } finally {
            operations.clear();
        }

        return true;
    }

    /**
     * Applies the same two updates as markNotifyListReaded, narrowed to one message. In Ur it
     * matches rows whose e1 or msgId equals msgId. Among the notify rows it matches those whose
     * pMsgId or msgId equals it, so entries that name the message as parent are covered too. The
     * return rule is the same: true only when the Ur update changed a row.
     */
    public static boolean markNotifyListReadedByMsg(Context context,
                                                    String groupNumber, String msgId,
                                                    String uid) {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ContentValues values = new ContentValues(2);
        values.put("st", Integer.valueOf(1));
        operations.add(ContentProviderOperation.newUpdate(CacheContract.Ur.URI)
                .withValues(values).withSelection("gno=? AND type IN (?,?) AND st=? AND (e1=? OR msgId=?) AND userId=?",
                        new String[]{
                                groupNumber, "1", "2", String.valueOf(0),
                                msgId, msgId, uid
                        })
                .build());

        values.clear();
        values.put("ls", Integer.valueOf(-11));
        values.put("d'n", Boolean.valueOf(true));

        operations.add(ContentProviderOperation.newUpdate(buildNotifyUri(groupNumber))
                .withValues(values).withSelection("gNo=? AND ls=? AND (pMsgId=? OR msgId=?) AND userId=?",
                        new String[]{
                                groupNumber,
                                String.valueOf(-10),
                                msgId, msgId,
                                uid
                        })
                .build());

        try {
            ContentProviderResult[] r
                    = context.getContentResolver().applyBatch("cn.jalrovo.gz.yuyan",
                    operations);
            if (r == null || r.length != operations.size() || !MGProvider.isBatchSuccessful(r)) {
                Logger.warn("MessageManager", "updateNotifyListToReaded failed.");
                return false;
            }
            if (r[0].count.intValue() <= 0) {
                return false;
            }
        } catch (Exception e) {
            Logger.error("MessageManager", "updateNotifyListToReaded error", e);
            return false;
        } finally {
            operations.clear();
        }

        return true;
    }

    public static Uri getMemberUri() {
        return CacheContract.Mm.URI;
    }

    /**
     * Returns the prefix plus the last two characters of the trimmed id: 12345 gives Message45 and
     * 7 gives Message7. Null or blank input gives null. Ids that end in the same two characters
     * share a tag.
     */
    public static String buildMessageTag(String messageId) {
        if (messageId != null) {
            String id = messageId.trim();
            if (id.length() > 0) {
                return id.length() < 2 ? String.format("%1$s%2$s", "Message", id)
                        : String.format("%1$s%2$s", "Message", id.substring(id.length() - 2));
            }
        }
        return null;
    }

    /**
     * Applies the same two updates as markNotifyListReaded, narrowed to rows with lv 1 in both
     * tables, with the same rule for the return value.
     */
    public static boolean markNotifyListLvReaded(Context context,
                                                 String groupNumber,
                                                 String uid) {

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        ContentValues values = new ContentValues(2);
        values.put("st", Integer.valueOf(1));
        operations.add(ContentProviderOperation.newUpdate(CacheContract.Ur.URI)
                .withValues(values).withSelection("gno=? AND type IN (?,?) AND st=? AND lv=? AND userId=?",
                        new String[]{
                                groupNumber, "1", "2", String.valueOf(0),
                                "1", uid
                        })
                .build());

        values.clear();
        values.put("ls", Integer.valueOf(-11));
        values.put("d'n", Boolean.valueOf(true));

        operations.add(ContentProviderOperation.newUpdate(buildNotifyUri(groupNumber))
                .withValues(values).withSelection("gNo=? AND ls=? AND lv=? AND userId=?",
                        new String[]{
                                groupNumber,
                                String.valueOf(-10),
                                "1",
                                uid
                        })
                .build());

        try {
            ContentProviderResult[] r
                    = context.getContentResolver().applyBatch("cn.jalrovo.gz.yuyan",
                    operations);
            if (r == null || r.length != operations.size() || !MGProvider.isBatchSuccessful(r)) {
                Logger.warn("MessageManager", "updateNotifyListToReaded failed.");
                return false;
            }
            if (r[0].count.intValue() <= 0) {
                return false;
            }
        } catch (Exception e) {
            Logger.error("MessageManager", "updateNotifyListToReaded error", e);
            return false;
        } finally {
            operations.clear();
        }

        return true;
    }

    /**
     * Inserts a group, message and user row into Dmi. Returns true only when the provider returns
     * a uri whose trailing id is positive, and false when it returns null.
     */
    public static boolean insertGroupMsgRecord(Context context, String groupNumber,
                                               String messageId, String userId) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(3);
        values.put("gNo", groupNumber);
        values.put("msgId", messageId);
        values.put("userId", userId);
        Uri insert = cr.insert(CacheContract.Dmi.URI, values);
        values.clear();
        return insert != null && ContentUris.parseId(insert) > 0L;
    }

    /**
     * Returns Praise plus the last two characters of the trimmed id: 98 gives Praise98 and 5 gives
     * Praise5. Null or blank input gives null.
     */
    public static String buildPraiseTag(String id) {
        if (id != null) {
            String s = id.trim();
            if (s.length() > 0) {
                return s.length() < 2 ? String.format("%1$s%2$s", "Praise", s)
                        : String.format("%1$s%2$s", "Praise", s.substring(s.length() - 2));
            }
        }
        return null;
    }

    public static Uri getReplyUri() {
        return CacheContract.Reply.URI;
    }

    /**
     * Unlike the other tag builders, this keeps only the last character: 123 gives MsgMember3.
     */
    public static String buildMsgMemberTag(String id) {
        if (id != null) {
            String s = id.trim();
            if (s.length() > 0) {
                return String.format("%1$s%2$s", "MsgMember", s.substring(s.length() - 1));
            }
        }
        return null;
    }

    /**
     * Returns Reply plus the last two characters of the trimmed id: 4567 gives Reply67. Null or
     * blank input gives null.
     */
    public static String buildReplyTag(String id) {
        if (id != null) {
            String s = id.trim();
            if (s.length() > 0) {
                return s.length() < 2 ? String.format("%1$s%2$s", "Reply", s)
                        : String.format("%1$s%2$s", "Reply", s.substring(s.length() - 2));
            }
        }
        return null;
    }

    /**
     * Hard-wired to false.
     */
    public static boolean isAutoReadEnabled() {
        return false;
    }

    /**
     * Returns Notify plus the last two characters of the trimmed id: 310 gives Notify10. Null or
     * blank input gives null.
     */
    public static String buildNotifyTag(String id) {
        if (id != null) {
            String s = id.trim();
            if (s.length() > 0) {
                return s.length() < 2 ? String.format("%1$s%2$s", "Notify", s)
                        : String.format("%1$s%2$s", "Notify", s.substring(s.length() - 2));
            }
        }
        return null;
    }

    /**
     * Asks for red-dot items changed since ts, under type 1031. The userId travels as the header
     * extra, so onResponse can store the returned timestamp in that user's preferences and pass
     * the items to UnreadCountManager.
     */
    public final RequestHandle requestRedDots(long ts, String userId, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1031);
        header.setExtra(userId);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.format("/rest/message/query/redot.json?ts=%1$d", Long.valueOf(ts)),
                null, header, new ResponseDispatcher(this, l), RedDotResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Queues a message query under type 1024. flag picks both the endpoint and the handling in
     * onResponse. Flag 3 uses query.json and stores results only when uri is set; every other flag
     * uses optimize.json. Flag 5 defaults uri to Im.MB_URI, flag 2 for someone else defaults it to
     * M.PS_URI, and flag 1 or flag 2 for the user's own messages also deletes related rows of
     * deleted messages. The message is changed in place before it is serialized.
     */
    public final RequestHandle requestMessageQuery(MessageInfo message, String userId,
                                                   int type, int flag, Uri uri,
                                                   TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1024);
        QueryParams params = new QueryParams();
        params.setMessage(message);
        params.setUserId(userId);
        params.setType(type);
        params.setFlag(flag);
        params.setUri(uri);
        header.setExtra(params);

        // Fills the sender fields before the message is serialized into the body; a space's query
        // (flag 2) keeps the person whose messages it asks for.
        Long person = message.getUserId();
        Utility.fillSenderInfo(message);
        if (flag == 2 && person != null) {
            message.setUserId(person);
        }
        String path = flag == 3 ? ServerUrls.buildUrl("/rest/message/query.json")
                : ServerUrls.buildUrl("/rest/message/query/optimize.json");
        GsonRequest request = new GsonRequest(
                getContext(),
                1,
                path,
                message.toJson(),
                header,
                new ResponseDispatcher(this, l),
                MessageResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Mailbox query, also type 1024. No flag is set, so onResponse handles it like flag 0: no
     * related rows are deleted, and a null uri leaves each message under its own group.
     */
    public final RequestHandle requestMailboxQuery(MessageInfo message, String userId, int type,
                                                   Uri uri, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1024);
        QueryParams params = new QueryParams();
        params.setMessage(message);
        params.setUserId(userId);
        params.setType(type);
        params.setUri(uri);
        header.setExtra(params);

        Utility.fillSenderInfo(message);
        String path = ServerUrls.buildUrl("/rest/mailbox/query.json");
        GsonRequest request = new GsonRequest(
                getContext(),
                1,
                path,
                message.toJson(),
                header,
                new ResponseDispatcher(this, l),
                MessageResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Files a complaint under type 1030. onResponse has no case for that type, so nothing is
     * stored here.
     */
    public final RequestHandle submitComplaint(ComplaintRequest complaint, String userId,
                                               TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1030);
        header.setExtra(userId);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.buildUrl("/rest/complain/new.json"), complaint.toJson(), header,
                new ResponseDispatcher(this, l), BaseResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Posts a questionnaire to the path the caller gives, under type 1035. The returned messages
     * are saved under uri, or under the group's message uri when uri is null, and the group's
     * single uris are then notified.
     */
    public final RequestHandle submitQuestionnaire(String path,
                                                   QuestionnaireResult.Questionnaire questionnaire,
                                                   String groupNumber, String userId, Uri uri,
                                                   TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1035);
        QuestionnaireParams params = new QuestionnaireParams();
        params.setGroupNumber(groupNumber);
        params.setUserId(userId);
        params.setUri(uri);
        header.setExtra(params);
        QuestionnaireResult result = new QuestionnaireResult();
        result.questionnaire = questionnaire;
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.buildUrl(path), result.toJson(),
                header, new ResponseDispatcher(this, l),
                MessageResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Scores a message under type 1043. msgId must parse as a long; otherwise null is returned and
     * nothing is sent. The body is a one-item array of ScoreFeedback. The QueryParams carry a
     * message with id, group and score, so onResponse can save the returned messages with flag 0
     * and notify uri, or the group uri when uri is null.
     */
    public final RequestHandle encourageMessage(String msgId, String groupNumber, int score, Uri uri,
                                                String userId, TransportResponse.ResponseListener l) {
        MessageInfo message = new MessageInfo();
        try {
            message.setId(Long.valueOf(Long.parseLong(msgId)));
        } catch (Exception e) {
            Logger.error("MessageManager", "encourageMessage error", e);
            return null;
        }
        message.setGroupId(groupNumber);
        message.setScore(Integer.valueOf(score));
        QueryParams params = new QueryParams();
        params.setMessage(message);
        params.setUserId(userId);
        params.setUri(uri);
        ResponseHeader header = new ResponseHeader();
        header.setExtra(params);
        header.setType(1043);
        CourseListData.ScoreFeedback item = new CourseListData.ScoreFeedback();
        item.setUserId(userId);
        item.setMsgId(msgId);
        item.setScore(Integer.valueOf(score));
        ArrayList<CourseListData.ScoreFeedback> items = new ArrayList<CourseListData.ScoreFeedback>();
        items.add(item);
        Gson gson = GsonProvider.getGson();
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.buildUrl("/rest/subjectmerge/score.json"), gson.toJson(items), header,
                new ResponseDispatcher(this, l), MessageResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Requests a group's pictures since ts under type 1025, with method code 0 and no body.
     * onResponse has no case for 1025.
     */
    public final RequestHandle requestPictures(String userId, String groupNumber, long ts,
                                               TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1025);
        TimedParams params = new TimedParams();
        params.setUserId(userId);
        params.setGroupNumber(groupNumber);
        params.setTimestamp(ts);
        header.setExtra(params);
        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.format("/rest/media/query/picture/%1$s.json?ts=%2$d", groupNumber,
                        Long.valueOf(ts)), null, header, new ResponseDispatcher(this, l),
                MediaListResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Checks a week plan. The ts in the url is the plan's start date in epoch millis, so plan and
     * its start date must not be null. Type 1047 has no case in onResponse.
     */
    public final RequestHandle checkWeekPlan(String groupNumber, String userId, DateRangeInfo plan,
                                             TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1047);
        header.setExtra(plan);
        Date date = plan.getStartDate();
        GsonRequest request = new GsonRequest(getContext(), 0,
                ServerUrls.format("/rest/weekplan/check/%1$s/%2$s.json?ts=%3$d", groupNumber, userId,
                        Long.valueOf(date.getTime())), null, header, new ResponseDispatcher(this, l),
                BaseResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Fetches one message by id under type 1034. A non-numeric msgId returns null without sending
     * anything. onResponse saves the answer under each message's own group uri.
     */
    public final RequestHandle getGroupMessageById(String msgId, String groupNumber, String userId,
                                                   TransportResponse.ResponseListener l) {
        MessageInfo message = new MessageInfo();
        try {
            message.setId(Long.valueOf(Long.parseLong(msgId)));
        } catch (Exception e) {
            Logger.error("MessageManager", "getGroupMessageById error", e);
            return null;
        }
        message.setGroupId(groupNumber);
        ResponseHeader header = new ResponseHeader();
        header.setType(1034);
        QueryParams params = new QueryParams();
        Utility.fillSenderInfo(message);
        message.setRefId(UUID.randomUUID().toString());
        params.setMessage(message);
        params.setUserId(userId);
        header.setExtra(params);
        Utility.fillSenderInfo(message);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.buildUrl("/rest/message/query.json"), message.toJson(), header,
                new ResponseDispatcher(this, l), MessageResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Writes a message composed on this device in one batch, together with its position,
     * attachments, recipients, time entries and address dates. Returns the ChatMessage, or null on
     * failure. Every row is keyed by the refId, created here when missing, which stands in as the
     * message id until the server answers. saveMessages later finds the row by refId and
     * overwrites it with the server copy. The caller's message has its refId and originId changed.
     */
    public final DataHelper.ChatMessage saveLocalMessage(MessageInfo message, String userId) {
        if (message.getRefId() == null) {
            message.setRefId(UUID.randomUUID().toString());
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        DataHelper.ChatMessage chatMessage = new DataHelper.ChatMessage();

        chatMessage.setMsgId(message.getRefId());
        chatMessage.setMessageType(message.getType());
        chatMessage.setUserId(userId);
        chatMessage.setContent(message.getContent());
        // A send with attachments rebuilds extensionType and isPrivate from these (MessageSyncManager).
        chatMessage.setAction(message.getExtensionType());
        chatMessage.setIsP(message.getIsPrivate());

        Long fromUserId = message.getFromUserId();
        if (fromUserId != null) {
            chatMessage.setFromUserId(String.valueOf(fromUserId));
        }
        if (message.getParentId() != null) {
            chatMessage.setParentMsgId(String.valueOf(message.getParentId()));
        }

        chatMessage.setFromUserName(message.getFromUserName());
        chatMessage.setFromUserAvatar(message.getFromUserAvatar());
        chatMessage.setTitle(message.getTitle());
        chatMessage.setGroupNumber(message.getGroupId());
        // -12 is the local state saveLocalReply also gives rows written on the device.
        chatMessage.setLocalState(-12);
        chatMessage.setRefId(message.getRefId());
        chatMessage.setCreateTime(System.currentTimeMillis());
        chatMessage.setStatus("1");
        chatMessage.setOriginId(message.getOriginId());
        chatMessage.setRelatedName(message.getRelatedName());

        Integer state = message.getReaded();
        if (state != null) {
            chatMessage.setReaded(state.intValue());
        } else {
            chatMessage.setReaded(-1);
        }

        if (message.getShareCount() != null) {
            chatMessage.setShareCount(message.getShareCount().intValue());
        } else {
            chatMessage.setShareCount(-888);
        }

        if (message.getReadCount() != null) {
            chatMessage.setReadCount(message.getReadCount().intValue());
        } else {
            chatMessage.setReadCount(-888);
        }

        chatMessage.setSourceMsgId(message.getSourceMsgId());
        if (message.getCategoryId() != null) {
            chatMessage.setCategoryId(String.valueOf(message.getCategoryId()));
        }
        chatMessage.setCategoryTitle(message.getCategoryName());
        // This changes the caller's message, not the stored row: its originId now equals
        // sourceMsgId.
        message.setOriginId(message.getSourceMsgId());

        List<String> notifyList = message.getNotify();
        if (notifyList != null && !notifyList.isEmpty()) {
            String jsonArr = GsonProvider.getGson().toJson(notifyList);
            chatMessage.setNotifyList(jsonArr);
        }
        List<String> tagging = message.getTagging();
        if (tagging != null && !tagging.isEmpty()) {
            String tagsJson = GsonProvider.getGson().toJson(tagging);
            chatMessage.setTags(tagsJson);
        }

        ContentValues values = new ContentValues();
        chatMessage.fillValues(values);

        String gno = message.getGroupId();
        operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(CacheContract.M.GNO_URI, gno))
                .withValues(values).build());

        MessagePosition position = message.getPosition();
        if (position != null) {
            DataHelper.Location location = new DataHelper.Location();
            location.setMsgId(chatMessage.getMsgId());
            location.setUserId(userId);
            location.setName(position.getName());
            location.setStatus("1");
            location.setLongitude(position.getLongitude());
            location.setLatitude(position.getLatitude());

            values.clear();
            location.fillValues(values);
            operations.add(ContentProviderOperation.newInsert(CacheContract.Mp.URI).withValues(values)
                    .build());
        }

        List<MessageMedia> medias = message.getMedias();
        if (medias != null && !medias.isEmpty()) {
            DataHelper.Attachment attachment = new DataHelper.Attachment();
            attachment.setUserId(userId);
            for (MessageMedia media : medias) {
                attachment.setMsgId(chatMessage.getMsgId());
                attachment.setName(media.getFileName());
                // The file id given here is stored as the local uri, and rUri is not set on this
                // path.
                attachment.setLUri(media.getFileId());
                attachment.setLs(-1);
                attachment.setSize(media.getSize());
                attachment.setType(media.getType());
                attachment.setStatus("1");

                values.clear();
                attachment.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(CacheContract.Atta.URI).withValues(values)
                        .build());
            }
        }

        List<MessagePraise> praises = message.getToUsers();
        if (praises != null && !praises.isEmpty()) {
            DataHelper.GroupMember praise = new DataHelper.GroupMember();
            praise.setUserId(userId);
            for (MessagePraise student : praises) {
                praise.setMsgId(chatMessage.getMsgId());
                // Recipients use their user id as both member id and member user id.
                praise.setMemberUserId(String.valueOf(student.getUserId()));
                praise.setName(student.getName());
                praise.setStatus(student.getStatus());
                praise.setType(student.getType());
                praise.setUType(student.getUserType());
                praise.setMemberId(String.valueOf(student.getUserId()));
                praise.setAvatar(student.getAvatar());
                praise.setGroupName(student.getGroupName());
                praise.setGroupId(student.getGroupId());

                values.clear();
                praise.fillValues(values);
                chatMessage.getGroupNumber();
                operations.add(ContentProviderOperation.newInsert(CacheContract.Mm.URI).withValues(values)
                        .build());
            }
        }

        List<MessageTime> times = message.getTimes();
        if (times != null && !times.isEmpty()) {
            DataHelper.TimeEvent timeEvent = new DataHelper.TimeEvent();
            for (MessageTime time : times) {
                // Each time entry uses the local message id as its timeId, so several entries of
                // one message share it.
                timeEvent.setTimeId(chatMessage.getMsgId());
                timeEvent.setMsgId(chatMessage.getMsgId());
                timeEvent.setTitle(time.getTitle());

                String recDateS = time.getSetTime();
                if (!StringUtils.isBlank(recDateS)) {
                    timeEvent.setTime(recDateS);
                    getContext();
                    timeEvent.setTimestamp(TimeFormatUtil.parseGmtTime(recDateS).getTime());
                }

                timeEvent.setStatus("1");

                values.clear();
                timeEvent.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(CacheContract.Mti.URI).withValues(values)
                        .build());
            }
        }

        List<AddressDate> addressDates = message.getAddressDates();
        if (addressDates != null && !addressDates.isEmpty()) {
            DataHelper.Receipt receipt = new DataHelper.Receipt();
            for (AddressDate a : addressDates) {
                receipt.setMsgId(chatMessage.getMsgId());
                // Record, target and message ids all take the local message id.
                receipt.setRecordId(chatMessage.getMsgId());
                receipt.setTargetId(chatMessage.getMsgId());
                receipt.setAddress(a.getAddress());
                receipt.setStartDate(a.getStartTime());
                receipt.setEndDate(a.getEndTime());

                values.clear();
                receipt.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(CacheContract.Ad.URI).withValues(values)
                        .build());
            }
        }

        try {
            ContentProviderResult[] r = getContext().getContentResolver()
                    .applyBatch("cn.jalrovo.gz.yuyan", operations);
            // Success needs a full result array that MGProvider accepts. Otherwise the failure is
            // logged and null is returned.
            if (r != null && r.length == operations.size()
                    && MGProvider.isBatchSuccessful(r)) {
                return chatMessage;
            }
            Logger.warn("MessageManager", "saveLocalMessage failed.");
        } catch (Exception e) {
            Logger.error("MessageManager", "saveLocalMessage error", e);
            return null;
        } finally {
            operations.clear();
        }
        return null;
    }

    /**
     * Toggles this user's praise on a message locally, then tells the server, and returns the new
     * state. The local row is looked up in Mm.PR_URI. With no row, one is inserted as praised with
     * member id -1 and a fresh refId, taking name and avatar from the newest GroupStudent when
     * there is one. With a row, pr flips between 0 and 1. msgId, and for a first praise userId
     * too, must parse as longs.
     */
    public final synchronized PraiseResult praise(String msgId, String groupNumber, String userId,
                                                  int type, Uri uri,
                                                  TransportResponse.ResponseListener l) {
        Context context = getContext();

        Uri praiseUri = CacheContract.Mm.PR_URI;
        DataHelper.GroupMember member = DataHelper.GroupMember.queryMember(context, praiseUri, userId, msgId, userId);
        boolean isPraised = member != null && 1 == member.getPraised();
        ContentResolver cr = context.getContentResolver();
        String generatedId = UUID.randomUUID().toString();
        if (member == null) {
            DataHelper.GroupMember newMember = new DataHelper.GroupMember();
            newMember.setMsgId(msgId);
            newMember.setMemberId("-1");
            newMember.setRefId(generatedId);
            newMember.setMemberUserId(userId);

            DataHelper.GroupStudent student = DataHelper.GroupStudent.queryLatest(context, groupNumber,
                    userId, userId);
            if (student != null) {
                newMember.setName(student.getName());
                newMember.setAvatar(student.getAvatar());
            }

            newMember.setPraised(1);
            newMember.setUserId(userId);
            newMember.setStatus("1");
            ContentValues values = new ContentValues();
            newMember.fillValues(values);
            cr.insert(praiseUri, values);
        } else {
            String[] args = new String[]{msgId, userId, userId};
            ContentValues values = new ContentValues(1);
            if (isPraised) {
                values.put("pr", Integer.valueOf(0));
            } else {
                values.put("pr", Integer.valueOf(1));
            }
            cr.update(praiseUri, values, "msgId=? AND muId=? AND userId=?", args);
        }

        ResponseHeader header = new ResponseHeader();
        header.setType(1028);
        PraiseParams params = new PraiseParams();
        params.setGroupNumber(groupNumber);
        params.setMsgId(msgId);
        params.setUserId(userId);
        params.setType(type);
        params.setUri(uri);
        header.setExtra(params);

        MessagePraise praise = new MessagePraise();
        praise.setMsgId(Long.valueOf(Long.parseLong(msgId)));
        praise.setGroupId(groupNumber);

        // A row that has a real server member id sends that id. The local -1 row sends its refId,
        // or the new one, with the user id, and addMemberOperations matches that refId when the
        // response's praise carries it.
        if (member != null && !"-1".equals(member.getMemberId())) {
            praise.setId(Long.valueOf(Long.parseLong(member.getMemberId())));
        } else {
            praise.setRefId(member != null && !StringUtils.isBlank(member.getRefId())
                    ? member.getRefId() : generatedId);
            praise.setUserId(Long.valueOf(Long.parseLong(userId)));
        }

        // The request sends the opposite of the state before the toggle. Unpraising is sent as
        // isPraise 0 with status d.
        if (isPraised) {
            praise.setIsPraise(Integer.valueOf(0));
            praise.setStatus("d");
        } else {
            praise.setIsPraise(Integer.valueOf(1));
            praise.setStatus("1");
        }

        GsonRequest request = new GsonRequest(
                getContext(), 1, ServerUrls.buildUrl("/rest/praise/add.json"),
                GsonProvider.getGson().toJson(praise), header,
                new ResponseDispatcher(this, l), PraiseListResponse.class);
        MGApp.getRequestQueue().add(request);
        // The single uri is notified at once, so observers see the local toggle before the server
        // answers.
        notifyUriChanged(getContext(), buildSingleUri(groupNumber, msgId));
        return new PraiseResult(!isPraised);
    }

    /**
     * 批量保存消息
     */
    public final synchronized SaveResult saveMessages(List<MessageInfo> messages, String userId,
                                                      Uri uri, Uri groupMemberUri, boolean clearReplies,
                                                      boolean keepModifyTime, boolean deleteRelated,
                                                      boolean synced, Uri singleUri) {
        // Merges server messages into the cache in one batch and reports whether the batch was
        // applied. Pass one groups the incoming non-deleted ids and refIds by group number. Pass
        // two queries which of them exist locally. Pass three queues, for each message, a delete,
        // an update, a refId replacement of this user's local copy, or an insert, with the child
        // rows. uri overrides the per-group target for non-summary messages. singleUri, when it
        // differs from the target, receives the same delete or update. A null or empty list, or
        // one that queues nothing, reports success.
        SaveResult r;
        if (messages != null && !messages.isEmpty()) {
            Context context = getContext();

            HashMap<String, ArrayList<String>> refIdQuery = new HashMap<String, ArrayList<String>>();
            HashMap<String, ArrayList<String>> messageIds = new HashMap<String, ArrayList<String>>();
            HashMap<String, ArrayList<String>> messageSummaryIds = null;
            HashMap<String, Uri> normalUris = null;
            HashMap<String, Uri> summaryUris = null;
            Uri queryUri = uri;
            for (MessageInfo message : messages) {
                if (message == null) {
                    continue;
                }
                Long id = message.getId();
                if (id == null) {
                    continue;
                }
                String state = message.getStatus();
                // Messages with status d or n are not looked up. Messages with status n are
                // skipped in the write pass too.
                if ("d".equals(state) || "n".equals(state)) {
                    continue;
                }

                String gno = message.getGroupId();
                // A null group is grouped under the empty string. When no uri was given, lookups
                // for it use M.URI or Ntf.URI.
                if (gno == null) {
                    gno = "";
                }

                String sId = message.getType();
                String sIdStr = String.valueOf(id);

                // Message types "1" and "2" are summaries. They are stored through Ntf.GNO_URI and
                // get none of the child rows.
                if (!"1".equals(sId) && !"2".equals(sId)) {
                    // Each group's uri is built once and cached in normalUris. With a caller-given
                    // uri, the map stays null for non-summary messages.
                    if (uri == null && !StringUtils.isBlank(gno)
                            && (normalUris == null || !normalUris.containsKey(gno))) {
                        queryUri = Uri.withAppendedPath(CacheContract.M.GNO_URI, gno);
                        if (normalUris == null) {
                            normalUris = new HashMap<String, Uri>();
                        }
                        normalUris.put(gno, queryUri);
                    }

                    ArrayList<String> messageIdList = messageIds.get(gno);
                    if (messageIdList == null) {
                        messageIdList = new ArrayList<String>();
                        messageIds.put(gno, messageIdList);
                    }
                    if (!messageIdList.contains(sIdStr)) {
                        messageIdList.add(sIdStr);
                    }
                    String refId = message.getRefId();
                    // Only refIds other than system are used to find local copies.
                    if (refId != null && !"system".equalsIgnoreCase(refId)) {
                        ArrayList<String> refIds = refIdQuery.get(gno);
                        if (refIds == null) {
                            refIds = new ArrayList<String>();
                            refIdQuery.put(gno, refIds);
                        }
                        if (!refIds.contains(refId)) {
                            refIds.add(refId);
                        }
                    }
                    continue;
                }

                // 汇总消息（通知公告）
                if (!StringUtils.isBlank(gno) && (summaryUris == null || !summaryUris.containsKey(gno))) {
                    queryUri = Uri.withAppendedPath(CacheContract.Ntf.GNO_URI, gno);
                    if (summaryUris == null) {
                        summaryUris = new HashMap<String, Uri>();
                    }
                    summaryUris.put(gno, queryUri);
                }
                if (messageSummaryIds == null) {
                    messageSummaryIds = new HashMap<String, ArrayList<String>>();
                }
                ArrayList<String> ids = messageSummaryIds.get(gno);
                if (ids == null) {
                    ids = new ArrayList<String>();
                    messageSummaryIds.put(gno, ids);
                }
                if (!ids.contains(sIdStr)) {
                    ids.add(sIdStr);
                }
            }

            ArrayList<String> repliedMessages = null;
            if (!refIdQuery.isEmpty()) {
                for (Map.Entry<String, ArrayList<String>> m : refIdQuery.entrySet()) {
                    String gno = m.getKey();
                    ArrayList<String> mIds = m.getValue();
                    if (uri == null) {
                        if (StringUtils.isBlank(gno)) {
                            queryUri = CacheContract.M.URI;
                        } else {
                            queryUri = normalUris.get(gno);
                        }
                    }
                    // repliedMessages collects the refIds that already exist locally across all
                    // groups. The write pass uses them to spot local copies awaiting their server
                    // version.
                    ArrayList<String> ids = DataHelper.ChatMessage.queryRefIds(context, queryUri,
                            mIds.toArray(new String[mIds.size()]), userId);
                    if (ids != null && !ids.isEmpty()) {
                        if (repliedMessages == null) {
                            repliedMessages = new ArrayList<String>();
                        }
                        repliedMessages.addAll(ids);
                        ids.clear();
                    }
                    mIds.clear();
                }
                refIdQuery.clear();
            }

            ArrayList<String> localMessages = null;
            for (Map.Entry<String, ArrayList<String>> m : messageIds.entrySet()) {
                String gno = m.getKey();
                ArrayList<String> mIds = m.getValue();
                if (uri == null) {
                    if (StringUtils.isBlank(gno)) {
                        queryUri = CacheContract.M.URI;
                    } else {
                        queryUri = normalUris.get(gno);
                    }
                }
                // localMessages lists the incoming server ids already stored. The write pass keeps
                // it current as rows are deleted or inserted, so a duplicate later in the list
                // becomes an update.
                ArrayList<String> ids = DataHelper.ChatMessage.queryMsgIds(context, queryUri,
                        mIds.toArray(new String[mIds.size()]), userId);
                if (ids != null && !ids.isEmpty()) {
                    if (localMessages == null) {
                        localMessages = new ArrayList<String>();
                    }
                    localMessages.addAll(ids);
                    ids.clear();
                }
                mIds.clear();
            }
            messageIds.clear();

            ArrayList<String> localMessageSummaries = null;
            if (messageSummaryIds != null && !messageSummaryIds.isEmpty()) {
                for (Map.Entry<String, ArrayList<String>> m : messageSummaryIds.entrySet()) {
                    String gno = m.getKey();
                    ArrayList<String> mIds = m.getValue();
                    if (uri == null) {
                        if (StringUtils.isBlank(gno)) {
                            queryUri = CacheContract.Ntf.URI;
                        } else {
                            queryUri = summaryUris.get(gno);
                        }
                    }
                    // Summaries are looked up separately through ChatMessageSummary, in the notify
                    // tables.
                    ArrayList<String> ids = DataHelper.ChatMessageSummary.querySummaryIds(context, queryUri,
                            mIds.toArray(new String[mIds.size()]), userId);
                    if (ids != null && !ids.isEmpty()) {
                        if (localMessageSummaries == null) {
                            localMessageSummaries = new ArrayList<String>();
                        }
                        localMessageSummaries.addAll(ids);
                        ids.clear();
                    }
                    mIds.clear();
                }
                messageSummaryIds.clear();
            }

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // One ChatMessage, and at most one ChatMessageSummary, are reused for every message;
            // copyMessageFields overwrites their fields each time.
            DataHelper.ChatMessage chatMessage = new DataHelper.ChatMessage();
            chatMessage.setUserId(userId);
            ContentValues values = null;
            // Shared across every message so that addAttachmentOperations can see attachment ids
            // deleted earlier in this batch.
            ArrayList<String> attachments = new ArrayList<String>();
            DataHelper.ChatMessageSummary summary = null;
            DataHelper.ActionRecord actionRecord = null;
            for (MessageInfo message : messages) {
                if (message == null) {
                    continue;
                }

                Long messageId = message.getId();
                if (messageId == null) {
                    continue;
                }

                String status = message.getStatus();
                if ("n".equals(status)) {
                    continue;
                }

                String s = String.valueOf(messageId);
                String gno = message.getGroupId();

                String sId = message.getType();
                boolean isSummary = "1".equals(sId) || "2".equals(sId);
                Uri targetUri;
                // Summaries go to their group's Ntf.GNO_URI, or M.URI when the group is blank. Other
                // messages go to uri when given, else to their group's M.GNO_URI, else M.URI.
                if (isSummary) {
                    if (!StringUtils.isBlank(gno)) {
                        targetUri = null;
                        if (summaryUris != null) {
                            targetUri = summaryUris.get(gno);
                        }
                        if (targetUri == null) {
                            targetUri = Uri.withAppendedPath(CacheContract.Ntf.GNO_URI, gno);
                            if (summaryUris == null) {
                                summaryUris = new HashMap<String, Uri>();
                            }
                            summaryUris.put(gno, targetUri);
                        }
                    } else {
                        targetUri = CacheContract.M.URI;
                    }
                } else if (uri != null) {
                    targetUri = uri;
                } else if (!StringUtils.isBlank(gno)) {
                    targetUri = null;
                    if (normalUris != null) {
                        targetUri = normalUris.get(gno);
                    }
                    if (targetUri == null) {
                        targetUri = Uri.withAppendedPath(CacheContract.M.GNO_URI, gno);
                        if (normalUris == null) {
                            normalUris = new HashMap<String, Uri>();
                        }
                        normalUris.put(gno, targetUri);
                    }
                } else {
                    targetUri = CacheContract.M.URI;
                }

                // The delete matches msgId and userId on the target. singleUri receives the same
                // delete when it is a different uri.
                if ("d".equals(status)) {
                    String[] args;
                    if (synced) {
                        args = new String[]{s, userId};
                    } else {
                        args = new String[]{s, userId, "d'n"};
                    }
                    operations.add(ContentProviderOperation.newDelete(targetUri)
                            .withSelection("msgId=? AND userId=?", args).build());
                    if (singleUri != null && !singleUri.equals(targetUri)) {
                        operations.add(ContentProviderOperation.newDelete(singleUri)
                                .withSelection("msgId=? AND userId=?", args).build());
                    }
                    if (isSummary) {
                        // Deleting a summary also lets UnreadCountManager queue its own change in
                        // the same batch.
                        UnreadCountManager.appendDeleteOperation(message, operations, userId);
                        if (localMessageSummaries != null) {
                            localMessageSummaries.remove(s);
                        }
                    } else {
                        if (localMessages != null) {
                            localMessages.remove(s);
                        }
                        // With deleteRelated, the message's attachments, praise rows, member rows,
                        // replies (by mId) and positions are deleted too. Time and address rows
                        // are not among them.
                        if (deleteRelated) {
                            operations.add(ContentProviderOperation.newDelete(CacheContract.Atta.URI)
                                    .withSelection("msgId=? AND userId=?", args).build());
                            operations.add(ContentProviderOperation.newDelete(groupMemberUri != null
                                    ? groupMemberUri : CacheContract.Mm.PR_URI)
                                    .withSelection("msgId=? AND userId=?", args).build());
                            operations.add(ContentProviderOperation.newDelete(CacheContract.Mm.URI)
                                    .withSelection("msgId=? AND userId=?", args).build());
                            operations.add(ContentProviderOperation.newDelete(CacheContract.Reply.URI)
                                    .withSelection("mId=? AND userId=?", args).build());
                            operations.add(ContentProviderOperation.newDelete(CacheContract.Mp.URI)
                                    .withSelection("msgId=? AND userId=?", args).build());
                        }
                    }
                    continue;
                }

                boolean exists;
                if (isSummary) {
                    exists = localMessageSummaries != null && localMessageSummaries.contains(s);
                } else {
                    exists = localMessages != null && localMessages.contains(s);
                }

                // Example: message 900 with refId r7 from this user, where only the row
                // saveLocalMessage stored under msgId r7 exists. 900 is not in localMessages but
                // r7 is in repliedMessages, so the local row is updated by refId to the server
                // values, and its child rows are rebuilt.
                if (!isSummary && !exists) {
                    String refId = message.getRefId();
                    if (refId != null && repliedMessages != null && repliedMessages.contains(refId)) {
                        Long fromUserId = message.getFromUserId();
                        if (fromUserId != null && userId.equals(String.valueOf(fromUserId))) {
                            // a local message of this user came back from the server: replace it
                            copyMessageFields(message, chatMessage, false);
                            chatMessage.setLocalState(-15);
                            if (chatMessage.getStatus() == null) {
                                chatMessage.setStatus("1");
                            }
                            if (values == null) {
                                values = new ContentValues();
                            } else {
                                values.clear();
                            }
                            if (!synced) {
                                values.put("d'n", Boolean.valueOf(true));
                            }
                            chatMessage.fillValues(values);
                            operations.add(ContentProviderOperation.newUpdate(targetUri).withValues(values)
                                    .withSelection("refId=? AND userId=?", new String[]{
                                            refId, userId}).build());

                            if (localMessages == null) {
                                localMessages = new ArrayList<String>();
                            }
                            if (!localMessages.contains(s)) {
                                localMessages.add(s);
                            }

                            // For the replaced message, attachments, times and address rows under
                            // the old refId are deleted and rewritten, and uploaded files keep
                            // their local paths. Replies are matched by id and refId without
                            // clearing, and praises replace this user's own row.
                            addAttachmentOperations(context, operations, message.getMedias(), message,
                                    chatMessage, attachments, userId, true, values);
                            addTimeOperations(context, operations, message.getTimes(), message,
                                    chatMessage, userId, true, values);
                            addReplyOperations(context, null, operations,
                                    message.getReplys(), userId, values, null,
                                    false, synced);
                            addMemberOperations(message.getPraises(), message, groupMemberUri,
                                    operations, userId, false, synced, true);
                            addMemberOperations(message.getToUsers(), message, null,
                                    operations, userId, false, synced, false);
                            addSenderOperations(context, operations, message, userId, values);
                            addAddressOperations(context, operations, message.getAddressDates(), message,
                                    chatMessage, userId, true, values);
                            continue;
                        }
                    }
                }

                // New messages and summaries copy every field; existing messages pass false.
                boolean copyAll;
                DataHelper.ChatMessage m;
                if (isSummary) {
                    if (summary == null) {
                        summary = new DataHelper.ChatMessageSummary();
                        summary.setUserId(userId);
                    }
                    copyAll = true;
                    m = summary;
                } else if (!exists) {
                    copyAll = true;
                    m = chatMessage;
                } else {
                    copyAll = false;
                    m = chatMessage;
                }
                copyMessageFields(message, m, copyAll);
                if (values == null) {
                    values = new ContentValues();
                } else {
                    values.clear();
                }

                if (exists) {
                    if (isSummary) {
                        summary.fillValues(values);
                    } else {
                        // Unless keepModifyTime is set, an existing message's modify time is
                        // written as -888.
                        if (!keepModifyTime) {
                            chatMessage.setModifyTime(-888L);
                        }
                        if (!synced) {
                            values.put("d'n", Boolean.valueOf(true));
                        }
                        chatMessage.fillValues(values);
                    }
                    operations.add(ContentProviderOperation.newUpdate(targetUri).withValues(values)
                            .withSelection("msgId=? AND userId=?", new String[]{s, userId})
                            .build());
                    if (singleUri != null && !singleUri.equals(targetUri)) {
                        operations.add(ContentProviderOperation.newUpdate(singleUri)
                                .withValues(values)
                                .withSelection("msgId=? AND userId=?", new String[]{s, userId})
                                .build());
                    }
                } else {
                    if (isSummary) {
                        if (summary.getStatus() == null) {
                            summary.setStatus("1");
                        }
                        summary.setLocalState(-10);
                        summary.fillValues(values);
                    } else {
                        if (chatMessage.getStatus() == null) {
                            chatMessage.setStatus("1");
                        }
                        Long fromUserId = message.getFromUserId();
                        // Own messages inserted from the server get local state -15. Other users'
                        // messages get -10, the value summaries always get.
                        if (fromUserId != null && userId.equals(String.valueOf(fromUserId))) {
                            chatMessage.setLocalState(-15);
                        } else {
                            chatMessage.setLocalState(-10);
                        }
                        if (!synced) {
                            values.put("d'n", Boolean.valueOf(true));
                        }
                        chatMessage.fillValues(values);
                    }
                    operations.add(ContentProviderOperation.newInsert(targetUri).withValues(values)
                            .build());
                    if (isSummary) {
                        if (localMessageSummaries == null) {
                            localMessageSummaries = new ArrayList<String>();
                        }
                        if (!localMessageSummaries.contains(s)) {
                            localMessageSummaries.add(s);
                        }
                        if (actionRecord == null) {
                            actionRecord = new DataHelper.ActionRecord();
                        }
                        // A newly inserted summary also queues an unread-count record through
                        // UnreadCountManager, which reuses one ActionRecord.
                        UnreadCountManager.appendInsertOperation(message, actionRecord,
                                operations, userId, values);
                    } else {
                        if (localMessages == null) {
                            localMessages = new ArrayList<String>();
                        }
                        if (!localMessages.contains(s)) {
                            localMessages.add(s);
                        }
                    }
                }

                // Child rows are queued for every non-summary message that is not deleted, whether
                // it was updated or inserted. clearReplies decides whether its replies are wiped
                // and rewritten.
                if (!isSummary) {
                    addAttachmentOperations(context, operations, message.getMedias(), message,
                            chatMessage, attachments, userId, false, values);
                    addMemberOperations(message.getPraises(), message,
                            groupMemberUri,
                            operations, userId, false, synced, true);
                    addMemberOperations(message.getToUsers(), message,
                            null,
                            operations, userId, false, synced, false);
                    addReplyOperations(context, null, operations, message.getReplys(), userId,
                            values, chatMessage, clearReplies, synced);
                    addSenderOperations(context, operations, message, userId, values);
                    addTimeOperations(context, operations, message.getTimes(), message,
                            chatMessage, userId, false, values);
                    addAddressOperations(context, operations, message.getAddressDates(), message,
                            chatMessage, userId, false, values);
                }
            }

            attachments.isEmpty();

            // Nothing queued counts as success.
            if (operations.isEmpty()) {
                r = new SaveResult((byte) 0);
            } else {
                r = new SaveResult();
                boolean success;
                try {
                    ContentProviderResult[] rr = getContext().getContentResolver()
                            .applyBatch("cn.jalrovo.gz.yuyan", operations);
                    // Incomplete results only log a warning; success is false only when applyBatch
                    // throws.
                    if (rr == null || rr.length != operations.size()
                            || !MGProvider.isBatchSuccessful(rr)) {
                        Logger.warn("MessageManager", "saveMessages failed.");
                    }
                    success = true;
                } catch (Exception e) {
                    Logger.error("MessageManager", "saveMessages error", e);
                    success = false;
                } finally {
                    // The working lists are cleared in finally whether the batch succeeded or
                    // threw.
                    operations.clear();
                    if (repliedMessages != null) {
                        repliedMessages.clear();
                    }
                    if (localMessages != null) {
                        localMessages.clear();
                    }
                    if (localMessageSummaries != null) {
                        localMessageSummaries.clear();
                    }
                }

                if (normalUris != null) {
                    normalUris.clear();
                }

                if (summaryUris != null) {
                    summaryUris.clear();
                }

                r.setSuccess(success);
            }
        } else {
            r = new SaveResult((byte) 0);
        }
        return r;
    }

    /**
     * Soft-deletes a message locally by setting status d. When that changed a row and msgId is
     * numeric, it also asks the server to delete the message through an update request. The
     * server's answer, type 1027, goes through saveMessages with deleteRelated on, which removes
     * the row and its related rows. System messages whose parent and source are this message are
     * removed as well.
     */
    public final void deleteMessage(Uri uri, String gno, String msgId, String userId, int type) {
        Uri messageUri;
        if (uri == null) {
            messageUri = Uri.withAppendedPath(CacheContract.M.GNO_URI, gno);
        } else {
            messageUri = uri;
        }

        Context context = getContext();
        Uri updateUri = messageUri == null ? Uri.withAppendedPath(CacheContract.M.GNO_URI, gno) : messageUri;

        ContentValues values = new ContentValues(1);
        values.put("status", "d");
        boolean action = context.getContentResolver().update(updateUri, values, "msgId=? AND userId=?",
                new String[]{msgId, userId}) > 0;
        if (action) {
            deleteSysMessages(context, gno, msgId, msgId, userId);

            notifyUriChanged(context, buildSingleUri(gno, msgId));
        }
        if (action) {
            MessageInfo message = new MessageInfo();
            try {
                message.setId(Long.valueOf(Long.parseLong(msgId)));
            } catch (NumberFormatException e) {
                return;
            }
            message.setGroupId(gno);
            // A fresh refId is set on the request message, and fillSenderInfo adds the sender
            // before the status d is sent.
            message.setRefId(UUID.randomUUID().toString());
            Utility.fillSenderInfo(message);
            message.setStatus("d");
            sendUpdateRequest(message, userId, type, null, messageUri);
        }
    }

    /**
     * Stores the data of each response type it has a case for. It casts header.getExtra() to the
     * params object its request put there, so the request method and this switch must agree on
     * both the type code and the params class. Only responses with code 1 write new data. The
     * method is synchronized on the instance and also takes sLock around each batch write. Types
     * with no case are ignored.
     */
    @Override
    public final synchronized void onResponse(TransportResponse response) {
        ResponseHeader header = response.getHeader();
        int requestType = header.getType();
        switch (requestType) {
            case 1024:
            // 1039 and 1043 share the query handling. 1043 comes from encourageMessage, which
            // additionally notifies its uri after saving.
            case 1039:
            case 1043: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    QueryParams params = (QueryParams) header.getExtra();
                    Uri uri = params.getUri();
                    int flag = params.getFlag();
                    boolean deleteRelated;
                    // Flag 3 needs an explicit uri; without one the response is dropped.
                    if (flag == 3) {
                        if (uri == null) {
                            break;
                        }
                        deleteRelated = false;
                    } else if (flag == 2) {
                        Long targetUserId = params.getMessage().getUserId();
                        // A space query for the current user's own messages deletes related rows.
                        // For anyone else, the rows go to M.PS_URI unless a uri was given.
                        if (StringUtils.isEqual(params.getUserId(), String.valueOf(targetUserId))) {
                            deleteRelated = true;
                        } else {
                            uri = uri == null ? CacheContract.M.PS_URI : uri;
                            deleteRelated = false;
                        }
                    } else if (flag == 5) {
                        if (uri == null) {
                            uri = CacheContract.Im.MB_URI;
                        }
                        deleteRelated = false;
                    } else if (flag == 1) {
                        deleteRelated = true;
                    } else {
                        deleteRelated = false;
                    }
                    ArrayList<MessageInfo> messages = new ArrayList<MessageInfo>();
                    collectNestedMessages(messages, resp.getMessages());
                    String userId = params.getUserId();
                    SaveResult result;
                    try {
                        sLock.lock();
                        // Query results wipe and rewrite each message's replies, keep the server's
                        // modify times, and are written as unsynced with d'n set.
                        result = saveMessages(messages, userId, uri, CacheContract.Mm.PR_URI, true, true,
                                deleteRelated, false, null);
                    } finally {
                        sLock.unlock();
                    }
                    if (result.isSuccess()) {
                        response.notifyDataChanged();
                        if (requestType == 1043) {
                            MessageInfo message = params.getMessage();
                            if (message != null) {
                                String gno = message.getGroupId();
                                Uri paramsUri = params.getUri();
                                Uri notifyUri = paramsUri == null
                                        ? Uri.withAppendedPath(CacheContract.M.GNO_URI, gno) : paramsUri;
                                notifyUriChanged(getContext(), notifyUri);
                            }
                        }
                    }
                }
                break;
            }
            case 1026:
            case 1027:
            case 1036: {
                MessageResp resp = (MessageResp) response.getData();
                MessageParams params = (MessageParams) header.getExtra();
                String userId = params.getUserId();
                if (resp != null && resp.getCode() == 1) {
                    List<MessageInfo> messages = new ArrayList<MessageInfo>();
                    collectNestedMessages(messages, resp.getMessages());
                    if (!messages.isEmpty()) {
                        Uri uri = params.getUri();
                        Uri groupUri;
                        // For update requests other than types 1 and 4, the group's message uri is
                        // passed as singleUri when it differs from uri, so a copy held in another
                        // table and the group list stay in step.
                        if (requestType == 1027) {
                            int type = params.getType();
                            String gno = params.getMessage().getGroupId();
                            if (type != 1 && type != 4 && !StringUtils.isBlank(gno)) {
                                groupUri = Uri.withAppendedPath(CacheContract.M.GNO_URI, gno);
                                if (groupUri.equals(uri)) {
                                    groupUri = null;
                                }
                            } else {
                                groupUri = null;
                            }
                        } else {
                            groupUri = null;
                        }
                        SaveResult result;
                        try {
                            sLock.lock();
                            // Add, update and forward results are written as synced. Related rows
                            // are deleted for d messages, and modify times are reset to -888.
                            result = saveMessages(messages, userId, uri, CacheContract.Mm.PR_URI, false, false,
                                    true, true, groupUri);
                        } finally {
                            sLock.unlock();
                        }
                        if (result.isSuccess()) {
                            notifyMessagesChanged(params.getMessage().getGroupId(), messages);
                        }
                    }
                }
                // After an add, the local copy stored under the request's refId is deleted from
                // the group's table, whether or not the server answered with code 1.
                if (requestType == 1026) {
                    Context context = getContext();
                    String gno = params.getMessage().getGroupId();
                    DataHelper.ChatMessage.deleteByRefId(context,
                            Uri.withAppendedPath(CacheContract.M.GNO_URI, gno),
                            params.getMessage().getRefId(), userId);
                }
                break;
            }
            case 1028: {
                PraiseListResponse resp = (PraiseListResponse) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    PraiseParams params = (PraiseParams) header.getExtra();
                    String userId = params.getUserId();
                    boolean saved;
                    try {
                        sLock.lock();
                        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                        List<MessagePraise> praises = resp.getPraises();
                        if (praises != null && !praises.isEmpty()) {
                            MessagePraise praise = praises.get(0);
                            if (praise != null) {
                                Integer praiseCount = praise.getCount();
                                if (praiseCount != null) {
                                    Uri uri = params.getUri();
                                    String gno = params.getGroupNumber();
                                    Uri groupUri = Uri.withAppendedPath(CacheContract.M.GNO_URI, gno);
                                    if (uri != null || !groupUri.equals(uri)) {
                                        ContentValues values = new ContentValues(1);
                                        values.put("lc", praiseCount);
                                        if (uri != null) {
                                            operations.add(ContentProviderOperation.newUpdate(uri)
                                                    .withValues(values)
                                                    .withSelection("msgId=? AND userId=?",
                                                            new String[]{params.getMsgId(), params.getUserId()})
                                                    .build());
                                        }
                                        if (!groupUri.equals(uri)) {
                                            operations.add(ContentProviderOperation.newUpdate(groupUri)
                                                    .withValues(values)
                                                    .withSelection("msgId=? AND userId=?",
                                                            new String[]{params.getMsgId(), params.getUserId()})
                                                    .build());
                                        }
                                    }
                                }
                            }
                        }
                        // The lc updates above share this operations list, so they are written
                        // only in the batch addMemberOperations applies with applyNow true.
                        saved = addMemberOperations(praises, null, CacheContract.Mm.PR_URI, operations, userId,
                                true, true, true);
                        operations.clear();
                    } finally {
                        sLock.unlock();
                    }
                    if (saved) {
                        String gno = params.getGroupNumber();
                        String msgId = params.getMsgId();
                        if (!StringUtils.isBlank(gno) && !StringUtils.isBlank(msgId)) {
                            notifyUriChanged(getContext(), buildSingleUri(gno, msgId));
                        }
                        response.notifyDataChanged();
                    }
                }
                break;
            }
            case 1029:
            case 1033: {
                ReplyListResponse resp = (ReplyListResponse) response.getData();
                ReplyParams params = (ReplyParams) header.getExtra();
                String userId = params.getUserId();
                if (resp != null && resp.getCode() == 1) {
                    List<ReplyInfo> replies = resp.getReplys();
                    boolean saved;
                    if (replies != null && !replies.isEmpty()) {
                        try {
                            sLock.lock();
                            // Replies from an add (1029) are written as synced; those from a
                            // delete (1033) as unsynced, with d'n set.
                            saved = saveReplies(getContext(), replies, userId, null, requestType == 1029);
                        } finally {
                            sLock.unlock();
                        }
                    } else {
                        saved = false;
                    }
                    if (saved) {
                        Long msgId = params.getReply().getParentId();
                        String gno = params.getReply().getGroupId();
                        if (msgId != null && !StringUtils.isBlank(gno)) {
                            notifyUriChanged(getContext(), buildSingleUri(gno, String.valueOf(msgId)));
                        }
                    }
                }
                // After an add, the locally saved reply is removed by its refId, whatever the
                // response was.
                if (requestType == 1029) {
                    ReplyInfo reply = params.getReply();
                    Context context = getContext();
                    reply.getGroupId();
                    DataHelper.Delivery.removeLocalReply(context, CacheContract.Reply.URI,
                            reply.getRefId(), userId);
                }
                break;
            }
            case 1031: {
                RedDotResponse resp = (RedDotResponse) response.getData();
                String userId = (String) header.getExtra();
                if (resp != null && resp.getCode() == 1) {
                    Long ts = resp.getTimestamp();
                    List<RedDotResponse.Item> items = resp.getItems();
                    if (ts != null) {
                        Context context = getContext();
                        long timestamp = ts;
                        // The server timestamp is kept in that user's preferences under
                        // query_notify_groups_ts.
                        SharedPreferences.Editor editor = UserSettings.getUserPrefs(context, userId).edit();
                        editor.putLong("query_notify_groups_ts", timestamp);
                        PrefsUtils.apply(editor);
                    }
                    if (items != null && !items.isEmpty()) {
                        new UnreadCountManager(getContext()).saveRedDots(items, userId);
                    }
                }
                break;
            }
            case 1032: {
                MessageResp resp = (MessageResp) response.getData();
                List<MessageInfo> messages;
                MessageInfo message;
                if (resp != null && resp.getCode() == 1 && (messages = resp.getMessages()) != null
                        && !messages.isEmpty()) {
                    message = messages.get(0);
                } else {
                    message = null;
                }
                // Share responses only update the ex column of the first returned message, and
                // only when the request gave a uri.
                if (message != null && message.getId() != null) {
                    String extension = message.getExtension();
                    if (extension != null) {
                        MessageParams params = (MessageParams) header.getExtra();
                        Uri uri = params.getUri();
                        ContentResolver cr = getContext().getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put("ex", extension);
                        values.put("d'n", Boolean.valueOf(true));
                        if (uri != null) {
                            cr.update(uri, values, "msgId=? AND userId=?",
                                    new String[]{String.valueOf(message.getId()), params.getUserId()});
                        }
                    }
                }
                break;
            }
            case 1034: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    ArrayList<MessageInfo> messages = new ArrayList<MessageInfo>();
                    collectNestedMessages(messages, resp.getMessages());
                    QueryParams params = (QueryParams) header.getExtra();
                    String userId = params.getUserId();
                    SaveResult result;
                    try {
                        sLock.lock();
                        // Messages fetched by id go to their own group uris, with related rows
                        // deleted.
                        result = saveMessages(messages, userId, null, CacheContract.Mm.PR_URI, true, true,
                                true, true, null);
                    } finally {
                        sLock.unlock();
                    }
                    if (result.isSuccess()) {
                        notifyMessagesChanged(params.getMessage().getGroupId(), messages);
                        response.notifyDataChanged();
                    }
                }
                break;
            }
            case 1035: {
                QuestionnaireParams params = (QuestionnaireParams) header.getExtra();
                String userId = params.getUserId();
                String gno = params.getGroupNumber();
                Uri uri = params.getUri();
                if (uri == null) {
                    uri = Uri.withAppendedPath(CacheContract.M.GNO_URI, gno);
                }
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    ArrayList<MessageInfo> messages = new ArrayList<MessageInfo>();
                    collectNestedMessages(messages, resp.getMessages());
                    SaveResult result;
                    try {
                        sLock.lock();
                        result = saveMessages(messages, userId, uri, CacheContract.Mm.PR_URI, true, true,
                                true, true, null);
                    } finally {
                        sLock.unlock();
                    }
                    if (result.isSuccess()) {
                        notifyMessagesChanged(gno, messages);
                        response.notifyDataChanged();
                    }
                }
                break;
            }
            case 1037: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    MessageInfo message = resp.getMessage();
                    // Read responses need the message's id and read count. A missing readed value
                    // falls back to 1.
                    if (message != null && message.getId() != null && message.getReadCount() != null) {
                        ReadRequest params = (ReadRequest) header.getExtra();
                        String gno = params.getGroupNumber();
                        Uri uri = params.getUri();
                        int type = params.getType();
                        if (uri == null) {
                            uri = Uri.withAppendedPath(CacheContract.M.GNO_URI, gno);
                        }
                        Uri groupUri;
                        if (type != 1 && type != 4 && !StringUtils.isBlank(gno)) {
                            groupUri = Uri.withAppendedPath(CacheContract.M.GNO_URI, gno);
                            if (groupUri.equals(uri)) {
                                groupUri = null;
                            }
                        } else {
                            groupUri = null;
                        }
                        String userId = params.getUserId();
                        Integer readCount = message.getReadCount();
                        int sendState;
                        if (message.getReaded() != null) {
                            sendState = message.getReaded();
                        } else {
                            sendState = 1;
                        }
                        String msgId = String.valueOf(message.getId());
                        // The single uri is notified only when the first target changed. The group
                        // copy is updated without a notification.
                        if (DataHelper.ChatMessage.updateReadState(getContext(), uri, String.valueOf(message.getId()),
                                userId, readCount.intValue(), sendState)) {
                            notifyUriChanged(getContext(), buildSingleUri(gno, msgId));
                        }
                        if (groupUri != null) {
                            DataHelper.ChatMessage.updateReadState(getContext(), groupUri,
                                    String.valueOf(message.getId()), userId, readCount.intValue(), sendState);
                        }
                        // The server now has the read mark, so the Wmrm row written by
                        // markMessageReadInDb or markMessagesReadInDb is dropped.
                        getContext().getContentResolver()
                                .delete(CacheContract.Wmrm.URI, "msgId=? AND gNo=? AND userId=?",
                                        new String[]{msgId, gno, userId});
                    }
                }
                break;
            }
            // Enroll responses (1041) update the read counts like 1037 but take the first message
            // of the list, and they leave Wmrm as it is.
            case 1041: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<MessageInfo> messages = resp.getMessages();
                    if (messages != null && !messages.isEmpty()) {
                        MessageInfo message = messages.get(0);
                        if (message != null && message.getId() != null && message.getReadCount() != null) {
                            ReadRequest params = (ReadRequest) header.getExtra();
                            String gno = params.getGroupNumber();
                            Uri uri = params.getUri();
                            int type = params.getType();
                            if (uri == null) {
                                uri = Uri.withAppendedPath(CacheContract.M.GNO_URI, gno);
                            }
                            Uri groupUri;
                            if (type != 1 && type != 4 && !StringUtils.isBlank(gno)) {
                                groupUri = Uri.withAppendedPath(CacheContract.M.GNO_URI, gno);
                                if (groupUri.equals(uri)) {
                                    groupUri = null;
                                }
                            } else {
                                groupUri = null;
                            }
                            String userId = params.getUserId();
                            Integer readCount = message.getReadCount();
                            int sendState;
                            if (message.getReaded() != null) {
                                sendState = message.getReaded();
                            } else {
                                sendState = 1;
                            }
                            String msgId = String.valueOf(message.getId());
                            if (DataHelper.ChatMessage.updateReadState(getContext(), uri,
                                    String.valueOf(message.getId()), userId, readCount.intValue(), sendState)) {
                                notifyUriChanged(getContext(), buildSingleUri(gno, msgId));
                            }
                            if (groupUri != null) {
                                DataHelper.ChatMessage.updateReadState(getContext(), groupUri,
                                        String.valueOf(message.getId()), userId, readCount.intValue(), sendState);
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Posts a new message under type 1026. onResponse saves the server copy, then deletes the
     * local row kept under this message's refId in the group's table.
     */
    public final void requestAddMessage(MessageInfo message, String userId,
                                        TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1026);
        MessageParams params = new MessageParams();
        params.setMessage(message);
        params.setUserId(userId);
        header.setExtra(params);

        GsonRequest request = new GsonRequest(
                getContext(),
                1,
                ServerUrls.buildUrl("/rest/message/add.json"),
                message.toJson(),
                header,
                new ResponseDispatcher(this, l),
                MessageResp.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * Posts a reply under type 1029. On the response, the returned replies are saved as synced and
     * the local reply is removed by this reply's refId.
     */
    public final void addReply(ReplyInfo reply, String userId, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1029);
        ReplyParams params = new ReplyParams();
        params.setReply(reply);
        params.setUserId(userId);
        header.setExtra(params);

        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.buildUrl("/rest/reply/add.json"), GsonProvider.getGson().toJson(reply),
                header, new ResponseDispatcher(this, l), ReplyListResponse.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * Sends an enroll for the user on a message under type 1041, with enrollType carried in
     * readed. msgId and userId must parse as longs, or NumberFormatException is thrown before
     * anything is queued.
     */
    public final void addEnroll(String groupNumber, String msgId, String userId, int enrollType, int type,
                                Uri uri, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1041);
        ReadRequest params = new ReadRequest();
        params.setGroupNumber(groupNumber);
        params.setMsgId(msgId);
        params.setUserId(userId);
        params.setType(type);
        params.setUri(uri);
        header.setExtra(params);

        MessageInfo message = new MessageInfo();
        message.setId(Long.valueOf(Long.parseLong(msgId)));
        message.setUserId(Long.valueOf(Long.parseLong(userId)));
        message.setReaded(Integer.valueOf(enrollType));
        ArrayList<MessageInfo> messages = new ArrayList<MessageInfo>();
        messages.add(message);
        Gson gson = GsonProvider.getGson();
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.buildUrl("/rest/person/addEnroll.json"), gson.toJson(messages), header,
                new ResponseDispatcher(this, l), MessageResp.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * Sends a join action: the questionnaire JSON becomes the content and internalAction is join,
     * posted through the update endpoint. A non-numeric msgId sends nothing.
     */
    public final void sendJoinMessage(String gNo, String msgId, String userId,
                                      QuestionnaireResult.Questionnaire questionnaire,
                                      int type, TransportResponse.ResponseListener l, Uri uri,
                                      String messageType) {
        MessageInfo message = new MessageInfo();
        try {
            message.setId(Long.valueOf(Long.parseLong(msgId)));
        } catch (NumberFormatException e) {
            return;
        }

        message.setGroupId(gNo);
        message.setRefId(UUID.randomUUID().toString());
        Utility.fillSenderInfo(message);
        message.setContent(questionnaire.toJson());
        message.setType(messageType);
        message.setInternalAction("join");
        sendUpdateRequest(message, userId, type, l, uri);
    }

    /**
     * Asks the server to delete a reply by posting it again to the add endpoint with status d,
     * under type 1033. replyId must be numeric; the parent msgId is optional.
     */
    public final void deleteReplyRequest(String replyId, String groupNumber, String msgId,
                                         String userId, TransportResponse.ResponseListener l) {
        ReplyInfo reply = new ReplyInfo();
        reply.setId(Long.valueOf(Long.parseLong(replyId)));
        if (!StringUtils.isBlank(msgId)) {
            try {
                reply.setParentId(Long.valueOf(Long.parseLong(msgId)));
            } catch (Exception e) {
                // the message id is optional for the server
            }
        }
        reply.setGroupId(groupNumber);
        reply.setStatus("d");
        Utility.fillSenderInfo(reply);

        ResponseHeader header = new ResponseHeader();
        header.setType(1033);

        ReplyParams params = new ReplyParams();
        params.setReply(reply);
        params.setUserId(userId);
        header.setExtra(params);

        GsonRequest request = new GsonRequest(getContext(),
                1, ServerUrls.buildUrl("/rest/reply/add.json"),
                GsonProvider.getGson().toJson(reply), header, new ResponseDispatcher(this, l),
                ReplyListResponse.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * Sends an update with status 4 and one recipient, memberUserId, which must parse as a long. A
     * non-numeric msgId sends nothing.
     */
    public final void sendChoiceMessage(String gNo, String msgId, String userId,
                                        String memberUserId, String messageType,
                                        int type, TransportResponse.ResponseListener l, Uri uri) {
        MessageInfo message = new MessageInfo();
        try {
            message.setId(Long.valueOf(Long.parseLong(msgId)));
        } catch (NumberFormatException e) {
            return;
        }

        message.setGroupId(gNo);
        message.setRefId(UUID.randomUUID().toString());
        Utility.fillSenderInfo(message);
        message.setStatus("4");
        message.setType(messageType);

        MessagePraise praise = new MessagePraise();
        praise.setUserId(Long.valueOf(Long.parseLong(memberUserId)));
        ArrayList<MessagePraise> praises = new ArrayList<MessagePraise>();
        praises.add(praise);
        message.setToUsers(praises);
        sendUpdateRequest(message, userId, type, l, uri);
    }

    /**
     * Reports a read to the server under type 1037. Only msgIds[0] is sent, so the array needs at
     * least one entry; the whole array stays in the params.
     */
    public final void markMessagesRead(String groupNumber, String[] msgIds, String userId, int type,
                                       Uri uri, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1037);
        ReadRequest params = new ReadRequest();
        params.setGroupNumber(groupNumber);
        params.setMsgIds(msgIds);
        params.setUserId(userId);
        params.setType(type);
        params.setUri(uri);
        header.setExtra(params);

        MessageReadReq req = new MessageReadReq();
        req.setMsgId(msgIds[0]);
        req.setUserId(userId);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.buildUrl("/rest/readed/add.json"), GsonProvider.getGson().toJson(req),
                header, new ResponseDispatcher(this, l), MessageResp.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * Same as markMessagesRead, but extra is sent in the request's readed field.
     */
    public final void markMessagesReadWithExtra(String groupNumber, String[] msgIds, String userId, int type,
                                                Uri uri, String extra, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1037);
        ReadRequest params = new ReadRequest();
        params.setGroupNumber(groupNumber);
        params.setMsgIds(msgIds);
        params.setUserId(userId);
        params.setType(type);
        params.setUri(uri);
        header.setExtra(params);

        MessageReadReq req = new MessageReadReq();
        req.setMsgId(msgIds[0]);
        req.setUserId(userId);
        req.setReaded(extra);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.buildUrl("/rest/readed/add.json"), GsonProvider.getGson().toJson(req),
                header, new ResponseDispatcher(this, l), MessageResp.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * Marks the reply deleted locally first, and sends the delete only for a numeric reply id. A
     * reply known only by its local id is marked locally and the method returns false.
     */
    public final boolean deleteReply(Uri uri, String replyId, String groupNumber,
                                     String msgId, String userId,
                                     TransportResponse.ResponseListener l) {
        Uri replyUri = uri == null ? CacheContract.Reply.URI : uri;
        if (markReplyDeleted(getContext(), replyUri, groupNumber, replyId, msgId, userId)
                && Utility.isNumeric(replyId)) {
            deleteReplyRequest(replyId, groupNumber, msgId, userId, l);
            return true;
        }
        return false;
    }

    /**
     * Local removal only, with no server request, from the copy at uri. MessageCleaner is told only
     * when a row was removed.
     */
    public final boolean removeMessage(Uri uri, String msgId, String groupNumber, String userId) {
        if (DataHelper.ChatMessage.removeMessage(getContext(),
                uri, msgId, userId)) {
            MessageCleaner.getInstance(getContext().getApplicationContext())
                    .onMessageRemoved(msgId, groupNumber, userId);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds a stored message, with its attachments, position and time entries, into one
     * ForwardMessage for all target groups and posts it under type 1036. Returns false only when
     * the message is not in the source group's table. onResponse saves the answer like an update.
     */
    public final boolean forwardMessage(String msgId, String groupNumber, String userId,
                                        String[] groupNumbers, TransportResponse.ResponseListener l) {
        Uri uri = Uri.withAppendedPath(CacheContract.M.GNO_URI, groupNumber);
        Context context = getContext();
        DataHelper.ChatMessage chatMessage = DataHelper.ChatMessage.queryMessage(context, uri, msgId, userId);
        if (chatMessage == null) {
            return false;
        }
        List<DataHelper.Attachment> attachments = DataHelper.Attachment.queryByMsgId(context,
                CacheContract.Atta.URI, msgId, userId);
        DataHelper.Location location = DataHelper.Location.queryByMsgId(context, userId, msgId);
        List<DataHelper.TimeEvent> times = DataHelper.TimeEvent.queryByMessage(context, msgId, userId);
        ForwardMessage forward = new ForwardMessage();
        forward.setGroupNumbers(groupNumbers);
        forward.setRefId(UUID.randomUUID().toString());
        String sourceMsgId = chatMessage.getSourceMsgId();
        // The original id points at the first source: a message that was itself forwarded passes
        // on its sourceMsgId, otherwise its own id. A non-numeric id is logged and left unset.
        if (!StringUtils.isBlank(sourceMsgId) && !"0".equals(sourceMsgId)) {
            try {
                forward.setOriginalId(Long.valueOf(Long.parseLong(sourceMsgId)));
            } catch (NumberFormatException e) {
                Logger.debug("MessageManager", "forward parse sourceMsgId error, " + sourceMsgId);
            }
        } else {
            try {
                forward.setOriginalId(Long.valueOf(Long.parseLong(msgId)));
            } catch (NumberFormatException e) {
                Logger.debug("MessageManager", "forward parse msgId error, " + msgId);
            }
        }
        Utility.fillSenderInfo(forward);
        String content = chatMessage.getContent();
        if (content != null && content.length() > 0) {
            // Content is converted before the @-mentions are parsed, and the mentioned users go
            // into the notify list.
            content = TextConverter.convert(content);
            ArrayList<String> atUsers = AtUserParser.parse(content);
            if (atUsers != null && !atUsers.isEmpty()) {
                forward.setNotify(atUsers);
            }
        }
        forward.setContent(content);
        if (attachments != null && !attachments.isEmpty()) {
            ArrayList<MessageMedia> medias = new ArrayList<MessageMedia>();
            for (DataHelper.Attachment attachment : attachments) {
                MessageMedia media = new MessageMedia();
                media.setFileName(attachment.getName());
                media.setFileId(attachment.getRUri());
                media.setType(attachment.getType());
                media.setSize(attachment.getSize());
                media.setCreateTime(attachment.getCreateDateText());
                media.setModifyTime(attachment.getModifyDateText());
                long duration = attachment.getDr();
                // Duration is sent only when it is positive.
                if (duration > 0L) {
                    media.setDuration(Long.valueOf(duration));
                }
                medias.add(media);
            }
            attachments.clear();
            if (!medias.isEmpty()) {
                forward.setMedias(medias);
            }
        }
        if (location != null) {
            MessagePosition position = new MessagePosition();
            position.setName(location.getName());
            position.setLatitude(location.getLatitude());
            position.setLongitude(location.getLongitude());
            position.setStatus("1");
            forward.setPosition(position);
        }
        if (times != null && !times.isEmpty()) {
            List<MessageTime> timeList = new ArrayList<MessageTime>();
            for (DataHelper.TimeEvent timeEvent : times) {
                MessageTime time = new MessageTime();
                time.setTitle(timeEvent.getTitle());
                time.setDescription(timeEvent.getDescription());
                time.setSetTime(timeEvent.getTime());
                time.setStatus("1");
                timeList.add(time);
            }
            if (!timeList.isEmpty()) {
                forward.setTimes(timeList);
            }
            times.clear();
        }
        forward.setInternalAction(chatMessage.getAction());
        forward.setTitle(chatMessage.getTitle());
        forward.setType(chatMessage.getMessageType());
        forward.setNotifyListJson(chatMessage.getNotifyList());
        // Related id and name are sent together, only when a related id is present.
        if (!StringUtils.isBlank(chatMessage.getRelatedId())) {
            forward.setRelatedId(chatMessage.getRelatedId());
            forward.setRelatedName(chatMessage.getRelatedName());
        }
        ResponseHeader header = new ResponseHeader();
        header.setType(1036);
        MessageParams params = new MessageParams();
        params.setMessage(forward);
        params.setUserId(userId);
        header.setExtra(params);
        GsonRequest request = new GsonRequest(getContext(), 1,
                ServerUrls.buildUrl("/rest/message/forward.json"), forward.toJson(), header,
                new ResponseDispatcher(this, l), MessageResp.class);
        MGApp.getRequestQueue().add(request);
        return true;
    }

    /**
     * Shares a message under type 1032. The response writes the returned extension into the ex
     * column at uri.
     */
    public final RequestHandle requestShareMessage(MessageInfo message, String userId, int type, Uri uri,
                                                   TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1032);

        MessageParams param = new MessageParams();
        param.setMessage(message);
        param.setUserId(userId);
        param.setType(type);
        param.setUri(uri);

        header.setExtra(param);
        Utility.fillSenderInfo(message);
        GsonRequest request = new GsonRequest(
                getContext(),
                1,
                ServerUrls.buildUrl("/rest/message/share.json"),
                message.toJson(),
                header,
                new ResponseDispatcher(this, l),
                MessageResp.class);
        MGApp.getRequestQueue().add(request);

        return new RequestHandle(request);
    }

    /**
     * Requests replies after ts for a message under type 1046. A non-numeric messageId is logged,
     * and the relation is sent without a parent id. onResponse has no case for 1046.
     */
    public final RequestHandle getReplyList(String messageId, String userId,
                                            long ts, TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1046);

        ReplyListParams params = new ReplyListParams();
        params.setMsgId(messageId);
        params.setTimestamp(ts);
        params.setUserId(userId);

        header.setExtra(params);

        ParentRelation relation = new ParentRelation();
        try {
            relation.setParentId(Long.parseLong(messageId));
        } catch (NumberFormatException e) {
            Logger.debug("MessageManager", "getReplyList parseLong error, " + messageId);
        }

        relation.setTimestamp(ts);

        GsonRequest request = new GsonRequest(
                getContext(),
                1,
                ServerUrls.buildUrl("/rest/reply/list.json"),
                GsonProvider.getGson().toJson(relation),
                header,
                new ResponseDispatcher(this, l),
                ReplyListResponse.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Requests mid data for a message under type 1045; userId is set only when it is not blank.
     * onResponse has no case for 1045.
     */
    public final RequestHandle requestMessageMid(String messageId, String userId, String groupNumber,
                                                 TransportResponse.ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        header.setType(1045);

        TsResp.MidRequest midRequest = new TsResp.MidRequest();
        midRequest.setMsgId(messageId);
        if (!StringUtils.isBlank(userId)) {
            midRequest.setUserId(userId);
        }
        midRequest.setGroupNumber(groupNumber);
        header.setExtra(midRequest);

        GsonRequest request = new GsonRequest(
                getContext(),
                1,
                ServerUrls.buildUrl("/rest/message/mid.json"),
                GsonProvider.getGson().toJson(midRequest),
                header,
                new ResponseDispatcher(this, l),
                TsResp.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Sends a caller-chosen status and message type through the update endpoint. A non-numeric
     * msgId sends nothing.
     */
    public final void sendTypedMessage(String gno, String msgId, String userId,
                                       String status, String messageType,
                                       int type, TransportResponse.ResponseListener l, Uri uri) {
        MessageInfo message = new MessageInfo();
        try {
            message.setId(Long.valueOf(Long.parseLong(msgId)));
        } catch (NumberFormatException e) {
            return;
        }

        message.setGroupId(gno);
        message.setRefId(UUID.randomUUID().toString());
        message.setType(messageType);
        Utility.fillSenderInfo(message);
        message.setStatus(status);
        sendUpdateRequest(message, userId, type, l, uri);
    }

    /**
     * Header extra of getReplyList requests, holding the message, the user and the timestamp asked
     * for.
     */
    public final class ReplyListParams {
        private String msgId;
        private String userId;
        private long timestamp;

        public final long getTimestamp() {
            return timestamp;
        }

        public final void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public final void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }
    }

    /**
     * Header extra for read and enroll requests (1037, 1041). onResponse reads the group, uri,
     * type and user from it. markMessagesRead sets msgIds; addEnroll sets msgId.
     */
    public final class ReadRequest {
        private String groupNumber;
        private String msgId;
        private String[] msgIds;
        private String userId;
        private int type;
        private Uri uri;

        public final String getGroupNumber() {
            return groupNumber;
        }

        public final void setType(int type) {
            this.type = type;
        }

        public final void setUri(Uri uri) {
            this.uri = uri;
        }

        public final void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public final void setMsgIds(String[] msgIds) {
            this.msgIds = msgIds;
        }

        public final String getUserId() {
            return userId;
        }

        public final void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public final int getType() {
            return type;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }

        public final Uri getUri() {
            return uri;
        }
    }

    /**
     * Header extra for questionnaire submissions. In onResponse, a null uri means the group's
     * message uri.
     */
    public final class QuestionnaireParams {
        private String userId;
        private String groupNumber;
        private Uri uri;

        public final String getUserId() {
            return userId;
        }

        public final void setUri(Uri uri) {
            this.uri = uri;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }

        public final Uri getUri() {
            return uri;
        }

        public final void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public final String getGroupNumber() {
            return groupNumber;
        }
    }

    /**
     * Outcome of saveMessages. The byte constructor is used when there was nothing to save and
     * starts as a success. The no-arg constructor starts false until setSuccess.
     */
    public final class SaveResult {
        private boolean success;

        public SaveResult() {
        }

        public SaveResult(byte nothingToSave) {
            success = true;
        }

        public final void setSuccess(boolean success) {
            this.success = success;
        }

        public final boolean isSuccess() {
            return success;
        }
    }

    /**
     * Praise state after the toggle in praise(): true when the message is now praised.
     */
    public final class PraiseResult {
        private boolean praised;

        public PraiseResult(boolean praised) {
            this.praised = praised;
        }

        public final boolean isPraised() {
            return praised;
        }
    }

    /**
     * Header extra for praise requests. onResponse uses uri and the group's uri to write the
     * praise count, and msgId with the group to notify the single uri.
     */
    public final class PraiseParams {
        private String groupNumber;
        private String userId;
        private String msgId;
        private int type;
        private Uri uri;

        public final String getGroupNumber() {
            return groupNumber;
        }

        public final void setType(int type) {
            this.type = type;
        }

        public final void setUri(Uri uri) {
            this.uri = uri;
        }

        public final void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public final String getUserId() {
            return userId;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }

        public final String getMsgId() {
            return msgId;
        }

        public final void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public final Uri getUri() {
            return uri;
        }
    }

    /**
     * Header extra for picture requests; it adds the query timestamp to BaseParams.
     */
    public final class TimedParams extends BaseParams {
        private long timestamp;

        public TimedParams() {
            super();
        }

        public final long getTimestamp() {
            return timestamp;
        }

        public final void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * User and group fields for params that need only those two values.
     */
    public class BaseParams {
        private String userId;
        private String groupNumber;

        public final void setUserId(String userId) {
            this.userId = userId;
        }

        public final void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }
    }

    /**
     * Header extra for message queries (1024, 1034, 1039, 1043). flag chooses the handling in
     * onResponse, as described at requestMessageQuery.
     */
    public final class QueryParams {
        private MessageInfo message;
        private String userId;
        private int type;
        private int flag;
        private Uri uri;

        public final MessageInfo getMessage() {
            return message;
        }

        public final void setType(int type) {
            this.type = type;
        }

        public final void setUri(Uri uri) {
            this.uri = uri;
        }

        public final void setMessage(MessageInfo message) {
            this.message = message;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }

        public final String getUserId() {
            return userId;
        }

        public final void setFlag(int flag) {
            this.flag = flag;
        }

        public final int getType() {
            return type;
        }

        public final int getFlag() {
            return flag;
        }

        public final Uri getUri() {
            return uri;
        }
    }

    /**
     * Header extra for adding and deleting replies (1029, 1033). onResponse reads the reply's
     * parent id and group to notify, and its refId to remove the local copy.
     */
    public static final class ReplyParams {
        private ReplyInfo reply;
        private String userId;
        private Uri uri;

        public final ReplyInfo getReply() {
            return reply;
        }

        public final void setUri(Uri uri) {
            this.uri = uri;
        }

        public final void setReply(ReplyInfo reply) {
            this.reply = reply;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }

        public final String getUserId() {
            return userId;
        }

        public final Uri getUri() {
            return uri;
        }

        private String msgId;

        public final String getMsgId() {
            return msgId;
        }

        public final void setMsgId(String msgId) {
            this.msgId = msgId;
        }
    }

    /**
     * 消息参数
     */
    public final class MessageParams {
        /**
         * The request message. onResponse reads its group, and for adds its refId; type and uri
         * choose the tables for update responses.
         */
        private MessageInfo message;
        private String userId;
        private int type;
        private Uri uri;

        public final MessageInfo getMessage() {
            return message;
        }

        public final void setType(int type) {
            this.type = type;
        }

        public final void setUri(Uri uri) {
            this.uri = uri;
        }

        public final void setMessage(MessageInfo message) {
            this.message = message;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }

        public final String getUserId() {
            return userId;
        }

        public final int getType() {
            return type;
        }

        public final Uri getUri() {
            return uri;
        }
    }
}
