/*
 * Loads the messages of one chat for one user from the content provider, links their attachment
 * rows to them and hands the list to the loader lifecycle. loadInBackground runs loadMessages,
 * which queries the message rows and then, when at least one message has an id, calls attachPhotos
 * to run a second query on the attachment table and match its rows back to the messages by id.
 * deliverResult goes through setResult, which clears and drops lists that arrive after a reset and
 * otherwise keeps them in results for redelivery. onStartLoading registers one observer on both
 * the chat URI and the attachment URI, so a change to either one triggers a reload. onReset
 * unregisters that observer and empties the cache.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.provider.DataHelper.Attachment;
import cn.soldalix.groups.logic.transport.data.FileResponse;

/**
 * A loader for one chat, one session type and one user; the three values are fixed at construction
 * and bound into every message query.
 */
public final class ChatMessageLoader extends BaseLoader {

    // Query projection for message.
    private static final String[] MESSAGE_PROJECTION = new String[] {
        "msgId",
        "content",
        "sN",
        "fun",
        "score",
        "type",
        "name",
        "fuId",
        "isc"
    };

    // Query projection for attachment.
    private static final String[] ATTACHMENT_PROJECTION = new String[] {
        "msgId",
        "type",
        "lUri",
        "rUri",
        "name",
        "size",
        "ls",
        "rm",
        "ex"
    };

    // Chat id.
    private String chatId;

    // User id.
    private String userId;

    // Fetch attachments.
    private boolean fetchAttachments;

    // Chat message list.
    private ArrayList<ChatMessage> results;

    // Start time.
    private long fromTime;

    /**
     * Session type; it is passed to the query as its decimal string form.
     */
    private int type;

    /**
     * Row limit for the first page only; time-bounded loads ignore it.
     */
    private int pageSize = 20; //每页显示条数

    /**
     * Used by loadMessages for its content resolver, while attachPhotos and the observer code use
     * getContext().
     */
    private Context context;

    /**
     * 实例化会话消息列表加载器。
     *
     * @param context 上下文环境.
     * @param chatId 聊天ID.
     * @param type  会话类别.
     * @param userId 注册用户ID.
     */
    public ChatMessageLoader(Context context, String chatId, int type, String userId) {
        super(context);
        this.fromTime = 0;
        this.chatId = chatId;
        this.type = type;
        this.userId = userId;
        this.fetchAttachments = true;
        this.context = context;

        // Limits reloads caused by content changes to at most one per 200 ms.
        setUpdateThrottle(200);
    }

    /**
     * 获取会话消息.
     *
     * @return 会话消息列表.
     */
    private ArrayList<ChatMessage> loadMessages() {
        // Highest score first, then newest first within equal scores.
        String sortOrder = "score DESC ,cTime DESC";

        // 过滤条件
        String selection;
        String[] selectionArgs;
        // 第一次加载只取前 pageSize 条，之后按开始时间取
        if (fromTime == 0) {
            // First-load mode: the page size rides in the sort-order string because this query
            // call has no separate limit argument; with pageSize 20 it reads "score DESC ,cTime
            // DESC LIMIT 0,20".
            selection = "cId=? AND userId=? AND type=? AND status NOT IN('d')";
            selectionArgs = new String[] { chatId, userId, String.valueOf(type) };
            sortOrder = "score DESC ,cTime DESC LIMIT 0," + pageSize;
        } else {
            // Once setFromTime is given a non-zero value, every row with cTime at or after that
            // value is returned, with no page limit; rows exactly at fromTime are included because
            // of >=.
            selection = "cId=? AND userId=? AND type=? AND status NOT IN('d') AND cTime>=?";
            selectionArgs = new String[] { chatId, userId, String.valueOf(type), String.valueOf(fromTime) };
        }

        ContentResolver cr = context.getContentResolver();

        // Message query against the chat's course URI; column indexes below follow
        // MESSAGE_PROJECTION.
        Cursor cursor = cr.query(CourseManager.courseUri(chatId), MESSAGE_PROJECTION,
                selection, selectionArgs, sortOrder);

        // Both lists stay null when the cursor has no rows, so the method then returns null, not
        // an empty list.
        ArrayList<ChatMessage> messages = null;
        ArrayList<String> messageIds = null;
        try {
            String messageId;

            int count = DataHelper.getCount(cursor);
            if (count > 0) {
                messageIds = new ArrayList<String>();
                messages = new ArrayList<ChatMessage>();

                while (cursor.moveToNext()) {
                    messageId = cursor.getString(0);
                    // Rows without a message id are skipped entirely and produce no ChatMessage.
                    if (StringUtils.isBlank(messageId)) {
                        continue;
                    }

                    // The id list keeps only the first occurrence of each id, but a repeated row
                    // still yields its own ChatMessage object.
                    if (!messageIds.contains(messageId)) {
                        messageIds.add(messageId);
                    }

                    ChatMessage message = new ChatMessage();
                    messages.add(message);

                    // Indexes 0 to 8 map one to one onto MESSAGE_PROJECTION; column 2 is stored as
                    // the sender name.
                    message.setMsgId(cursor.getString(0));
                    message.setContent(cursor.getString(1));
                    message.setSenderName(cursor.getString(2));
                    message.setFun(cursor.getString(3));
                    message.setScore(cursor.getInt(4));
                    message.setType(cursor.getInt(5));
                    message.setName(cursor.getString(6));
                    message.setFuId(cursor.getString(7));
                    message.setIsc(cursor.getInt(8));
                }
            }
            // Attachments are fetched only when at least one id was read and fetchAttachments is
            // true; the constructor sets it to true and nothing else in this class changes it.
            if (messageIds != null && !messageIds.isEmpty() && fetchAttachments) {
                attachPhotos(messageIds.toArray(new String[messageIds.size()]), messages);
            }
        } finally {
            // Runs after attachPhotos has opened and closed its own cursor, so the message cursor
            // is closed even if that second query throws.
            DataHelper.closeQuietly(cursor);
        }
        return messages;
    }

