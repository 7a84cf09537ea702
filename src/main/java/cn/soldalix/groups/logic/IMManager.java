/*
 * Keeps a local content-provider store of chat messages, their attachments, conversation summaries
 * and related rows in step with the chat server. Server message lists enter through saveMessages,
 * which first looks up which message ids, refIds and conversation ids are already stored, then
 * builds one ordered batch of deletes, updates and inserts, using fillLocalMessage to map each
 * server object and saveAttachments to queue its media rows. Outgoing messages are first stored by
 * saveLocalMessage and then posted by sendChatMessage or sendChatAction; onResponse reads the
 * header type and the ChatSendParams extra to save the reply, call markHidden on the local copy,
 * or delete it. Static helpers pick message table Uris from extension types, page through
 * messages, find the first unread message, mark conversations read and delete single messages or
 * whole sessions together with downloaded files.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessageMedia;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.net.GsonRequest;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.ResponseDispatcher;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse.ResponseListener;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.ReversedCursor;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.jalrovo.gz.yuyan.logic.content.MGProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息服务
 */
public class IMManager extends ContextHolder implements ResponseListener {

    private static final String TAG = "IMManager";

    /**
     * Volatile so that the double-checked lazy creation in getInstance publishes a fully
     * constructed manager to threads that read it outside the lock.
     */
    private static volatile IMManager instance;

    public static boolean isEnabled() {
        return false;
    }

    /**
     * Only the application context is kept, because the singleton lives for the whole process and
     * would otherwise keep the first caller's context reachable.
     */
    private IMManager(Context context) {
        super(context.getApplicationContext());
    }

    /**
     * The null check is done once without the lock and again inside it, so two racing callers
     * cannot build two managers; only the first caller's context is used, and context arguments
     * from later calls are ignored.
     */
    public static IMManager getInstance(Context context) {
        if (instance == null) {
            synchronized (IMManager.class) {
                if (instance == null) {
                    instance = new IMManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 根据id的最后两位生成消息表名
     *
     * @param id id
     * @return 表名, id为空时返回null
     */
    public static String getTableName(String id) {
        // Uses the last two characters of the trimmed id as a suffix: "12345" gives "IMMsg45", a
        // one-character id "7" gives "IMMsg7", and null or an all-blank id gives null.
        if (id != null) {
            String trimmed = id.trim();
            if (trimmed.length() > 0) {
                return trimmed.length() < 2 ? String.format("%1$s%2$s", "IMMsg", trimmed)
                        : String.format("%1$s%2$s", "IMMsg", trimmed.substring(trimmed.length() - 2));
            }
        }
        return null;
    }

    /**
     * Adds a "limit/<n>" path segment after the given Uri, e.g. a limit of 20 yields
     * ".../limit/20"; queryMessages uses it for its newest-rows mode, and applying the limit is
     * left to the provider serving the Uri.
     */
    public static Uri appendLimit(Uri uri, int limit) {
        return Uri.withAppendedPath(uri, String.format("limit/%d", Integer.valueOf(limit)));
    }

    /**
     * 解析消息的类型 {@link Uri}
     *
     * @param extensionType 扩展类型
     * @param cId           聊天对象id
     * @return 消息uri
     */
    public static Uri resolveUri(String extensionType, String cId) {
        // Extension type "1008" maps to GNO_URI with cId appended as a path segment, "1038" to
        // MB_URI, and any other value, null included, to the default URI; calling equals on the
        // literal keeps a null extensionType from throwing.
        if ("1008".equals(extensionType)) {
            return Uri.withAppendedPath(CacheContract.Im.GNO_URI, cId);

        } else if ("1038".equals(extensionType)) {
            return CacheContract.Im.MB_URI;

        } else {
            return CacheContract.Im.URI;
        }
    }

    /**
     * 查询未读的语音消息
     *
     * @param context 上下文
     * @param uri     消息 {@link Uri}
     * @param cId     聊天对象id
     * @param rTime   时间戳
     * @param userId  用户id
     * @return {@link DataHelper.Attachment} 对象
     */
    public static DataHelper.Attachment queryUnreadAudio(Context context, Uri uri, String cId, long rTime, String userId) {
        // Finds the earliest audio message after rTime in chat cId that was not sent by userId and
        // has an attachment row; it returns that attachment only when the row's IMMsg.ls is -10,
        // otherwise null. Because only the first matching row is read, a later audio with ls -10
        // is not returned when the earliest one has another ls. The projection mixes IMMsg and
        // Attachment columns, so uri must address a query that joins both tables.
        DataHelper.Attachment attachment = null;
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();

            String[] projection = new String[]{
                    "IMMsg.msgId",
                    "IMMsg.ls",
                    "IMMsg.rTime",
                    "Attachment.lUri",
                    "Attachment.rUri",
                    "Attachment.aId",
                    "Attachment.ls",
            };
            // The LIMIT clause is carried in the sort order text because ContentResolver.query
            // takes no separate limit; ascending rTime picks the earliest row and _id breaks ties
            // between messages stored with the same rTime.
            String sortOrder = "IMMsg.rTime ASC,IMMsg._id ASC LIMIT 1";
            cursor = resolver.query(uri,
                    projection,
                    "IMMsg.cId=? AND IMMsg.rTime>? AND IMMsg.type=? AND IMMsg.fuId!=? AND Attachment.msgId IS NOT NULL AND IMMsg.userId=?",
                    new String[]{cId, String.valueOf(rTime), "audio", userId, userId},
                    sortOrder);
            // The column reads right after hasRows assume it leaves the cursor on the first row;
            // indices follow the projection above, so 1 is IMMsg.ls and 6 is Attachment.ls, and
            // reordering the projection would change which values land in the attachment.
            if (DataHelper.hasRows(cursor) && cursor.getInt(1) == -10) {
                // 有未读的
                attachment = new DataHelper.Attachment();
                attachment.setMsgId(cursor.getString(0));
                attachment.setRTime(cursor.getLong(2));
                attachment.setLUri(cursor.getString(3));
                attachment.setRUri(cursor.getString(4));
                attachment.setAId(cursor.getString(5));
                attachment.setLs(cursor.getInt(6));
            }
        } finally {
            // Runs on every exit, including a thrown query; cursor is still null here if the
            // resolver call threw, so closeQuietly receives null in that case.
            DataHelper.closeQuietly(cursor);
        }
        return attachment;
    }

    /**
     * Groups the message-list query with its projection and result holder; queryMessages is static
     * synchronized, so concurrent calls on the class run one at a time.
     */
    public static final class MessageQuery {

        /**
         * The order here fixes the column index each cursor reader uses, e.g. index 7 is
         * IMMsg.rTime, 14 is IMMsg.sId and 17 is Attachment.ls; inserting or reordering entries
         * shifts every later index for those readers.
         */
        public static final String[] MESSAGE_PROJECTION = new String[]{
                "IMMsg.msgId",
                "IMMsg.mType",
                "IMMsg.fuId",
                "IMMsg.fun",
                "IMMsg.fua",
                "IMMsg.type",
                "IMMsg.content",
                "IMMsg.rTime",
                "IMMsg.ls",
                "Attachment._id",
                "Attachment.lUri",
                "Attachment.rUri",
                "Attachment.size",
                "Attachment.rm",
                "IMMsg.sId",
                "Attachment.aId",
                "Attachment.name",
                "Attachment.ls"
        };

        /**
         * 查询消息
         *
         * @param context   上下文
         * @param uri       消息 {@link Uri}
         * @param sId       站内信的rId
         * @param cId       聊天对象id
         * @param extType   扩展类型
         * @param count     查询条数
         * @param startTime 开始查询的时间
         * @param userId    用户id
         * @param gId       分群id
         * @return 查询结果
         */
        public static synchronized QueryResult queryMessages(Context context, Uri uri, String sId, String cId,
                                                             String extType, int count, long startTime, String userId, String gId) {
            // When no Uri is given one is chosen from extType the same way resolveUri does it, but
            // with the A_ variants: GNO_A_URI plus cId, MB_A_URI, or A_URI.
            if (uri == null) {
                if ("1008".equals(extType)) {
                    uri = Uri.withAppendedPath(CacheContract.Im.GNO_A_URI, cId);

                } else if ("1038".equals(extType)) {
                    uri = CacheContract.Im.MB_A_URI;

                } else {
                    uri = CacheContract.Im.A_URI;
                }
            }
            // Keeps the Uri from before any limit segment is added below; this is what QueryResult
            // reports, so callers get the base Uri back even in newest-rows mode.
            Uri localUri = uri;
            StringBuilder sb = new StringBuilder();
            List<String> selectionArgs = new ArrayList<String>();

            final String[] projection = MESSAGE_PROJECTION;


            // 生产结果排序
            String sortOrder = null;
            // The selection is built in step with selectionArgs so each ? matches its argument by
            // position. With sId "5" and a blank gId it reads "(IMMsg.cId=? OR IMMsg.sId=?) AND
            // IMMsg.userId=?" with args [cId, "5", userId]; the parentheses keep the OR from
            // bypassing the userId filter.
            sb.append("(IMMsg.cId=?");
            selectionArgs.add(cId);

            if (!StringUtils.isBlank(sId)) {
                sb.append(" OR IMMsg.sId=?");
                selectionArgs.add(sId);
            }
            sb.append(")");

            sb.append(" AND IMMsg.userId=?");
            selectionArgs.add(userId);

            if (!StringUtils.isBlank(gId)) {
                sb.append(" AND IMMsg.gno=?");
                selectionArgs.add(gId);
            }

            boolean needReverse = false;
            // Three modes: a positive startTime returns every row at or after that time in
            // ascending order and ignores count; otherwise a positive count asks for the newest
            // count rows in descending order and marks them for reversal; with both at zero or
            // below every matching row is returned ascending. Example: startTime 0 and count 20
            // gives limit/20, DESC order and needReverse true.
            if (startTime > 0) {
                sb.append(" AND IMMsg.rTime>=?");
                selectionArgs.add(String.valueOf(startTime));

                // 默认升序(时间顺序)
            } else if (count > 0) {
                // 只需要最近行(倒序取,时间逆序)
                uri = appendLimit(uri, count);
                sortOrder = "IMMsg.rTime DESC,IMMsg._id DESC";
                needReverse = true;
            }

            // Any mode that did not set an order falls back to ascending rTime with _id as the
            // tie-breaker, the same tie-breaking the descending order uses.
            if (sortOrder == null) {
                sortOrder = "IMMsg.rTime ASC,IMMsg._id ASC";
            }
            // The cursor is handed to the caller inside QueryResult and is not closed here; the
            // caller owns it and must close it.
            Cursor cursor = context.getContentResolver().query(uri,
                    projection,
                    sb.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]),
                    sortOrder);

            QueryResult result = new QueryResult();
            result.setUri(localUri);
            // A null cursor from the resolver leaves the result's cursor null while its Uri is
            // still set, so callers must check getCursor before use.
            if (cursor != null) {
                // In newest-rows mode the descending cursor is wrapped in ReversedCursor before it
                // is returned; the ascending modes return the resolver's cursor as is.
                if (needReverse) {
                    result.setCursor(new ReversedCursor(cursor));
                } else {
                    result.setCursor(cursor);
                }
            }

            return result;
        }

        /**
         * 消息查询结果
         */
        public static final class QueryResult {

            /**
             * Base message Uri the query used, without the limit segment appendLimit may have
             * added.
             */
            private Uri uri;

            /**
             * Cursor from the query, possibly a ReversedCursor wrapper, or null when the resolver
             * returned none; whoever reads it is responsible for closing it.
             */
            private Cursor cursor;

            public final Uri getUri() {
                return uri;
            }

            /**
             * 设置查询方案
             *
             * @param uri 消息URI
             */
            public final void setUri(Uri uri) {
                this.uri = uri;
            }

            public final Cursor getCursor() {
                return cursor;
            }

            /**
             * 设置查询游标
             *
             * @param cursor 查询游标
             */
            public final void setCursor(Cursor cursor) {
                this.cursor = cursor;
            }
        }
    }

    /**
     * 删除会话
     *
     * @param context 上下文
     * @param cId     聊天对象id
     * @param userId  用户id
     */
    public static void deleteSession(Context context, String cId, String userId) {
        // 1. 查找所出现过的uri
        ArrayList<String> uriList = DataHelper.Attachment.queryLocalUris(context, cId, userId);

        // 2. 删除对应的表的内容
        boolean success = true;
        // The four deletes run as one applyBatch call in list order. The attachment delete must
        // come first because its selection finds message ids through a subquery on IMMsg; placed
        // after the IMMsg delete it would match nothing and leave the attachment rows behind. Then
        // the chat's messages, the Ur rows whose et is "1009" and e2 is cId, and the Is rows whose
        // wuId is cId and type is "1009" are removed.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        operations.add(ContentProviderOperation.newDelete(CacheContract.Atta.IATTA_URI)
                .withSelection("msgId IN (SELECT msgId FROM IMMsg WHERE cId=? AND userId=? AND type IS NOT NULL) AND userId=?",
                        new String[]{cId, userId, userId}).build());

        operations.add(ContentProviderOperation.newDelete(CacheContract.Im.URI)
                .withSelection("cId=? AND userId=?",
                        new String[]{cId, userId}).build());

        operations.add(ContentProviderOperation.newDelete(CacheContract.Ur.URI)
                .withSelection("et=? AND e2=? AND userId=?",
                        new String[]{"1009", cId, userId}).build());

        operations.add(ContentProviderOperation.newDelete(CacheContract.Is.URI)
                .withSelection("wuId=? AND type=? AND userId=?",
                        new String[]{cId, "1009", userId}).build());
        try {
            ContentProviderResult[] results = context.getContentResolver().applyBatch(
                    "cn.jalrovo.gz.yuyan", operations);
            // A short or unsuccessful batch result is only logged; success turns false only when
            // applyBatch throws, and that flag alone decides whether files are removed below.
            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                Logger.w(TAG, "deleteIMSession failed.");
            }
        } catch (Exception e) {
            success = false;
            Logger.e(TAG, "deleteIMSession error", e);
        } finally {
            operations.clear();
        }

