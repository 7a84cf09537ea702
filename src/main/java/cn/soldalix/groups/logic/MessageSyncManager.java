/*
 * Sends locally stored outgoing messages to the server and reports pending read records over MQTT,
 * running the work on a shared thread pool. Before a message body is built, any of its attachments
 * still at ls -1 are uploaded through TransferManager, and the body goes out only once every
 * attachment is at ls 100. Upload results arriving in onResponse restart the send. Private records
 * go one at a time through IMManager, and each confirmed send in onResponse starts the next
 * record, while group messages go to MessageManager.requestAddMessage. Read records are batched,
 * published on sys/readed, and deleted locally in onPublishComplete. The send paths and the read
 * sync check the signed-in user first and stop when it differs from the user the work was started
 * for.
 */
package cn.soldalix.groups.logic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.soldalix.groups.util.Logger;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessageMedia;
import cn.soldalix.groups.logic.transport.data.MessagePosition;
import cn.soldalix.groups.logic.transport.data.MessagePraise;
import cn.soldalix.groups.logic.transport.data.MessageTime;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 服务器消息同步业务逻辑处理类
 */
@SuppressWarnings({"unused", "unchecked"})
public class MessageSyncManager implements TransferManager.ProgressCallback,
        TransportResponse.ResponseListener, MqttManager.PublishCallback {

    // Application context taken in the constructor, so the singleton does not keep a reference to
    // the caller's own context.
    private Context context;

    // May be null; onProgress then only records progress in sentIdMap and notifies no one.
    private CoreService.CallbackInvoker listener;

    // Obtained once in the constructor; group message bodies and parsed message strings are handed
    // to its requestAddMessage with this object as the response listener.
    private MessageManager dataProcessor;

    // Obtained lazily on the first private send; its send results come back through onResponse
    // type 2304.
    private IMManager pushSender;

    // Obtained lazily in resendUnsent when the first attachment upload starts.
    private TransferManager offlineSender;

    // Maps an attachment row id (SendParams serverId) to the last sizeId reported by onProgress
    // for a private upload. It stays null until resendUnsent starts the first private upload, and
    // an entry is removed when that upload's result arrives.
    private HashMap<Long, Long> sentIdMap;

    // Set from outside through setMqttManager; while it is null or disconnected, the read sync
    // does nothing.
    private MqttManager mqttManager;

    private MessageSyncManager(Context context) {
        this.context = context.getApplicationContext();
        dataProcessor = MessageManager.getInstance(this.context);
    }

    // Holds at most 10 waiting tasks. Up to 5 core threads run tasks, further tasks wait here, and
    // once 10 are waiting extra threads start, up to 128. Beyond that, the default policy makes
    // execute throw RejectedExecutionException.
    private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(10);

    private static final ThreadFactory threadFactory = new SendThreadFactory();

    // Threads above the 5 core threads end after 10 idle seconds; the pool is shared by every send
    // and read-sync task in the process.
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 128, 10,
            TimeUnit.SECONDS, taskQueue, threadFactory);

    // Declared volatile so the double-checked locking in getInstance publishes a fully constructed
    // instance.
    private static volatile MessageSyncManager instance;

    // Only the first call uses its context argument; later calls return the existing instance
    // whatever context they pass.
    public static MessageSyncManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MessageSyncManager.class) {
                if (instance == null) {
                    instance = new MessageSyncManager(context);
                }
            }
        }
        return instance;
    }

    // Returns the last progress sizeId recorded for the private upload of attachment row id.
    // Returns 0 when no private upload has started yet, or when nothing is recorded for that id,
    // including after its result arrived.
    public final long getMappedId(long id) {
        long mappedId = 0L;
        if (sentIdMap != null) {
            Long value = sentIdMap.get(id);
            if (value != null) {
                mappedId = value;
            }
        }
        return mappedId;
    }

    // Returns false only when the signed-in user id is set and equals userId. Otherwise it logs
    // and returns true, and callers then abandon the work.
    private static boolean isUserChanged(String userId) {
        if (UserInfo.getInstance().getUserId() != null
                && StringUtils.equals(UserInfo.getInstance().getUserId(), userId)) {
            return false;
        }
        Logger.info("SendMessageProcess", "checkIfUserIdChanged userId not equals.");
        return true;
    }

    // Context of one attachment upload, given to TransferManager and returned in onProgress and in
    // the 768 result. ownerId holds the local message id, localId the private record id (0 for
    // group messages), serverId the attachment row id, and targetId the user. For private uploads,
    // extraA and extraB carry the type and context id later given to IMManager.resolveUri. For
    // group uploads, groupId is set instead.
    private final class SendParams {

        private String ownerId;

        private long localId;

        private String targetId;

        private long serverId;

        private String groupId;

        private String extraA;

        private String extraB;

        private boolean isPrivate;

        public final String getOwnerId() {
            return ownerId;
        }

        public final void setLocalId(long localId) {
            this.localId = localId;
        }

        public final void setOwnerId(String ownerId) {
            this.ownerId = ownerId;
        }

        public final void setPrivate(boolean aPrivate) {
            isPrivate = aPrivate;
        }

        public final long getLocalId() {
            return localId;
        }

        public final void setServerId(long serverId) {
            this.serverId = serverId;
        }

        public final void setTargetId(String targetId) {
            this.targetId = targetId;
        }

        public final String getTargetId() {
            return targetId;
        }

        public final void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public final String getGroupId() {
            return groupId;
        }

        public final void setExtraA(String extraA) {
            this.extraA = extraA;
        }

        public final long getServerId() {
            return serverId;
        }

        public final void setExtraB(String extraB) {
            this.extraB = extraB;
        }

        public final boolean isPrivate() {
            return isPrivate;
        }

        public final String getExtraA() {
            return extraA;
        }

        public final String getExtraB() {
            return extraB;
        }
    }

    // Casts param to SendParams, the type resendUnsent passes to upload. For private uploads it
    // stores sizeId under the attachment row id for getMappedId; resendUnsent creates sentIdMap
    // before any private upload starts. The progress value itself is not forwarded to the
    // listener.
    @Override
    public final void onProgress(Object param, long sizeId, int progress, long total) {
        SendParams params = (SendParams) param;
        if (params.isPrivate()) {
            sentIdMap.put(params.getServerId(), Long.valueOf(sizeId));
        }

        if (listener != null) {
            listener.notifyProgressChanged(params.getOwnerId(), params.getServerId(), sizeId, total);
        }
    }

    /**
     * 同步未上报的已读记录
     */
    public final void syncReaded(String userId) {
        // Nothing is queued while MQTT is absent or disconnected. The task checks again when it
        // runs, because the connection or the signed-in user can change while it waits.
        if (mqttManager == null || !mqttManager.isConnected()) {
            return;
        }
        executor.execute(new ReadedSyncTask(userId));
    }

    public final void sendAsync(String localMsgId, String groupId, String ownerId) {
        executor.execute(new SendNotifyTask(localMsgId, groupId, ownerId));
    }

    // A null message means the body is rebuilt from stored rows on the pool. Otherwise the JSON
    // string is parsed and handed straight to MessageManager on the calling thread.
    public final void sendOrQueue(String localMsgId, String groupId, String ownerId, String message) {
        if (message == null) {
            sendAsync(localMsgId, groupId, ownerId);
        } else {
            MessageInfo info = MessageInfo.parse(message);
            dataProcessor.requestAddMessage(info, ownerId, this);
        }
    }

    // Collects the user's unreported read rows, groups them into batches and publishes one
    // sys/readed message per batch. The rows are deleted only when onPublishComplete confirms a
    // publish.
    private final class ReadedSyncTask implements Runnable {

        private String userId;

        public ReadedSyncTask(String userId) {
            this.userId = userId;
        }

        @Override
        public final void run() {
            if (isUserChanged(userId) || mqttManager == null || !mqttManager.isConnected()) {
                return;
            }

            ArrayList<MessageInfo> messages = null;
            ArrayList<ArrayList<String>> ids = null;
            ContentResolver cr = context.getContentResolver();
            Cursor c = null;
            try {
                // Selects this user's rows with st 1 and type 1, 2 or 3003. Sorting by type, then
                // et, then e1 keeps rows of one grouping value contiguous, which the batching
                // relies on. It also keeps equal e1 values adjacent, so comparing each with only
                // the previous value removes duplicates.
                c = cr.query(CacheContract.Ur.URI, queryColumns,
                        UR_QUERY_SELECTION, new String[]{userId, "1", "1", "2", "3003"},
                        UR_QUERY_ORDER);
                if (c != null && c.getCount() > 0) {
                    // 按类型分组，每组最多800条
                    messages = new ArrayList<MessageInfo>();
                    ids = new ArrayList<ArrayList<String>>();

                    String type, alarmType, e1 = null;
                    String preType = null;
                    ArrayList<String> idList = null;
                    StringBuilder tips = null;
                    MessageInfo message = null;
                    int count = 0;
                    while (c.moveToNext()) {
                        // Column indexes follow queryColumns: 0 msgId, 1 type, 2 e1, 3 et.
                        type = c.getString(1);
                        boolean eventTip = "3003".equals(type);
                        // For type 3003 rows, a non-null value in column 3 (et) replaces the type,
                        // so those rows are grouped and labelled by that value.
                        if (eventTip) {
                            alarmType = c.getString(3);
                            if (alarmType != null) {
                                type = alarmType;
                            }
                        }

                        if (!("1".equals(type) || "2".equals(type) || eventTip)) {
                            type = "";
                        }

                        // A new batch starts when the grouping type changes or the current batch
                        // already holds 800 ids. Before switching, the finished batch's tips lose
                        // their trailing comma and become its title. Example: types 1, 1, 2 give
                        // two batches, [id1, id2] and [id3].
                        if (!(type.equals(preType)) || count >= 800) {

                            if (tips != null && tips.length() > 0) {
                                tips.deleteCharAt(tips.length() - 1);
                                message.setTitle(tips.toString());
                            }

                            preType = count >= 800 ? null : type;
                            message = new MessageInfo();
                            // An empty type leaves the extension type unset, so onPublishComplete
                            // deletes by userId only.
                            if (!"".equals(type)) {
                                message.setExtensionType(type);
                            }
                            messages.add(message);

                            idList = new ArrayList<String>();
                            ids.add(idList);

                            // Only type 3003 batches collect tips; e1 is reset so the first value
                            // in the new batch is always appended.
                            if (eventTip) {
                                tips = new StringBuilder();
                                e1 = null;
                            } else {
                                tips = null;
                            }
                            count = 0;
                        }
                        // Every row adds its msgId, so each batch holds at least one id, which the
                        // comma trimming below relies on.
                        idList.add(c.getString(0));
                        if (eventTip) {
                            // Column 2 (e1) values of type 3003 rows are joined with commas,
                            // skipping blanks and any value equal to the previous one. Example:
                            // values A, A, B become the title A,B after the trailing comma is
                            // trimmed.
                            String et = c.getString(2);
                            if (!StringUtils.isBlank(et)) {
                                if (!et.equals(e1)) {
                                    tips.append(et).append(',');
                                    e1 = et;
                                }
                            }
                        }
                        count++;
                    }

                    // Closes the last batch, which the loop itself never switches away from.
                    if (tips != null && tips.length() > 0) {
                        tips.deleteCharAt(tips.length() - 1);
                        message.setTitle(tips.toString());
                    }

                }
            } finally {
                // Closes the cursor even when the query or reading throws; the query may also
                // return null.
                DataHelper.closeQuietly(c);
            }

            // No cursor or no matching rows leaves nothing to publish.
            if (messages == null || messages.isEmpty()) {
                return;
            }

            ReadedBatch deliveryItem;
            int size = messages.size();
            for (int i = 0; i < size; i++) {
                // Stops publishing the remaining batches once the signed-in user changes. Batches
                // already published still get their rows deleted when confirmed.
                if (isUserChanged(userId)) {
                    break;
                }
                MessageInfo message = messages.get(i);
                // Each batch is sent as a type 1000 message with a fresh ref id, and its content
                // lists the batch's msgIds. Example: ids a, b, c give the content a,b,c.
                message.setType("1000");
                Utility.fillSenderInfo(message);
                message.setRefId(MessageManager.generateId());

                ArrayList<String> msgIds = ids.get(i);
                StringBuilder contents = new StringBuilder();
                for (String msgId : msgIds) {
                    contents.append(msgId).append(',');
                }
                contents.deleteCharAt(contents.length() - 1);
                message.setContent(contents.toString());

                // The batch keeps the message and its id list so onPublishComplete can delete
                // exactly these rows.
                deliveryItem = new ReadedBatch();
                deliveryItem.setMessage(message);
                deliveryItem.setUserIds(msgIds);

                // The ref id is used as the publish id, and this object is the callback that
                // receives onPublishComplete.
                mqttManager.publish("sys/readed", message.toJson().getBytes(), message.getRefId(), deliveryItem, MessageSyncManager.this);
            }

            messages.clear();
            if (ids != null) {
                ids.clear();
            }
        }
    }

    // Loads the next record after notifyId for this context with MessageRecord.queryNext and sends
    // it without a digest, through the full stored-record path of sendMessage. Does nothing when
    // no record is found.
    private void sendFromUri(Uri uri, long notifyId, String targetId, String userId) {
        DataHelper.MessageRecord record = DataHelper.MessageRecord.queryNext(context, uri, notifyId, targetId, userId);
        if (record != null) {
            sendMessage(record.getId(), record.getMsgId(), record.getSType(), record.getCId(), userId, null);
        }
    }

    // Sends one private record. It locks this instance, the same lock onResponse holds, so queued
    // send tasks and results run one at a time. As used here: groupId is the type passed to
    // IMManager.resolveUri, contextId is the group id or peer user id, notifyId is the record id,
    // and digest is an optional JSON body.
    private synchronized void sendMessage(long notifyId, String localMsgId, String groupId, String contextId,
                                          String userId, String digest) {

        if (isUserChanged(userId)) {
            return;
        }

        Uri qUri = IMManager.resolveUri(groupId, contextId);
        Uri limitUri = IMManager.appendLimit(qUri, 1);
        // The limit of one row is enough because only existence matters. When the check is true,
        // this call sends nothing.
        if (DataHelper.MessageRecord.hasUnreadAfter(context, limitUri, notifyId, contextId, userId)) {
            // 还有没发送的
            return;
        } else {
            // With a digest, neither the stored record nor its attachments are read, and a digest
            // that parses to null sends nothing.
            if (digest != null) {
                // 直接解析消息内容发送
                MessageInfo message = MessageInfo.parse(digest);
                if (message != null) {
                    // Group messages go out without the sender's name and avatar.
                    if (!StringUtils.isBlank(message.getGroupId())) {
                        message.setFromUserName(null);
                        message.setFromUserAvatar(null);
                    }
                    if (pushSender == null) {
                        pushSender = IMManager.getInstance(context);
                    }
                    pushSender.sendChatMessage(message, notifyId, userId, this);
                }
                return;
            }
        }

        // 先同步发送附件
        if (!resendUnsent(localMsgId, notifyId, true, userId, null, groupId, contextId)) {
            // Private uploads keep this record id and the type and context id in SendParams, so
            // the 768 result can call sendMessage again for this record.
            return;  // 退出发送，等待附件发送后继续
        }

        // When the record is gone, or its ls is anything other than -12 or -13, it is not sent,
        // and the chain moves on to the next record after it.
        DataHelper.MessageRecord record = DataHelper.MessageRecord.queryById(context, qUri, notifyId);
        if (record == null) {
            sendFromUri(qUri, notifyId, contextId, userId);
            return;
        }

        int lsCode = record.getLs();
        if (lsCode != -13 && lsCode != -12) {
            sendFromUri(qUri, notifyId, contextId, userId);
            return;
        }

        MessageInfo message = new MessageInfo();
        String text = record.getContent();
        if (!StringUtils.isBlank(text)) {
            message.setContent(text);
        }

        // fuId, and sId when it is set, must be numeric, because Long.parseLong throws
        // NumberFormatException otherwise.
        message.setFromUserId(Long.parseLong(record.getFuId()));
        message.setFromUserName(record.getFun());
        message.setFromUserAvatar(record.getFua());
        message.setFromClientId(record.getFcId());

        message.setType(record.getSType());
        message.setRefId(record.getRefId());
        message.setStatus(record.getStatus());
        String pId = record.getSId();
        if (!StringUtils.isBlank(pId)) {
            message.setParentId(Long.parseLong(pId));
        }
        // nuIds holds a JSON list of strings. A malformed value is logged and the message is sent
        // without notify users.
        String notifyIds = record.getNuIds();
        if (!StringUtils.isBlank(notifyIds)) {
            try {
                Type type = new StringListType().getType();
                List<String> values = GsonProvider.getGson().fromJson(notifyIds, type);
                message.setNotify(values);
            } catch (Exception e) {
                Logger.error("SendMessageProcess", "sendIMMessagePrivate fromJson notifyUserIds error", e);
            }
        }
        // Attachments are read only when the record's type column is non-blank. resendUnsent has
        // already returned true, so each one is at ls 100 and its rUri holds the remote file id.
        if (!StringUtils.isBlank(record.getType())) {
            ArrayList<DataHelper.Attachment> attas = DataHelper.Attachment.queryByMsgId(context,
                    CacheContract.Atta.IATTA_URI, record.getMsgId(), userId);
            if (attas != null && !attas.isEmpty()) {
                ArrayList<MessageMedia> medias = new ArrayList<MessageMedia>();
                MessageMedia media;
                for (DataHelper.Attachment a : attas) {
                    media = new MessageMedia();
                    media.setType(a.getType());
                    media.setFileId(a.getRUri());
                    media.setFileName(a.getName());
                    media.setSize(a.getSize());
                    media.setRemark(a.getRm());
                    medias.add(media);
                }
                message.setMedias(medias);
                attas.clear();
            }
        }
        // For type 1008 the context id is the group id. For any other type, gno is the group id
        // and the context id, parsed as a long, is the peer user id. onResponse type 2304 reverses
        // this mapping to find the next record.
        if ("1008".equals(record.getSType())) {
            message.setGroupId(record.getCId());
        } else {
            message.setGroupId(record.getGno());
            message.setUserId(Long.parseLong(record.getCId()));
        }

        if (!StringUtils.isBlank(message.getGroupId())) {
            message.setFromUserName(null);
            message.setFromUserAvatar(null);
        }
        if (pushSender == null) {
            pushSender = IMManager.getInstance(context);
        }
        // The result arrives in onResponse type 2304, which then sends the next record.
        pushSender.sendChatMessage(message, record.getId(), userId, this);
    }

    // Builds a group message from stored rows and hands it to MessageManager. It runs on the pool
    // without this object's lock, and also from onResponse after a successful upload. It returns
    // early while any attachment is not yet uploaded.
    private void sendMessageBody(String msgId, String groupId, String ownerId) {
        if (isUserChanged(ownerId)) {
            return;
        }

        if (!resendUnsent(msgId, 0L, false, ownerId, groupId, null, null)) {
            return;  // 退出发送，等待附件发送后继续
        }

        // Nothing is sent when no message row matches msgId and ownerId.
        Uri qUri = MessageManager.buildMessageUri(groupId);
        DataHelper.ChatMessage chatMessage = DataHelper.ChatMessage.queryMessage(context, qUri, msgId, ownerId);
        if (chatMessage != null) {
            ArrayList<DataHelper.Attachment> attas = DataHelper.Attachment.queryByMsgId(context,
                    CacheContract.Atta.URI, msgId, ownerId);
            DataHelper.Location location = DataHelper.Location.queryByMsgId(context, ownerId, msgId);

            MessageInfo message = new MessageInfo();
            String type = chatMessage.getMessageType();
            message.setGroupId(chatMessage.getGroupNumber());
            message.setRefId(chatMessage.getRefId());
            message.setContent(chatMessage.getContent());
            // The stored from-user id must be numeric, or Long.parseLong throws.
            message.setFromUserId(Long.parseLong(chatMessage.getFromUserId()));
            message.setFromClientId(chatMessage.getFcId());

            message.setType(type);
            message.setTitle(chatMessage.getTitle());
            message.setExtensionType(chatMessage.getAction());

            // 父消息Id
            if (!StringUtils.isBlank(chatMessage.getParentMsgId())) {
                message.setParentId(Long.parseLong(chatMessage.getParentMsgId()));
            }

            // 分类Id
            if (chatMessage.getCategoryId() != null) {
                // Only a null category id is skipped; any non-null value, even a blank one, must
                // parse as a long.
                message.setCategoryId(Long.parseLong(chatMessage.getCategoryId()));
            }

            // 分类名称
            message.setCategoryName(chatMessage.getCategoryTitle());

            // 提醒的用户
            String notifyIds = chatMessage.getNotifyList();
            if (!StringUtils.isBlank(notifyIds)) {
                try {
                    Type t = new StringListType().getType();
                    // A malformed notify list is logged, and the message is sent without notify
                    // users.
                    List<String> values = GsonProvider.getGson().fromJson(notifyIds, t);
                    message.setNotify(values);
                } catch (Exception e) {
                    Logger.error("SendMessageProcess", "sendMessageBody fromJson notifyUserIds error", e);
                }
            }

            // 标记
            String tags = chatMessage.getTags();
            if (!StringUtils.isBlank(tags)) {
                try {
                    Type t = new StringListType().getType();
                    // A malformed tag list is logged, and the message is sent without tags.
                    List<String> values = GsonProvider.getGson().fromJson(tags, t);
                    message.setTagging(values);
                } catch (Exception e) {
                    Logger.error("SendMessageProcess", "sendMessageBody fromJson tags error", e);
                }
            }

            String d = chatMessage.getIsP();
            if (!StringUtils.isBlank(d)) {
                message.setIsPrivate(d);
            }

            // 是否需要回执
            int receipt = chatMessage.getReaded();
            // The receipt field is set only when the stored value is not 1.
            if (receipt != 1) {
                message.setReaded(receipt);
            }

            if (attas != null && !attas.isEmpty()) {
                ArrayList<MessageMedia> medias = new ArrayList<MessageMedia>();
                MessageMedia media;
                for (DataHelper.Attachment a : attas) {
                    media = new MessageMedia();
                    media.setType(a.getType());
                    // Only the remote id and the file metadata are sent; by now every attachment
                    // of this message is at ls 100.
                    media.setFileId(a.getRUri());
                    media.setFileName(a.getName());
                    media.setSize(a.getSize());
                    media.setRemark(a.getRm());
                    medias.add(media);
                }
                message.setMedias(medias);
                attas.clear();
            }

            // A stored location row becomes the message position, and the place type is set only
            // when it is non-blank.
            if (location != null) {
                MessagePosition position = new MessagePosition();
                position.setName(location.getName());
                position.setLatitude(location.getLatitude());
                position.setLongitude(location.getLongitude());

                // 位置类型
                String placeType = location.getPlaceType();
                if (!StringUtils.isBlank(placeType)) {
                    position.setPositionType(placeType);
                }

                message.setPosition(position);
            }

            // Recipients are attached only when the message type is non-blank, and each member's
            // user id must be numeric.
            if (!StringUtils.isBlank(type)) {
                Uri muUri = MessageManager.getMemberUri();
                ArrayList<DataHelper.GroupMember> members = DataHelper.GroupMember.queryMembersByMsg(muUri, context, msgId, ownerId);
                if (members != null && !members.isEmpty()) {
                    ArrayList<MessagePraise> userInfos = new ArrayList<MessagePraise>();
                    MessagePraise model;
                    for (DataHelper.GroupMember m : members) {
                        model = new MessagePraise();
                        userInfos.add(model);
                        model.setUserId(Long.parseLong(m.getMemberUserId()));
                        model.setName(m.getName());
                        model.setStatus(m.getStatus());
                        model.setAvatar(m.getAvatar());
                        model.setType(m.getType());
                        model.setUserType(m.getUType());
                    }
                    message.setToUsers(userInfos);
                    members.clear();
                }
            }

            // Each stored time event becomes a MessageTime with its type and time.
            ArrayList<DataHelper.TimeEvent> times = DataHelper.TimeEvent.queryByMessage(context, msgId, ownerId);
            if (times != null && !times.isEmpty()) {
                List<MessageTime> mtList = new ArrayList<MessageTime>();
                MessageTime messageTime;
                for (DataHelper.TimeEvent t : times) {
                    messageTime = new MessageTime();
                    mtList.add(messageTime);
                    messageTime.setType(t.getType());
                    messageTime.setSetTime(t.getTime());
                }
                message.setTimes(mtList);
                times.clear();
            }


            // This object is passed as the response listener for the add request.
            dataProcessor.requestAddMessage(message, ownerId, this);
        }
    }

    // The result tells the caller whether to go on building the body. isPrivate picks the
    // attachment table: IATTA_URI for private records, URI for group messages. Example: ls 100 and
    // -1 start one upload and return false; 100 and 100 return true; no attachments return true.
    // Any other ls also makes the result false without starting an upload.
    private boolean resendUnsent(String localMsgId, long id, boolean isPrivate, String targetId,
                                 String groupId, String extraA, String extraB) {
        Uri attaUri;
        if (isPrivate) {
            attaUri = CacheContract.Atta.IATTA_URI;
        } else {
            attaUri = CacheContract.Atta.URI;
        }

        // Returns true only when every attachment is uploaded (ls 100). Otherwise it uploads those
        // with ls == -1, marks each synced so it is not uploaded twice, and returns false so the
        // caller stops. The body is sent later from onResponse once an upload succeeds.
        ArrayList attas = DataHelper.Attachment.queryByMsgId(context, attaUri, localMsgId, targetId);
        boolean uploaded = true;
        if (attas != null && !attas.isEmpty()) {
            TransferManager dm;
            SendParams param;
            for (Object val : attas) {
                DataHelper.Attachment a = (DataHelper.Attachment) val;
                if (a.getLs() == -1) {
                    if (offlineSender == null) {
                        offlineSender = TransferManager.getInstance(context);
                    }

                    dm = offlineSender;
                    // Each upload gets its own SendParams, so its result in onResponse can be
                    // matched back to this message and attachment.
                    param = new SendParams();
                    param.setOwnerId(localMsgId);
                    param.setLocalId(id);
                    param.setTargetId(targetId);
                    param.setGroupId(groupId);
                    param.setServerId(a.getId());
                    param.setExtraA(extraA);
                    param.setExtraB(extraB);
                    param.setPrivate(isPrivate);
                    if (isPrivate) {
                        if (sentIdMap == null) {
                            sentIdMap = new HashMap<Long, Long>();
                        }
                    }
                    // A progress callback is passed only for private uploads; in both cases this
                    // object receives the result as onResponse type 768.
                    dm.upload(a.getLUri(), a.getName(), param, isPrivate ? this : null, this);
                    DataHelper.Attachment.markSynced(context, attaUri, a.getId());
                }
                // Uses the ls read before markSynced, so an attachment whose upload has just
                // started counts as not uploaded.
                uploaded &= a.getLs() == 100;
            }
            attas.clear();
        }
        return uploaded;
    }

    // Runs sendMessageBody on the pool for one group message.
    private final class SendNotifyTask implements Runnable {

        private String localMsgId;

        private String groupId;

        private String ownerId;

        public SendNotifyTask(String localMsgId, String groupId, String ownerId) {
            this.localMsgId = localMsgId;
            this.groupId = groupId;
            this.ownerId = ownerId;
        }

        @Override
        public final void run() {
            sendMessageBody(localMsgId, groupId, ownerId);
        }
    }

    // Positional wrapper: id, msgId, type, ownerId, content and extra fill sendMessage's notifyId,
    // localMsgId, groupId, contextId, userId and digest, in that order.
    private final class SendMessageTask implements Runnable {

        private long id;

        private String msgId;

        private String type;

        private String ownerId;

        private String content;

        private String extra;

        public SendMessageTask(long id, String msgId, String type, String ownerId, String content, String extra) {
            this.id = id;
            this.msgId = msgId;
            this.type = type;
            this.ownerId = ownerId;
            this.content = content;
            this.extra = extra;
        }

        @Override
        public final void run() {
            sendMessage(id, msgId, type, ownerId, content, extra);
        }
    }

    // Queues a private send on the pool; see SendMessageTask for how the arguments map onto
    // sendMessage.
    public final void submitSend(long id, String msgId, String type, String ownerId, String content, String extra) {
        executor.execute(new SendMessageTask(id, msgId, type, ownerId, content, extra));
    }

    // Handles two result types: 768 for attachment uploads and 2304 for sent chat messages; any
    // other type is ignored. It shares its lock with sendMessage, which it calls directly.
    @Override
    public final synchronized void onResponse(TransportResponse response) {
        ResponseHeader header = response.getHeader();
        switch (header.getType()) {
            case 768: {
                // 附件上传结果
                FileResponse r = (FileResponse) response.getData();
                TransferManager.RequestParam p = (TransferManager.RequestParam) header.getExtra();
                SendParams param = (SendParams) p.getValue();
                String localId = param.getOwnerId();
                boolean isPrivate = param.isPrivate();
                Uri attaUri;
                if (isPrivate) {
                    attaUri = CacheContract.Atta.IATTA_URI;
                    // The upload is finished, so its progress entry is dropped and getMappedId
                    // returns 0 for it again.
                    if (sentIdMap != null) {
                        sentIdMap.remove(param.getServerId());
                    }
                } else {
                    attaUri = CacheContract.Atta.URI;
                }

                String targetId = param.getTargetId();
                boolean success = false;
                // Success needs code 1 and a non-null file id. Anything else, including a null
                // response, is handled as a failure below.
                if (r != null && r.getCode() == 1) {
                    FileResponse.FileInfo fileInfo = r.getFile();
                    if (fileInfo != null && fileInfo.getId() != null) {
                        success = true;
                        String remark = fileInfo.getRemark();
                        // Stores the remote file id and ls 100, the state resendUnsent treats as
                        // uploaded. The row is found by the request key together with the local
                        // message id and the user.
                        ContentValues cv = new ContentValues(3);
                        cv.put("rUri", fileInfo.getId());
                        cv.put("ls", 100);
                        if (!StringUtils.isBlank(remark)) {
                            cv.put("rm", remark);
                        }
                        DataHelper.Attachment.updateByLocalUri(context, attaUri, p.getKey(), cv, localId, targetId);

                        // Each success retries the send. resendUnsent returns true only when no
                        // attachment is left below ls 100, so with several attachments only the
                        // final success sends the body.
                        if (!isPrivate) {
                            String groupId = param.getGroupId();
                            // 发送消息体
                            Uri qUri = MessageManager.buildMessageUri(groupId);
                            int lsCode = DataHelper.ChatMessage.getLocalStatus(context, qUri, localId, targetId);
                            // The group body is resent only while the message's local status is
                            // -12 or -13.
                            if (lsCode == -12 || lsCode == -13) {
                                sendMessageBody(localId, groupId, targetId);
                            }
                        } else {
                            sendMessage(param.getLocalId(), localId, param.getExtraA(), param.getExtraB(), targetId, null);
                        }
                    }
                }
                // On failure, the attachment is marked failed and its message hidden. For private
                // records the chain then moves on to the next record, so one failed upload does
                // not stop the rest.
                if (!success) {
                    DataHelper.Attachment.markFailedById(context, attaUri, param.getServerId());
                    if (!isPrivate) {
                        Uri qUri = MessageManager.buildMessageUri(param.getGroupId());
                        DataHelper.ChatMessage.markHidden(context, qUri, localId, targetId);
                    } else {
                        String type = param.getExtraA();
                        String contextId = param.getExtraB();
                        Uri qUri = IMManager.resolveUri(type, contextId);
                        DataHelper.MessageRecord.markHidden(context, qUri, localId, targetId);
                        if (!isUserChanged(targetId)) {
                            sendFromUri(qUri, param.getLocalId(), contextId, targetId);
                        }
                    }
                }
                break;
            }

            // After a chat message is sent, the context id is rebuilt the way sendMessage set it:
            // the group id for type 1008, the peer user id otherwise. The next record after the
            // reported timestamp is then sent, so private sends go out one after another.
            case 2304: {
                // 聊天消息发送结果
                IMManager.ChatSendParams chatParam = (IMManager.ChatSendParams) header.getExtra();
                String targetId = chatParam.getUserId();
                if (isUserChanged(targetId)) {
                    break;
                }
                MessageInfo message = chatParam.getMessage();
                String type = message.getType();
                String groupId = message.getGroupId();
                String contextId = "1008".equals(type) ? groupId : String.valueOf(message.getUserId());
                Uri qUri = IMManager.resolveUri(type, contextId);
                sendFromUri(qUri, chatParam.getTimestamp(), contextId, targetId);
                break;
            }
        }
    }

    // May be set to null to stop progress notifications.
    public final void setListener(CoreService.CallbackInvoker listener) {
        this.listener = listener;
    }

    // Handles only sys/readed publishes. It deletes the Ur rows whose msgId is in the batch,
    // filtered by the message's from-user id and by type. Extension type 1008 or 1009 is matched
    // as 3003, and a blank extension type filters by user only.
    @Override
    public final void onPublishComplete(MqttManager.PublishRequest request) {
        // 已读回执确认
        if ("sys/readed".equals(request.getTopic())) {
            ReadedBatch data = (ReadedBatch) request.getData();
            MessageInfo message = data.getMessage();
            String userId = String.valueOf(message.getFromUserId());
            ArrayList<String> msgIds = data.getUserIds();
            StringBuilder where = new StringBuilder();
            String type = message.getExtensionType();
            if ("1009".equals(type) || "1008".equals(type)) {
                type = "3003";
            }
            String[] selectionList;
            String[] selectionValues;
            if (!StringUtils.isBlank(type)) {
                selectionList = new String[]{"type", "userId"};
                selectionValues = new String[]{type, userId};
            } else {
                selectionList = new String[]{"userId"};
                selectionValues = new String[]{userId};
            }
            // DataHelper.buildSelection writes the clause into where and returns its arguments,
            // which the delete then uses.
            String[] selectionArgs = DataHelper.buildSelection(where, "msgId",
                    msgIds.toArray(new String[msgIds.size()]), selectionList,
                    selectionValues);
            context.getContentResolver().delete(CacheContract.Ur.URI,
                    where.toString(), selectionArgs);
        }
    }

    // Until this is called, syncReaded and ReadedSyncTask return without work.
    public final void setMqttManager(MqttManager mqttManager) {
        this.mqttManager = mqttManager;
    }

    // Order matters: ReadedSyncTask reads these columns by index.
    private static final String[] queryColumns = {
            "msgId",
            "type",
            "e1",
            "et"
    };

    private static final String UR_QUERY_ORDER = "type ASC,et ASC,e1 ASC";

    // Five placeholders, userId, st and three types, matching the argument array in
    // ReadedSyncTask.
    private static final String UR_QUERY_SELECTION = "userId=? AND st=? AND type IN (?,?,?)";

    // Empty body: calling it only forces class initialization, which creates the static thread
    // pool before its first use.
    public static void warmUp() {
    }

    // Pairs a published sys/readed message with the msgId values it lists (kept in userIds). It
    // travels as the publish data and comes back in onPublishComplete.
    private final class ReadedBatch {

        private MessageInfo message;

        private ArrayList<String> userIds;

        public final MessageInfo getMessage() {
            return message;
        }

        public final void setMessage(MessageInfo message) {
            this.message = message;
        }

        public final void setUserIds(ArrayList<String> userIds) {
            this.userIds = userIds;
        }

        public final ArrayList<String> getUserIds() {
            return userIds;
        }
    }

}