    /**
     * 设置会话消息列表.
     *
     * @param result 会话消息列表.
     */
    private void setResult(ArrayList<ChatMessage> result) {
        // Once the loader is reset, a late result is cleared and discarded so it is never cached
        // or delivered.
        if (isReset()) {
            // The Loader has been reset; ignore the result and invalidate the data.
            if (result != null) {
                result.clear();
            }

            return;
        }
        // Cached so onStartLoading can redeliver it without querying again.
        results = result;
        if (isStarted()) {
            // If the Loader is currently started, we can immediately deliver its results.
            super.deliverResult(result);
        }
    }

    // 关联附加内容
    private void attachPhotos(String[] messageIds, ArrayList<ChatMessage> messages) {
        // DataHelper.buildSelection writes a clause for the msgId and userId values into builder
        // and returns the arguments that go with it.
        StringBuilder builder = new StringBuilder();
        String[] args = DataHelper.buildSelection(builder, "msgId", messageIds,
                new String[] {"userId"},
                new String[] {userId});
        // Soft-deleted attachment rows, with status 'd', are excluded just as the messages are.
        builder.append(" AND status NOT IN ('d')");

        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor = null;
        HashMap<String, ArrayList<Attachment>> attachPhotoMap = null;
        HashMap<String, ArrayList<Attachment>> attachMap = null;
        try {
            // Sorting by msgId, then aId, then _id keeps each message's attachments in a stable
            // order within its list.
            cursor = cr.query(CacheContract.Atta.CATTA_URI, ATTACHMENT_PROJECTION,
                    builder.toString(), args, "msgId ASC,aId ASC,_id ASC"
                    );
            if (cursor != null && cursor.getCount() > 0) {
                // Created only when the cursor has rows, which is also the only case where the
                // non-photo branch below reads it.
                attachMap = new HashMap<String, ArrayList<Attachment>>();
                String messageId;
                String type;
                while (cursor.moveToNext()) {
                    messageId = cursor.getString(0);

                    type = cursor.getString(1);
                    ArrayList<Attachment> attachments;
                    //图片类型
                    if ("photo".equals(type)) {
                        if (attachPhotoMap == null) {
                            attachPhotoMap = new HashMap<String, ArrayList<Attachment>>();
                            attachments = null;
                        } else {
                            attachments = attachPhotoMap.get(messageId);
                        }
                        if (attachments == null) {
                            attachments = new ArrayList<Attachment>();
                            attachPhotoMap.put(messageId, attachments);
                        }
                    } else {
                        attachments = attachMap.get(messageId);
                        if (attachments == null) {
                            attachments = new ArrayList<Attachment>();
                            attachMap.put(messageId, attachments);
                        }
                    }

                    // Column indexes 2 to 8 follow ATTACHMENT_PROJECTION.
                    Attachment attachment = new Attachment();
                    attachment.setType(type);
                    attachment.setLUri(cursor.getString(2));
                    attachment.setRUri(cursor.getString(3));
                    attachment.setName(cursor.getString(4));
                    attachment.setSize(cursor.getString(5));
                    attachment.setLs(cursor.getInt(6));
                    attachment.setRm(cursor.getString(7));
                    attachment.setEx(cursor.getString(8));
                    attachments.add(attachment);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // With no attachment rows at all, the messages keep their null attachment lists.
        if ((attachMap == null || attachMap.isEmpty()) && (attachPhotoMap == null || attachPhotoMap.isEmpty())) {
            return;
        }

        for (ChatMessage message : messages) {
            String messageId = message.getMsgId();
            if (attachMap != null) {
                // Assigns null when a message has no non-photo attachments.
                message.setAttachments(attachMap.get(messageId));
            }

            if (attachPhotoMap == null || !attachPhotoMap.containsKey(messageId)) {
                continue;
            }

            // A photo list replaces any non-photo list set just above; for example, a message with
            // one photo and one file ends up holding only the photo.
            ArrayList<Attachment> attachPhotos = attachPhotoMap.get(messageId);
            // 只有一张图片时，解析其 rm 字段作为附加对象
            if (attachPhotos != null && attachPhotos.size() == 1) {
                Attachment attachPhoto = attachPhotos.get(0);
                String rm = attachPhoto.getRm();
                if (!StringUtils.isBlank(rm)) {
                    attachPhoto.setExtraObject(FileResponse.FileInfo.Thumbnails.parse(rm));
                }
            }
            message.setAttachments(attachPhotos);
        }

        // Clearing the maps removes only their entries; the lists already handed to the messages
        // stay intact. attachMap is non-null here because any rows that reach this point created
        // it.
        attachMap.clear();

        if (attachPhotoMap != null) {
            attachPhotoMap.clear();
        }
    }

    /**
     * 设置返回数据的开始时间.
     *
     * @param fromTime 开始时间.
     */
    public final void setFromTime(long fromTime) {
        // Only stores the value; it takes effect on the next load. Zero selects first-page mode,
        // and any other value selects the time-bounded query.
        this.fromTime = fromTime;
    }

    @Override
    public final void deliverResult(Object data) {
        // Raw cast; anything that is not an ArrayList throws ClassCastException, while null passes
        // through.
        setResult((ArrayList)data);
    }

    @Override
    public final Object loadInBackground() {
        // May return null when no message rows match.
        return loadMessages();
    }

    @Override
    protected final void onReset() {
        // Unregisters the observer before stopping and then clears the cache, so a reset loader
        // neither reacts to changes nor holds old data.
        super.onReset();
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }

        // Ensure the loader has been stopped.
        stopLoading();

        if (results != null) {
            results.clear();
        }
        results = null;
    }

    @Override
    protected final void onStartLoading() {
        // A cached result is redelivered first, and a reload is started only when content changed
        // or nothing is cached.
        if (results != null) {
            // If we currently have a result available, deliver it immediately.
            setResult(results);
        }

        // Start watching for changes in the app data
        if (observer == null) {
            // One observer with descendant notification covers both the chat's course URI and the
            // attachment URI, so changes to messages or attachments both trigger a reload.
            observer = new ForceLoadContentObserver();
            ContentResolver cr = getContext().getContentResolver();
            cr.registerContentObserver(CourseManager.courseUri(chatId), true, observer);
            cr.registerContentObserver(CacheContract.Atta.CATTA_URI, true, observer);
        }

        // When the last load returned null, results stays null and every start queries again.
        if (takeContentChanged() || results == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        super.onStopLoading();
        // Cancels any load in progress when the loader stops.
        cancelLoad();
    }

    /**
     * Non-null exactly while it is registered: it is created in onStartLoading and set back to
     * null in onReset.
     */
    private ForceLoadContentObserver observer;

    /**
     * 会话消息实体类.
     */
    public final static class ChatMessage {
        /**
         * Field values are copied straight from the message projection columns in loadMessages.
         */
        private String msgId;
        private String content;
        private String fun;
        private String fuId;
        private String senderName;
        private int score;
        private int type;
        private int isc;

        /**
         * Holds either the message's photo list or its non-photo list, never both, and is null
         * when neither exists.
         */
        private ArrayList<Attachment> attachments;
        private String name;

        public final String getMsgId() {
            return msgId;
        }

        public final void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public final void setContent(String content) {
            this.content = content;
        }

        public final String getContent() {
            return content;
        }

        public final String getSenderName() {
            return senderName;
        }

        public final void setSenderName(String senderName) {
            this.senderName = senderName;
        }

        public final ArrayList<Attachment> getAttachments() {
            return attachments;
        }

        public final void setAttachments(ArrayList<Attachment> attachments) {
            this.attachments = attachments;
        }

        public final void setType(int type) {
            this.type = type;
        }

        public final int getScore() {
            return score;
        }

        public final void setScore(int score) {
            this.score = score;
        }

        public final String getFun() {
            return fun;
        }

        public final void setFun(String fun) {
            this.fun = fun;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final String getName() {
            return name;
        }

        public final void setFuId(String fuId) {
            this.fuId = fuId;
        }

        public final String getFuId() {
            return fuId;
        }

        public final void setIsc(int isc) {
            this.isc = isc;
        }

        public final int getIsc() {
            return isc;
        }
    }
}