        // File removal runs only when the batch did not throw, the path list is non-empty and
        // external storage is available; the list was read before the deletes, since afterwards
        // the attachment rows holding those paths are gone.
        if (!(uriList == null || uriList.isEmpty())) {
            if (success && NetworkUtils.isExternalStorageAvailable()) {
                try {
                    File file;
                    String imageRoot = MGApp.getImageDir().getPath();
                    String audioRoot = MGApp.getAudioDir().getPath();
                    String fileRoot = MGApp.getFileDir().getPath();

                    // 3. 删除存储卡中的图片文件和音频文件(网络下载的)
                    for (String uri : uriList) {
                        // Only paths under the app's image, audio or file directories are deleted;
                        // any other local path in the list stays on disk. An exception from any
                        // step ends the loop and is only logged by the catch below.
                        if (uri.startsWith(imageRoot) || uri.startsWith(audioRoot) || uri.startsWith(fileRoot)) {
                            file = new File(uri);
                            NetworkUtils.deleteFile(file);
                        }
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "deleteIMSession delete attachments error", e);
                }
            }
            // 清空缓存集合
            uriList.clear();
        }
    }

    /**
     * 将消息中的（图片，语音，文件）附件保存到客户端
     *
     * @param context          上下文
     * @param operations       数据库操作集合
     * @param medias           消息的附件
     * @param info             消息对象
     * @param msgRecord        消息记录对象
     * @param deletedAttaIds   需要删除的附件id
     * @param userId           用户id
     * @param overrideExisting 是否覆盖已经存在的附件(true: 覆盖)
     * @param values           可缓存的临时对象
     */
    private static void saveAttachments(Context context, ArrayList<ContentProviderOperation> operations, List<MessageMedia> medias,
                                        MessageInfo info, DataHelper.MessageRecord msgRecord, ArrayList<String> deletedAttaIds,
                                        String userId, boolean overrideExisting, ContentValues values) {
        // Queues the attachment rows for one message into the caller's batch. With
        // overrideExisting the old rows for the message's refId are deleted first and their local
        // paths remembered; then each media is queued as a delete (status "d"), an update of an
        // already stored aId, or an insert. deletedAttaIds is shared across a whole saveMessages
        // call and links deletes and re-adds of the same aId between messages in one batch.
        Uri attaUri = CacheContract.Atta.IATTA_URI;
        // 如果需要覆盖，先删除
        if (overrideExisting) {
            // Queued before any insert of this call, so inside the batch the old rows for msgId =
            // refId are removed before the new ones are written; saveLocalMessage stores a
            // message's attachments under its refId as msgId.
            operations.add(ContentProviderOperation.newDelete(attaUri)
                    .withSelection("msgId=? AND userId=?",
                            new String[]{info.getRefId(), userId}).build());
        }
        // Returning here after queuing the delete means an override with no media leaves the
        // message with no attachment rows.
        if (medias == null || medias.isEmpty()) {
            // 没有附件
            return;
        }

        Map<String, String> atts = null;
        if (overrideExisting) {
            Cursor cursor = null;
            try {
                // This query runs now, before the batch is applied, so the rows queued for
                // deletion above are still present. Only rows with no aId and both paths set are
                // read; their rUri to lUri pairs let new server rows keep the local file path,
                // e.g. rUri "f1" with lUri "x/a.jpg" gives atts {"f1" -> "x/a.jpg"}.
                cursor = context.getContentResolver().query(attaUri,
                        new String[]{
                                "lUri",
                                "rUri",
                        },
                        "msgId=? AND userId=? AND aId IS NULL AND lUri IS NOT NULL AND rUri IS NOT NULL", new String[]{
                                info.getRefId(),
                                userId
                        }, null);
                if (cursor != null && cursor.getCount() > 0) {
                    atts = new HashMap<String, String>();
                    while (cursor.moveToNext()) {
                        // rUri - lUri
                        atts.put(cursor.getString(1), cursor.getString(0));
                    }
                }
            } finally {
                DataHelper.closeQuietly(cursor);
            }
        }

        // 查询现存的
        List<String> validAIds = new ArrayList<String>();
        // Collects the distinct ids of media not being deleted, so the store is asked once which
        // of them already exist; media [id 7, id 7, id 9 with status "d", id null] give ["7"].
        for (MessageMedia m : medias) {
            if (m == null) {
                continue;
            }
            Long aId = m.getId();
            if (aId != null && !"d".equals(m.getStatus())) {
                final String aIdString = String.valueOf(aId);
                if (!validAIds.contains(aIdString)) {
                    validAIds.add(aIdString);
                }
            }
        }

        // 查询已经存在的附件Id
        List<String> existedAttaId = null;

        if (!validAIds.isEmpty()) {
            // existedAttaId stays null when no media has a usable id, and the loop below then
            // treats every media as new.
            existedAttaId = DataHelper.Attachment.queryAidIds(context, attaUri,
                    validAIds.toArray(new String[validAIds.size()]), userId);
            validAIds.clear();
        }

        // 服务器的附件
        DataHelper.Attachment r = new DataHelper.Attachment();
        // One Attachment object serves every media in the loop; the message, id, type, file, name,
        // size, status, remark, extension, time and local path fields are set again for each media
        // before fillValues.
        r.setUserId(userId);

        for (MessageMedia media : medias) {
            if (media == null) {
                continue;
            }
            Long aId = media.getId();
            if (aId == null) {
                // 不可能的附件Id;
                 continue;
            }

            final String aIdString = String.valueOf(aId);
            // A media marked "d" only queues a delete by aId and is remembered in deletedAttaIds,
            // so a later message of the same batch that lists this aId again inserts it instead of
            // updating a row that is about to be removed.
            if ("d".equals(media.getStatus())) {
                // 删除附件
                operations.add(ContentProviderOperation.newDelete(attaUri)
                        .withSelection("aId=? AND userId=?",
                                new String[]{aIdString, userId}).build());

                if (!deletedAttaIds.contains(aIdString)) {
                    deletedAttaIds.add(aIdString);
                }
                continue;
            }

            // The owning message id comes from msgRecord when the caller has one, else from the
            // media itself; a media with neither cannot be linked to a message and is skipped with
            // a warning.
            if (msgRecord != null) {
                r.setMsgId(msgRecord.getMsgId());
            } else {
                Long msgId = media.getMsgId();
                if (msgId == null) {
                    Logger.w(TAG, "saveAttachments[id: "+ aIdString + "] but empty msgId");

                    // 没有消息Id, 跳过
                    continue;
                }
                r.setMsgId(String.valueOf(msgId));
            }

            // 只有没有被删除的附件才允许更新
            boolean hasExisted = existedAttaId != null && existedAttaId.contains(aIdString) && !deletedAttaIds.contains(aIdString);

            // hasExisted above is true only when the aId is already stored and was not deleted
            // earlier in this batch: stored aId "7" not in deletedAttaIds becomes an update, while
            // aId "7" deleted by an earlier message becomes an insert.
            r.setAId(String.valueOf(media.getId()));
            r.setType(media.getType());
            r.setRUri(media.getFileId());
            r.setName(media.getFileName());
            r.setSize(media.getSize());

            r.setStatus(media.getStatus());
            r.setRm(media.getRemark());
            r.setEx(media.getExtension());

            // Creation and modification times are parsed as GMT text into epoch milliseconds; a
            // missing or unparsable value is stored as -888L instead.
            String date = media.getCreateTime();
            if (date != null) {
                Date v = TimeFormatUtil.parseGmtTime(date);
                if (v != null) {
                    r.setCTime(v.getTime());
                } else {
                    r.setCTime(-888L);
                }
            } else {
                r.setCTime(-888L);
            }

            date = media.getModifyTime();
            if (date != null) {
                Date v = TimeFormatUtil.parseGmtTime(date);
                if (v != null) {
                    r.setMTime(v.getTime());
                } else {
                    r.setMTime(-888L);
                }
            } else {
                r.setMTime(-888L);
            }

            // Restores the local path remembered before the override delete when this media's
            // server file id matches a stored rUri; otherwise the local path is set to null.
            if (atts != null && atts.containsKey(media.getFileId())) {
                // 设置与服务器文件对应的本地文件
                r.setLUri(atts.get(media.getFileId()));
            } else {
                r.setLUri(null);
            }

            // The ContentValues passed in by the caller is reused for every row; clearing it
            // before each fill keeps keys written for the previous row out of this one.
            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }

            // 存在对象，更新
            if (hasExisted) {
                // 更新时不写入附件id
                r.setAId(null);
                // For an update the aId is blanked before filling values, since the row is picked
                // by aId in the selection rather than written.
                r.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(attaUri)
                        .withValues(values).withSelection("aId=? AND userId=?",
                                new String[]{aIdString, userId}).build());
            } else {
                // A new row defaults to status "1" and ls -1, and its aId joins existedAttaId so a
                // second media with the same id in this list is queued as an update instead of a
                // second insert.
                if (r.getStatus() == null) {
                    r.setStatus("1");
                }
                // 本地文件状态未确定
                r.setLs(-1);
                r.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(attaUri)
                        .withValues(values).build());

                if (existedAttaId == null) {
                    existedAttaId = new ArrayList<String>();
                }
                if (!existedAttaId.contains(aIdString)) {
                    existedAttaId.add(aIdString);
                }
            }
            // Once saved, the aId is taken out of deletedAttaIds so later messages in the same
            // batch treat it as stored again.
            deletedAttaIds.remove(aIdString);
        }

        // The temporary map and list are emptied here; no caller holds a reference to either.
        if (atts != null) {
            atts.clear();
        }

        if (existedAttaId != null) {
            existedAttaId.clear();
        }
    }

    /**
     * 从服务器获取的消息对象转换成客户端消息对象
     *
     * @param info   服务器消息对象
     * @param record 客户端消息对象
     * @param userId 用户id
     */
    private static void fillLocalMessage(MessageInfo info, DataHelper.MessageRecord record, String userId) {
        // Copies one server message into record. Every field it touches is assigned on each call,
        // null included, so a reused record (saveMessages keeps one) holds no value from the
        // previous message in these fields. The msgId becomes the server id, lTime equals rTime,
        // type is the first non-deleted media type, and cId is derived below; callers may
        // overwrite fields afterwards, as saveLocalMessage does.
        record.setMsgId(String.valueOf(info.getId()));

        Long uId = info.getFromUserId();
        if (uId != null) {
            record.setFuId(String.valueOf(uId));
        } else {
            record.setFuId(null);
        }
        record.setFun(info.getFromUserName());
        record.setFua(info.getFromUserAvatar());

        uId = info.getParentId();
        if (uId != null) {
            record.setSId(String.valueOf(uId));
        } else {
            record.setSId(null);
        }

        // The sender is compared by calling equals on userId, so userId must not be null. A
        // message from userId gets ls -15 and ss 2; any other, including one with no sender id,
        // gets ls -10 and ss 1.
        record.setMType(info.getType());
        // 如果FuId = userId, 即我发送
        if (userId.equals(record.getFuId())) {
            // 我发送的不需要设置为未读
            record.setLs(-15);
            record.setSs(2);

        } else {
            // 收到的消息是服务器已经到达的状态(-10)
            record.setLs(-10);
            record.setSs(1);
        }

        record.setRefId(info.getRefId());
        record.setFcId(info.getFromClientId());

        // rTime is the server creation time parsed as GMT, or -888L when absent or unparsable;
        // lTime is then copied from it, so both carry the same value for server messages.
        String date = info.getCreateTime();
        if (date != null) {
            Date v = TimeFormatUtil.parseGmtTime(date);
            if (v != null) {
                record.setRTime(v.getTime());
            } else {
                record.setRTime(-888L);
            }
        } else {
            record.setRTime(-888L);
        }

        // 接收到的消息，lTime = rTime
        record.setLTime(record.getRTime());
        record.setContent(info.getContent());

        record.setGno(info.getGroupId());
        // Type is first cleared and then taken from the first media not marked "d"; for medias
        // [one with status "d", then one of type "audio"] the type becomes "audio", and with no
        // usable media it stays null.
        record.setType(null);

        List<MessageMedia> mediaList = info.getMedias();
        if (mediaList != null && !mediaList.isEmpty()) {
            // 查找媒体类型
            for (MessageMedia m : mediaList) {
                if ("d".equals(m.getStatus())) {
                    // 删除
                    continue;
                }
                record.setType(m.getType());
                // 查找第一个不删除的媒体文件
                break;
            }
        }

        // 消息类型
        String exType = info.getExtensionType();
        record.setSType(exType);

        // cId is cleared first so a reused record never keeps the previous chat. For "1008" it is
        // the group id; for "1009" and "1038" it is the sender when the sender is someone else,
        // otherwise info's userId if that is not the current user. Example: current user "5",
        // sender "5", info userId 8 gives cId "8"; sender and info userId both "5" leaves cId
        // null. Other extension types keep it null.
        record.setCId(null);

        if ("1008".equals(exType)) {
            // 分群，cId = 群号
            record.setCId(info.getGroupId());

        } else if ("1009".equals(exType) || "1038".equals(exType)) {

            // 若发送者不是自己, 发送者即聊天对象
            String cId = record.getFuId();
            if (cId == null || cId.equals(userId)) {
                Long a = info.getUserId();
                if (a != null && !String.valueOf(a).equals(userId)) {
                    record.setCId(String.valueOf(a));
                }
            } else {
                record.setCId(cId);
            }
        }
    }

    /**
     * 保存一条本地发送的消息
     *
     * @param info   消息对象
     * @param gNo    聊天对象id
     * @param cType  会话类型
     * @param userId 用户id
     * @return 消息记录 {@link DataHelper.MessageRecord}
     */
    public final DataHelper.MessageRecord saveLocalMessage(MessageInfo info, String gNo, String cType, String userId) {
        // Stores an outgoing message before it is sent: the message row, one row per media and the
        // conversation summary are written in one batch, and the stored record is returned with
        // its row id, or null when the batch fails or throws. The same info is then sent, and its
        // refId links the stored row to the server's reply.
        Uri uri;
        String exType;

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        DataHelper.MessageRecord record = new DataHelper.MessageRecord();

        // A missing refId is generated here and set on info itself, so the later send carries the
        // same value; it is stored as the msgId, and onResponse and saveMessages use it to reach
        // this row.
        if (info.getRefId() == null) {
            info.setRefId(MessageManager.generateId());
        }

        final Context context = getContext();
        // fillLocalMessage runs first and several of its results are overridden below: msgId
        // becomes the refId, cId becomes gNo, ls becomes -12, and lTime and rTime become the local
        // timestamp.
        fillLocalMessage(info, record, userId);

        // 处理群消息
        if ("2".equals(cType)) {
            // cType "2" writes to the group table under gNo with extension "1008", "4" to MB_URI
            // with "1038", and any other value to the default table with "1009"; the chosen
            // extension is stored as the record's sType and as the conversation type.
            uri = Uri.withAppendedPath(CacheContract.Im.GNO_URI, gNo);
            exType = "1008";

        } else if ("4".equals(cType)) {
            uri = CacheContract.Im.MB_URI;
            record.setGno(info.getGroupId());
            exType = "1038";

        } else {
            uri = CacheContract.Im.URI;
            record.setGno(info.getGroupId());
            exType = "1009";
        }

        // 填充必要数据
        record.setMsgId(info.getRefId());
        // Every local message is filed under gNo as its chat id, whatever fillLocalMessage derived
        // from the sender.
        record.setCId(gNo);
        // 当前登录用户
        record.setUserId(userId);

        // 消息以发送中状态保存
        record.setLs(-12);
        // ls -12 and status "1" replace the values fillLocalMessage set; updateMessageStatus later
        // moves rows from -14 back to this ls.
        record.setStatus("1");

        Long parentId = info.getParentId();

        // 本地的时间戳
        long now = System.currentTimeMillis();
        // LTime 取可能的最大值
        long max = DataHelper.MessageRecord.queryRTime(context, uri, gNo, userId);
        // The local time is pushed past the newest stored rTime so the new message sorts after
        // every stored one even if the device clock is behind: now 1000 with stored max 1500 gives
        // 1501.
        if (now < max) {
            now = max + 1;
        }

        if (parentId != null) {
            record.setSId(String.valueOf(parentId));
        }

        // lTime and rTime both take the adjusted local time.
        record.setLTime(now);
        record.setRTime(record.getLTime());

        List<String> notify = info.getNotify();
        if (!(notify == null || notify.isEmpty())) {
            // The notify list is stored as JSON text, and only when non-empty.
            record.setNuIds(GsonProvider.getGson().toJson(notify));
        }

        record.setSType(exType);
        ContentValues values = new ContentValues();
        record.fillValues(values);
        // The message insert is the first operation in the batch; the row id read from results[0]
        // below depends on this position.
        operations.add(ContentProviderOperation.newInsert(uri)
                .withValues(values).build());

        // 处理附件, 富媒体
        List<MessageMedia> medias = info.getMedias();
        if (medias != null && !medias.isEmpty()) {
            // 附件对象
            DataHelper.Attachment attachment = new DataHelper.Attachment();
            attachment.setUserId(userId);
            // Each media becomes a row tied to the refId-based msgId, with its fileId stored as
            // the local path, ls -1 and status "1"; no aId or rUri is set here, and the one
            // Attachment object is reused for every media.
            for (MessageMedia m : medias) {
                // 生成附件对象
                attachment.setMsgId(record.getMsgId());
                attachment.setType(m.getType());
                attachment.setLUri(m.getFileId());
                attachment.setName(m.getFileName());
                attachment.setLs(-1);
                // 媒体文件大小
                attachment.setSize(m.getSize());
                // 正常状态
                attachment.setStatus("1");

                values.clear();
                attachment.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(CacheContract.Atta.IATTA_URI)
                        .withValues(values).build());
            }
        }

        // 更新会话概要
        DataHelper.Conversation conversation = new DataHelper.Conversation();
        // The summary row is keyed by gNo and userId, its time is the message lTime and its type
        // the chosen extension; the group id is copied only for "1009" and "1038", and rsId only
        // when the message has a parent.
        conversation.setUserId(userId);
        conversation.setWuId(gNo);
        conversation.setWuName(info.getUserName());
        conversation.setWuAvatar(info.getUserAvatar());
        conversation.setTitle(info.getUserName());
        conversation.setMTime(record.getLTime());
        conversation.setType(exType);
        if ("1009".equals(exType)
                || "1038".equals(exType)) {
            conversation.setGNo(info.getGroupId());
        }
        if (parentId != null) {
            conversation.setRsId(String.valueOf(parentId));
        }

        values.clear();
        // Sent as an update to UPDATE_OR_INSERT_URI selecting on wuId and userId; what happens
        // when no row matches is decided by the provider behind that Uri.
        conversation.fillValues(values);
        // 原子更新或插入
        operations.add(ContentProviderOperation.newUpdate(CacheContract.Is.UPDATE_OR_INSERT_URI)
                .withValues(values).withSelection("wuId=? AND userId=?",
                        new String[]{gNo, userId}).build());

        try {
            // Any short or unsuccessful result, or an exception, returns null, so callers cannot
            // tell which operation failed.
            ContentProviderResult[] results = getContext().getContentResolver().applyBatch("cn.jalrovo.gz.yuyan", operations);
            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                Logger.w(TAG, "saveLocalMessage failed.");
                return null;
            }
            // The row id comes from the Uri returned for the first operation, the message insert;
            // ContentUris.parseId throws if that Uri has no numeric last segment, which the catch
            // turns into a null return.
            Uri msgUri = results[0].uri;
            long id = ContentUris.parseId(msgUri);
            record.setId(id);
        } catch (Exception e) {
            Logger.e(TAG, "saveLocalMessage error", e);
            return null;
        } finally {
            operations.clear();
        }
        return record;
    }


    /**
     * 发送聊天消息的参数类
     */
    public final class ChatSendParams {

        /**
         * 发送的消息对象 {@link MessageInfo}
         */
        private MessageInfo message;

        /**
         * 用户id
         */
        private String userId;

        /**
         * 时间戳
         */
        private long timestamp;

        /**
         * 获取消息对象 {@link MessageInfo}
         *
         * @return 消息对象
         */
        public final MessageInfo getMessage() {
            return message;
        }

        /**
         * 设置时间戳
         *
         * @param timestamp 时间戳
         */
        public final void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        /**
         * 设置消息
         *
         * @param message 消息对象 {@link MessageInfo}
         */
        public final void setMessage(MessageInfo message) {
            this.message = message;
        }

        /**
         * 设置用户id
         *
         * @param userId 用户id
         */
        public final void setUserId(String userId) {
            this.userId = userId;
        }

        /**
         * 获取用户id
         *
         * @return 用户id
         */
        public final String getUserId() {
            return userId;
        }

        /**
         * 获取时间戳
         *
         * @return 时间戳
         */
        public final long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * 消息发送
     *
     * @param info        消息对象
     * @param startTime   开始查询的时间戳
     * @param userId      用户id
     * @param l           网络请求响应监听器
     */
    public final void sendChatMessage(MessageInfo info, long startTime, String userId, ResponseListener l) {
        // Header type 2304 is the value onResponse switches on to store the reply and update
        // the local copy. params travels in the header so the reply handler knows the message and
        // user.
        ResponseHeader header = new ResponseHeader();
        header.setType(2304);
        // ChatSendParams is an inner, non-static class, so each instance is tied to this manager;
        // it rides in the header's extra and onResponse casts it back to read the message and
        // user.
        ChatSendParams params = new ChatSendParams();
        params.setMessage(info);
        params.setUserId(userId);
        params.setTimestamp(startTime);

        header.setExtra(params);
        // The request is only queued; the reply comes back later through ResponseDispatcher, which
        // is given both this manager and l. onResponse then calls markHidden with info's refId,
        // the id saveLocalMessage stores messages under.
        GsonRequest request = new GsonRequest(
                getContext(),
                1,
                ServerUrls.getServerUrl("/rest/im/chat.json"),
                info.toJson(),
                header, new ResponseDispatcher(this, l), MessageResp.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * 删除操作
     *
     * @param uri    消息 {@link Uri}
     * @param msgId  消息id
     * @param userId 用户id
     * @return 是否删除成功
     */
    public static boolean deleteMessageByMsgId(Context context, Uri uri, String msgId, String userId) {
        // success turns false only when applyBatch throws; an unsuccessful result is logged but
        // still returns true and still lets the files be removed.
        boolean success = true;
        // 1. 查找附件的本地路径
        ArrayList<String> uriList = DataHelper.Attachment.queryLUris(context, userId, msgId);

        // 2. 删除对应的表的内容
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // All three deletes select on msgId and userId: the message's attachment rows, the message
        // row in the given table and its Ur rows. The attachment paths were read before this
        // batch, because afterwards the rows that hold them are gone.
        operations.add(ContentProviderOperation.newDelete(CacheContract.Atta.IATTA_URI)
                .withSelection("msgId =? AND userId=?",
                        new String[]{msgId, userId}).build());
        operations.add(ContentProviderOperation.newDelete(uri)
                .withSelection("msgId=? AND userId=?", new String[]{
                        msgId, userId
                }).build());
        operations.add(ContentProviderOperation.newDelete(CacheContract.Ur.URI)
                .withSelection("msgId=? AND userId=?", new String[]{
                        msgId, userId
                }).build());

        try {
            ContentProviderResult[] results = context.getContentResolver().applyBatch("cn.jalrovo.gz.yuyan", operations);
            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                Logger.w(TAG, "deleteImMsgByMsgId failed.");
            }
        } catch (Exception e) {
            success = false;
            Logger.e(TAG, "deleteImMsgByMsgId error", e);
        } finally {
            operations.clear();
        }
        // Files are removed only under the image, audio and file directories, as in deleteSession;
        // an exception ends the loop and is only logged, leaving the return value unchanged.
        if (success && !(uriList == null || uriList.isEmpty()) && NetworkUtils.isExternalStorageAvailable()) {
            try {
                File file;
                String imageRoot = MGApp.getImageDir().getPath();
                String audioRoot = MGApp.getAudioDir().getPath();
                String fileRoot = MGApp.getFileDir().getPath();

                // 3. 删除存储卡中的图片文件和音频文件(网络下载的)
                for (String u : uriList) {
                    if (u.startsWith(imageRoot) || u.startsWith(audioRoot) || u.startsWith(fileRoot)) {
                        file = new File(u);
                        NetworkUtils.deleteFile(file);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "deleteImMsgByMsgId delete attachments error", e);
            }
            uriList.clear();
        }

        return success;
    }

    /**
     * 把消息保存到本地数据库
     *
     * @param list   消息列表 {@link MessageInfo}
     * @param userId 用户id
     * @return 是否保存成功
     */
    public final synchronized boolean saveMessages(List<MessageInfo> list, String userId) {
        // An empty or null list counts as saved and touches nothing.
        if (list == null || list.isEmpty()) {
            return true;
        }

        // 1. 过滤
        long start = SystemClock.uptimeMillis();
        final Context context = getContext();

        // First pass: messages are grouped by the table they belong to. Keys are the group id for
        // extension "1008", "1038" for MB_URI and "" for the default table; allIds and allRefIds
        // hold each table's distinct server ids and refIds so each table is queried once for
        // existence.
        HashMap<String, ArrayList<String>> allRefIds = new HashMap<String, ArrayList<String>>();
        HashMap<String, ArrayList<String>> allIds = new HashMap<String, ArrayList<String>>();
        // Filled only for non-blank keys, mapping e.g. "g7" to GNO_URI/g7 and "1038" to MB_URI;
        // the "" key is resolved to the default URI wherever it is read and is never stored here.
        HashMap<String, Uri> tableUri = null;

        String key;
        Uri tUri;
        ArrayList<String> refIdList = null;

        ArrayList<String> ids = null;
        ArrayList<String> rsIds = null;

        String id;
        String refId;
        String status;
        String type;

        // Null messages, messages without an id and messages with status "d" are skipped in this
        // pass, since nothing needs to be looked up for them. Messages whose type is "1008",
        // "1009" or "1038" are written to the conversation table later, so only their ids are
        // gathered into rsIds.
        for (MessageInfo info : list) {
            if (info == null) {
                // 空记录
                continue;
            }

            Long inner = info.getId();
            if (inner == null) {
                continue;
            }
            status = info.getStatus(); // d, 删除状态
            if ("d".equals(status)) {
                // 删除的消息不需要查询
                continue;
            }
            id = String.valueOf(info.getId());
            refId = info.getRefId();
            type = info.getType();

            // 站内信
            if ("1008".equals(type)
                    || "1009".equals(type)
                    || "1038".equals(type)) {
                if (rsIds == null) {
                    rsIds = new ArrayList<String>();
                }
                if (!rsIds.contains(id)) {
                    rsIds.add(id);
                }
                continue;
            }

            String extensionType = info.getExtensionType();
            // A "1008" message without a group id is left out of the lookups; the second pass
            // skips it as well.
            if ("1008".equals(extensionType)) {
                // 查询某一群的消息
                key = info.getGroupId();
                if (StringUtils.isBlank(key)) {
                    continue;
                }

            } else if ("1038".equals(extensionType)) {
                key = "1038";
            } else {
                key = "";
            }

            if (!StringUtils.isBlank(key)) {
                if (tableUri == null || !tableUri.containsKey(key)) {
                    if ("1038".equals(key)) {
                        tUri = CacheContract.Im.MB_URI;
                    } else {
                        tUri = Uri.withAppendedPath(CacheContract.Im.GNO_URI, key);
                    }

                    if (tableUri == null) {
                        tableUri = new HashMap<String, Uri>();
                    }
                    tableUri.put(key, tUri);
                }
            }
            ids = allIds.get(key);
            if (ids == null) {
                ids = new ArrayList<String>();
                allIds.put(key, ids);
            }
            if (!ids.contains(id)) {
                ids.add(id);
            }

            if (refId != null) {
                refIdList = allRefIds.get(key);
                if (refIdList == null) {
                    refIdList = new ArrayList<String>();
                    allRefIds.put(key, refIdList);
                }
                if (!refIdList.contains(refId)) {
                    refIdList.add(refId);
                }
            }
        } // ~ for

        // 在真正插入(或更新)之前, 首先查找需要更新的消息
        if (!allRefIds.isEmpty()) {
            Uri uri;
            refIdList = null;
            for (Map.Entry<String, ArrayList<String>> entry : allRefIds.entrySet()) {
                key = entry.getKey();
                ArrayList<String> s = entry.getValue();
                // tableUri holds a Uri for every non-blank key the first pass grouped, so the
                // lookup here finds one.
                uri = StringUtils.isBlank(key) ? CacheContract.Im.URI : tableUri.get(key);
                // refIds found in any table are merged into one list, refIdList, which the second
                // pass consults to override messages sent from this device.
                ArrayList<String> tmp = DataHelper.MessageRecord.queryRefIds(context, uri, s.toArray(new String[s.size()]), userId);
                if (tmp != null && !tmp.isEmpty()) {
                    if (refIdList == null) {
                        refIdList = new ArrayList<String>();
                    }
                    refIdList.addAll(tmp);
                    tmp.clear();
                }
                s.clear();
            }
            allRefIds.clear();
        }

        // ids ends up as the server ids already stored in any table; the second pass uses it to
        // choose between update and insert and extends it as it queues inserts.
        if (!allIds.isEmpty()) {
            Uri uri;
            ids = null;
            for (Map.Entry<String, ArrayList<String>> entry : allIds.entrySet()) {
                key = entry.getKey();
                ArrayList<String> s = entry.getValue();
                uri = StringUtils.isBlank(key) ? CacheContract.Im.URI : tableUri.get(key);
                ArrayList<String> tmp = DataHelper.MessageRecord.queryMsgIds(context, uri, s.toArray(new String[s.size()]), userId);
                if (tmp != null && !tmp.isEmpty()) {
                    if (ids == null) {
                        ids = new ArrayList<String>();
                    }
                    ids.addAll(tmp);
                    tmp.clear();
                }
                s.clear();
            }
        }
        allIds.clear();

        // 查询已经存在的stream
        ArrayList<String> existedRsIds = null;
        // existedRsIds lists the conversation ids already stored, so the second pass can update
        // those rows instead of replacing them.
        if (rsIds != null && !rsIds.isEmpty()) {
            existedRsIds = DataHelper.Conversation.queryRsIds(context, rsIds.toArray(new String[rsIds.size()]), userId);
            rsIds.clear();
        }

        // 2. 按照顺序插入, 先更新后插入(事务)
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // 重用对象
        DataHelper.MessageRecord msgRecord = new DataHelper.MessageRecord();
        // 当前登录用户
        msgRecord.setUserId(userId);
        // values and the records below are created once and reused for every queued row; values
        // stays null until the first row needs it.
        ContentValues values = null;
        DataHelper.ActionRecord actionRecord = null;
        DataHelper.Conversation s = null;

        // 需要删除的附件
        ArrayList<String> attaToDel = new ArrayList<String>();
        // 是否已存在更新
        boolean hasRefUpdate = refIdList != null && !refIdList.isEmpty();
        // 扩展类型
        String extensionType;

        // Second pass: operations are queued in list order, so when the same id appears twice the
        // later entry's operation runs after the earlier one in the batch.
        for (MessageInfo msg : list) {
            if (msg == null) {
                continue;
            }
            Long inner = msg.getId();
            if (inner == null) {
                continue;
            }
            id = String.valueOf(inner);
            refId = msg.getRefId();
            status = msg.getStatus();
            type = msg.getType();

            if ("1008".equals(type)
                    || "1009".equals(type)
                    || "1038".equals(type)) {
                // A deleted conversation removes its Is row by rsId and drops the id from
                // existedRsIds, so a later entry with the same id is inserted again.
                if ("d".equals(status)) {
                    operations.add(ContentProviderOperation.newDelete(CacheContract.Is.URI)
                            .withSelection("rsId=? AND userId=?", new String[]{id, userId}).build());
                    if (existedRsIds != null) {
                        existedRsIds.remove(id);
                    }
                } else {
                    // 如果是修改
                    boolean hasExisted = existedRsIds != null && existedRsIds.contains(id);

                    // Counterpart fields are cleared for each message because the branches below
                    // may leave wuId unset, e.g. when neither user id is present.
                    if (s == null) {
                        s = new DataHelper.Conversation();
                        s.setUserId(userId);
                    }
                    s.setType(type);
                    s.setWuId(null);
                    s.setWuName(null);
                    s.setWuAvatar(null);

                    // For "1008" the counterpart is the group. For "1009" and "1038" it is the
                    // sender when msg's userId is missing or is the current user, otherwise msg's
                    // userId: current user "5" with userId 5 and sender 8 gives wuId "8" and the
                    // sender's name and avatar.
                    if ("1008".equals(type)) {
                        s.setWuId(msg.getGroupId());
                        s.setWuName(msg.getUserName());
                        s.setWuAvatar(msg.getUserAvatar());

                    } else if ("1009".equals(type) || "1038".equals(type)) {
                        Long uId = msg.getUserId();
                        if (uId == null || userId.equals(String.valueOf(uId))) {
                            // 其他用户发送给自己
                            uId = msg.getFromUserId();
                            if (uId != null) {
                                s.setWuId(String.valueOf(uId));
                            }
                            s.setWuName(msg.getFromUserName());
                            s.setWuAvatar(msg.getFromUserAvatar());

                        } else {
                            // 自己发送给其他用户
                            s.setWuId(String.valueOf(uId));
                            s.setWuName(msg.getUserName());
                            s.setWuAvatar(msg.getUserAvatar());
                        }
                    }
                    s.setTitle(msg.getTitle());
                    s.setStatus(msg.getStatus());
                    s.setRsId(String.valueOf(msg.getId()));

                    // Times parse as GMT into epoch milliseconds, with -888L for missing or
                    // unparsable text, as for messages and attachments.
                    String date = msg.getCreateTime();
                    if (date != null) {
                        Date v = TimeFormatUtil.parseGmtTime(date);
                        if (v != null) {
                            s.setCTime(v.getTime());
                        } else {
                            s.setCTime(-888L);
                        }
                    } else {
                        s.setCTime(-888L);
                    }

                    date = msg.getModifyTime();
                    if (date != null) {
                        Date v = TimeFormatUtil.parseGmtTime(date);
                        if (v != null) {
                            s.setMTime(v.getTime());
                        } else {
                            s.setMTime(-888L);
                        }
                    } else {
                        s.setMTime(-888L);
                    }

                    s.setGNo(msg.getGroupId());
                    if (values == null) {
                        values = new ContentValues();
                    } else {
                        values.clear();
                    }

                    // A known rsId is updated in place. A new one first deletes any row for the
                    // same counterpart, user and type and then inserts, which keeps one summary
                    // row per counterpart and type; the id then joins existedRsIds so a repeat in
                    // this list becomes an update.
                    if (hasExisted) {
                        s.fillValues(values);
                        operations.add(ContentProviderOperation.newUpdate(CacheContract.Is.URI)
                                .withValues(values).withSelection("rsId=? AND userId=?",
                                        new String[]{id, userId}).build());

                    } else {
                        // 删除同一会话对象的旧记录
                        if (s.getStatus() == null) {
                            s.setStatus("1");
                        }
                        s.fillValues(values);
                        operations.add(ContentProviderOperation.newDelete(CacheContract.Is.URI)
                                .withSelection("wuId=? AND userId=? AND type=?", new String[]{
                                        String.valueOf(s.getWuId()), userId, type
                                }).build());

                        operations.add(ContentProviderOperation.newInsert(CacheContract.Is.URI)
                                .withValues(values).build());
                        if (existedRsIds == null) {
                            existedRsIds = new ArrayList<String>();
                        }
                        if (!existedRsIds.contains(id)) {
                            existedRsIds.add(id);
                        }
                    }
                } // ~ else
                continue;
            } // ~ 站内信

            // Table key derivation matches the first pass, and a "1008" message without a group id
            // is skipped here too.
            extensionType = msg.getExtensionType();
            if ("1008".equals(extensionType)) {
                // 查询某一群的消息
                key = msg.getGroupId();
                if (StringUtils.isBlank(key)) {
                    // 群消息没有群号, 跳过
                    continue;
                }

            } else if ("1038".equals(extensionType)) {
                key = "1038";
            } else {
                key = "";
            }

            if (StringUtils.isBlank(key)) {
                tUri = CacheContract.Im.URI;
            } else {
                // A key can be missing from tableUri here because the first pass skipped deleted
                // messages, so a deletion for a table seen nowhere else adds its Uri now.
                tUri = tableUri == null ? null : tableUri.get(key);
                if (tUri == null) {
                    tUri = "1038".equals(key) ? CacheContract.Im.MB_URI
                            : Uri.withAppendedPath(CacheContract.Im.GNO_URI, key);
                    if (tableUri == null) {
                        tableUri = new HashMap<String, Uri>();
                    }
                    tableUri.put(key, tUri);
                }
            }
            // A deleted message removes its row, queues UnreadCountManager's delete, and is removed
            // from ids. saveAttachments is called without override, so only media marked "d" are
            // deleted.
            if ("d".equals(status)) {
                // 删除
                operations.add(ContentProviderOperation.newDelete(tUri)
                        .withSelection("msgId=? AND userId=?", new String[]{
                                id, userId
                        }).build());

                UnreadCountManager.appendDeleteOperation(msg, operations, userId);
                if (ids != null) {
                    // Removing the id from ids means a later non-deleted entry with the same id is
                    // inserted rather than updated.
                    ids.remove(id);
                }

                // 删除附件
                saveAttachments(context, operations, msg.getMedias(), msg, null, attaToDel, userId, false, values);

                continue;
            }

            // 如果是修改
            boolean hasExisted = ids != null && ids.contains(id);

            // 如果需要强制覆盖, Reference ID 需要验证
            if (!hasExisted) {
                // 1. 存在refId, 并且refId在本地已存在(需要覆盖)
                // 2. "我"发送的消息
                if (refId != null && hasRefUpdate && refIdList.contains(refId)) {
                    // Handles the server copy of a message sent from this device: the id is not
                    // stored yet, but its refId is, and the sender is the current user. The row
                    // stored under that refId is updated in place with the server fields, so its
                    // msgId changes from the refId to the server id; e.g. local msgId "r1" and
                    // server id 900 with refId "r1" end as msgId "900".
                    Long a = msg.getFromUserId();
                    if (!(a == null || !userId.equals(String.valueOf(a)))) {
                        // 本地发送的消息, refId相同, 覆盖
                        fillLocalMessage(msg, msgRecord, userId);

                        // 因为ref完全相同的可认为是我发送的
                        msgRecord.setLs(-15);
                        if (msgRecord.getStatus() == null) {
                            msgRecord.setStatus("1");
                        }
                        if (values == null) {
                            values = new ContentValues();
                        } else {
                            values.clear();
                        }

                        msgRecord.fillValues(values);
                        operations.add(ContentProviderOperation.newUpdate(tUri)
                                .withValues(values).withSelection("refId=? AND userId=?",
                                        new String[]{refId, userId}).build());
                        // The server id joins ids so a repeat in this list updates by msgId, and
                        // the attachments are saved with override so the refId-keyed rows are
                        // replaced and their local paths carried over.
                        if (ids == null) {
                            ids = new ArrayList<String>();
                        }
                        if (!ids.contains(id)) {
                            ids.add(id);
                        }

                        // 本次更新有可能修改附件
                        saveAttachments(context, operations, msg.getMedias(), msg, msgRecord, attaToDel, userId, true, values);
                        continue;
                    }
                }
            }

            // Ordinary path: the message is mapped and then either updated by msgId or inserted;
            // fillLocalMessage already sets ls from the sender, and the insert branch sets the
            // same value again.
            fillLocalMessage(msg, msgRecord, userId);

            // reuse record
            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }

            // 存在对象, 更新
            if (hasExisted) {
                msgRecord.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(tUri)
                        .withValues(values).withSelection("msgId=? AND userId=?",
                                new String[]{id, userId}).build());

            } else {
                // A new row defaults to status "1"; its id joins ids so a repeat later in this
                // list is queued as an update.
                if (msgRecord.getStatus() == null) {
                    msgRecord.setStatus("1");
                }
                Long a = msg.getFromUserId();
                if (a != null && userId.equals(String.valueOf(a))) {
                    // 自己发出的消息, 不需要显示未读
                    msgRecord.setLs(-15);
                } else {
                    // 服务器已经到达
                    msgRecord.setLs(-10);
                }

                msgRecord.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(tUri)
                        .withValues(values).build());

                if (ids == null) {
                    ids = new ArrayList<String>();
                }
                if (!ids.contains(id)) {
                    ids.add(id);
                }

                // Created on first need and reused for every unread insert.
                if (actionRecord == null) {
                    actionRecord = new DataHelper.ActionRecord();
                }
                // Only newly inserted messages from others, with ls -10, queue UnreadCountManager's
                // insert operation.
                if (msgRecord.getLs() == -10) {
                    // 收到的未读消息
                    UnreadCountManager.appendInsertOperation(msg, actionRecord, operations, userId, values);
                }
            }
            // 更新附件
            saveAttachments(context, operations, msg.getMedias(), msg, msgRecord, attaToDel, userId, false, values);
        } // ~ for

        attaToDel.isEmpty();
        boolean success;
        // With nothing queued, for instance when every entry lacked an id or was a "1008" message
        // without a group id, the method reports false without touching the store. Otherwise
        // success is false only when applyBatch throws; an unsuccessful result is just logged.
        if (operations.isEmpty()) {
            success = false;
        } else {

            try {
                start = SystemClock.uptimeMillis();
                success = true;
                ContentProviderResult[] results = getContext().getContentResolver().applyBatch("cn.jalrovo.gz.yuyan", operations);
                if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                    Logger.w(TAG, "saveMessages failed.");
                }
            } catch (Exception e) {
                success = false;
                Logger.e(TAG, "saveMessages error", e);
            } finally {
                // The per-call lists are emptied whether or not the batch threw.
                operations.clear();
                if (refIdList != null) {
                    refIdList.clear();
                }
                if (ids != null) {
                    ids.clear();
                }
                if (existedRsIds != null) {
                    existedRsIds.clear();
                }
            }
            if (tableUri != null) {
                tableUri.clear();
            }
        }
        return success;
    }

    /**
     * Posts info to the same chat endpoint as sendChatMessage with the same parameters; only the
     * header type differs, and with it what onResponse does with the reply.
     */
    public final void sendChatAction(MessageInfo info, long startTime, String userId, ResponseListener l) {
        ResponseHeader header = new ResponseHeader();
        // Header type 2305 makes onResponse delete the local message once the server returns
        // code 1.
        header.setType(2305);
        ChatSendParams params = new ChatSendParams();
        params.setMessage(info);
        params.setUserId(userId);
        params.setTimestamp(startTime);

        header.setExtra(params);
        GsonRequest request = new GsonRequest(
                getContext(),
                1,
                ServerUrls.getServerUrl("/rest/im/chat.json"),
                info.toJson(),
                header, new ResponseDispatcher(this, l), MessageResp.class);
        MGApp.getRequestQueue().add(request);
    }

    /**
     * 把状态为-14的消息改为-12
     *
     * @param uri    消息 {@link Uri}
     * @param msgId  消息msgId
     * @param userId 用户id
     */
    public final boolean updateMessageStatus(Uri uri, String msgId, String userId) {
        // Moves one message from ls -14 to -12 and nothing else; it returns true when at least one
        // row matched, and false when the row is absent or already has another ls, e.g. -12.
        ContentValues values = new ContentValues(1);
        values.put("ls", -12);
        int count = getContext().getContentResolver().update(uri, values, "msgId=? AND userId=? AND ls=?",
                new String[]{msgId, userId, String.valueOf(-14)});
        return count > 0;
    }

    @Override
    public final void onResponse(TransportResponse event) {
        // Its type, set by sendChatMessage or sendChatAction, selects the branch, and its extra
        // holds their ChatSendParams; other types are ignored.
        ResponseHeader header = event.getHeader();
        int responseType = header.getType();

        ChatSendParams cp;
        Uri uri;
        switch (responseType) {
            case 2304:
                // 消息发送
                MessageResp resp = (MessageResp) event.getData();
                cp = (ChatSendParams) header.getExtra();
                String userId = cp.getUserId();

                // Reply messages are saved only when the response code is 1, but markHidden on the
                // local copy runs whatever the outcome, a null response included.
                if (resp != null && resp.getCode() == 1) {
                    List<MessageInfo> list = resp.getMessages();
                    if (!(list == null || list.isEmpty())) {
                        saveMessages(list, userId);
                    }
                }

                MessageInfo info = cp.getMessage();
                // The table is chosen from the message's type: "1008" gives the group table under
                // its group id, "1038" MB_URI, any other the default table; markHidden receives
                // that Uri with the refId and userId.
                String type = info.getType();

                // 分群消息
                if ("1008".equals(type)) {
                    String gNo = info.getGroupId();
                    uri = Uri.withAppendedPath(CacheContract.Im.GNO_URI, gNo);
                } else if ("1038".equals(type)) {
                    uri = CacheContract.Im.MB_URI;
                } else {
                    uri = CacheContract.Im.URI;
                }

                DataHelper.MessageRecord.markHidden(getContext(), uri, info.getRefId(), userId);
                break;
            case 2305:
                resp = (MessageResp) event.getData();
                // The local message is deleted only when the server answered with code 1 and the
                // message has a server id; "1008" selects the group table, any other type the
                // default table.
                if (resp != null && resp.getCode() == 1) {
                    cp = (ChatSendParams) header.getExtra();
                    userId = cp.getUserId();
                    info = cp.getMessage();
                    // 删除消息
                    if (info.getId() != null) {
                        String msgId = String.valueOf(info.getId());
                        type = info.getType();
                        if ("1008".equals(type)) {
                            String gNo = info.getGroupId();
                            uri = Uri.withAppendedPath(CacheContract.Im.GNO_URI, gNo);
                        } else {
                            uri = CacheContract.Im.URI;
                        }
                        deleteMessageByMsgId(getContext(), uri, msgId, userId);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 把会话中未读的消息(-10)标记为已读(-11)
     *
     * @param contacts 扩展类型
     * @param cId      聊天对象id
     * @param rsId     会话id
     * @param userId   用户id
     * @return 为true, 表示操作会话已读
     */
    public static boolean updateMessageListToReaded(Context context, String contacts, String cId, String rsId, String userId) {
        // Without an rsId one is looked up from cId; when none exists the method returns false and
        // queues nothing.
        if (StringUtils.isBlank(rsId)) {
            rsId = DataHelper.Conversation.queryRsId(context, cId, userId);
            if (StringUtils.isBlank(rsId)) {
                return false;
            }
        }


        boolean success = true;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // 再把参与用户的同时更新
        ContentValues values = new ContentValues(2);
        // First operation: Ur rows of type "3003" with st 0 for this user whose e1 is the rsId or
        // e2 is cId get st 1; contacts "1009" uses IUS_URI, anything else Ur.URI.
        values.put("st", 1);

        operations.add(ContentProviderOperation.newUpdate("1009".equals(contacts) ? CacheContract.Ur.IUS_URI : CacheContract.Ur.URI)
                .withValues(values).withSelection("(e1=? OR e2=?) AND type=? AND st=? AND userId=?", new String[]{
                        rsId, cId,
                        "3003", String.valueOf(0), userId
                }).build());

        // 更新消息的未读状态(-10 -> -11, 不包括语音)
        values.clear();
        // Second operation: messages in the table resolveUri picks for contacts and cId, with sId
        // equal to rsId and ls -10, move to ls -11; audio messages are left as they are, while
        // messages with a null type are included.
        values.put("ls", -11);
        values.put("d'n", true);
        operations.add(ContentProviderOperation.newUpdate(resolveUri(contacts, cId))
                .withValues(values).withSelection("sId=? AND ls=? AND userId=? AND (type!=? OR type IS NULL)",
                        new String[]{rsId, String.valueOf(-10), userId, "audio"}).build());
        try {
            ContentProviderResult[] results = context.getContentResolver().applyBatch("cn.jalrovo.gz.yuyan", operations);
            if (results == null || results.length != operations.size() || !MGProvider.isBatchSuccessful(results)) {
                Logger.w(TAG, "updateMessageListToReaded failed.");
                success = false;
            } else {
                // The result reflects only the first operation: true when at least one Ur row
                // changed, so a batch that marks messages read but changes no Ur row returns
                // false.
                success = results[0].count > 0;
            }
        } catch (Exception e) {
            success = false;
            Logger.e(TAG, "updateMessageListToReaded error", e);
        } finally {
            operations.clear();
        }
        return success;
    }


    public static final class MsgIdQuery {

        /**
         * Single column, so the finders read the message id at index 0.
         */
        private static String[] MSG_ID_PROJECTION = new String[]{
                "msgId",
        };

        /**
         * 查找消息列表对应的第一条消息
         *
         * @param context 上下文
         * @param uri     消息 {@link Uri}
         * @param cId     聊天对象id
         * @param userId  用户id
         * @return 查询结果 {@link MsgIdResult}
         */
        public static synchronized MsgIdResult findFirstMsgId(Context context, Uri uri, String cId, String userId) {
            // Selects this user's messages in chat cId with ls '-10' whose status is not "d"; in
            // SQL a null status also fails NOT IN, so such rows are left out. Rows are ordered by
            // rTime ascending, the first row's msgId is the earliest unread one and count is the
            // number of matching rows; null is returned when none match.
            MsgIdResult result = null;
            Cursor cursor = null;

            try {
                StringBuilder sb = new StringBuilder();
                sb.append("userId=? AND ");
                sb.append("cId=? AND ");
                sb.append("status NOT IN('d') AND ");
                sb.append("ls='-10'");

                // 排除已经删除的,
                String[] selectionArgs = new String[]{userId, cId};
                cursor = context.getContentResolver().query(uri, MSG_ID_PROJECTION, sb.toString(), selectionArgs, "rTime ASC");
                if (DataHelper.getCount(cursor) > 0) {
                    result = new MsgIdResult();
                    result.setCount(cursor.getCount());
                    // moveToFirst is required because a freshly returned cursor sits before its
                    // first row.
                    cursor.moveToFirst();
                    result.setMsgId(cursor.getString(0));
                }
            } finally {
                DataHelper.closeQuietly(cursor);
            }
            return result;
        }

        /**
         * 查找消息列表对应的第一条消息(根据groupNo查询)
         *
         * @param context 上下文
         * @param uri     消息 {@link Uri}
         * @param cId     聊天对象id(群id)
         * @param gno     分群no
         * @param userId  用户id
         * @return 查询结果 {@link MsgIdResult}
         */
        public static synchronized MsgIdResult findFirstMsgIdInGroup(Context context, Uri uri, String cId, String gno, String userId) {
            // Same as findFirstMsgId with the extra gno filter, so count and first msgId cover
            // only the given group in chat cId.
            MsgIdResult result = null;
            Cursor cursor = null;

            try {
                StringBuilder sb = new StringBuilder();
                sb.append("userId=? AND ");
                sb.append("cId=? AND ");
                sb.append("gno=? AND ");
                sb.append("status NOT IN('d') AND ");
                sb.append("ls='-10'");

                // 排除已经删除的,
                String[] selectionArgs = new String[]{userId, cId, gno};
                cursor = context.getContentResolver().query(uri, MSG_ID_PROJECTION, sb.toString(), selectionArgs, "rTime ASC");
                if (DataHelper.getCount(cursor) > 0) {
                    result = new MsgIdResult();
                    result.setCount(cursor.getCount());
                    cursor.moveToFirst();
                    result.setMsgId(cursor.getString(0));
                }
            } finally {
                DataHelper.closeQuietly(cursor);
            }
            return result;
        }

        /**
         * Holds the earliest unread msgId and the count of unread rows the finders matched.
         */
        public static final class MsgIdResult {

            /**
             * 第一条未读消息的id
             */
            private String msgId;

            /**
             * 查询到的未读消息总条数
             */
            private int count;

            public final String getMsgId() {
                return msgId;
            }

            /**
             * 设置msgId
             *
             * @param msgId 查询消息的msgId
             */
            public final void setMsgId(String msgId) {
                this.msgId = msgId;
            }

            /**
             * 设置消息总条数
             *
             * @param count 消息总条数
             */
            public final void setCount(int count) {
                this.count = count;
            }

            /**
             * 获取消息总条数
             *
             * @return 消息总条数
             */
            public final int getCount() {
                return count;
            }
        }
    }

    /**
     * 获取群消息的查询方案
     *
     * @param cId 聊天对象id
     * @return 消息 {@link Uri}
     */
    public static Uri getChatUri(String cId) {
        // Gives the same Uri as resolveUri for extension "1008", e.g. cId "g7" yields GNO_URI with
        // "g7" appended.
        return Uri.withAppendedPath(CacheContract.Im.GNO_URI, cId);
    }
}
