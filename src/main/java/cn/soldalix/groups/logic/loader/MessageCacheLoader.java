/*
 * Loads cached messages for one suId and userId from the content provider on a background thread,
 * attaches each message's attachment rows, and hands the list to the loader's listeners.
 * loadInBackground runs queryMessages, which reads message rows under Ccm.CNO_URI plus suId and
 * then passes the distinct message ids to loadAttachments. setResult keeps the latest list in
 * result and delivers it only while the loader is started. onStartLoading registers one content
 * observer on the message URI and on the attachment URI, so a change under either forces a reload;
 * onReset unregisters it and drops the cached list. setSinceTime, called before a load, switches
 * from the capped query to the time-bounded one.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.FileResponse;

public final class MessageCacheLoader extends BaseLoader {
    /**
     * suId becomes the last path segment of the message URI and is also a selection argument;
     * userId filters both the message query and the attachment query.
     */
    private String suId;
    private String userId;

    private boolean fetchAttachments;

    /**
     * Created lazily in onStartLoading and registered for two URIs; non-null means it is currently
     * registered, which is how onStartLoading avoids registering twice and how onReset knows to
     * unregister.
     */
    private Loader<ArrayList<CachedMessage>>.ForceLoadContentObserver observer;

    /**
     * Last list stored by setResult; onStartLoading redelivers it at once and forces a new load
     * only when it is null or content has changed.
     */
    private ArrayList<CachedMessage> result;

    /**
     * Row cap used only when sinceTime is 0, where it is appended as a LIMIT clause to the sort
     * order.
     */
    private int limit = 20;

    /**
     * 0 selects the capped query ordered by score; any other value selects all rows with cTime at
     * or above it, with no cap.
     */
    private long sinceTime;

    /**
     * loadAttachments reads these columns by position 0 to 10, so msgId must stay first and type
     * second.
     */
    private static final String[] ATTACHMENT_PROJECTION = new String[] {
            "msgId",
            "type",
            "lUri",
            "rUri",
            "name",
            "size",
            "ls",
            "rm",
            "ex",
            "wTime",
            "dr",
    };

    /**
     * queryMessages reads the columns by position 0 to 10, so reordering the first eleven entries
     * changes which setter receives which column.
     */
    private static final String[] MSG_PROJECTION = new String[] {
            "msgId",
            "content",
            "sN",
            "fun",
            "score",
            "type",
            "name",
            "fuId",
            "isc",
            "ia",
            "tScore",
            "ia",
            "tScore",
    };

    public MessageCacheLoader(Context context, String suId, String userId) {
        super(context);
        this.suId = suId;
        this.userId = userId;
        this.fetchAttachments = true;
        this.context = context;
        // Asks the loader framework for at least 200 ms between successive loads, so a burst of
        // content notifications collapses into fewer queries.
        setUpdateThrottle(200);

    }

    private Context context;

    /**
     * Appends suId as one path segment to Ccm.CNO_URI; the same URI is queried in queryMessages
     * and observed, with descendants, in onStartLoading.
     */
    private Uri buildUri() {
        return Uri.withAppendedPath(CacheContract.Ccm.CNO_URI, suId);
    }

    @Override
    public void deliverResult(Object data) {
        // The background result arrives as Object; it is the list returned by queryMessages, which
        // is null when nothing matched.
        setResult((ArrayList<CachedMessage>) data);
    }

    private void setResult(ArrayList<CachedMessage> data) {
        // After a reset the list is no longer wanted, so it is emptied instead of being stored or
        // delivered.
        if (isReset()) {
            if (data != null) {
                data.clear();
            }
        } else {
            result = data;
            // While the loader is stopped the list is still kept in result, so the next
            // onStartLoading can deliver it without a query.
            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }

    /**
     * Fills each message's attachments from one query over all given ids. Rows of type "photo" are
     * grouped into one map and all other types into another, both keyed by msgId. A message with
     * any photo rows ends up holding only its photo list; otherwise it holds its other list, or
     * null. Example: m1 with one photo p and one file f gets [p]; m2 with only a file f2 gets
     * [f2].
     */
    private void loadAttachments(String[] msgIds, ArrayList<CachedMessage> messages) {
        Map<String, ArrayList<DataHelper.Attachment>> other = null;
        Map<String, ArrayList<DataHelper.Attachment>> photo = null;

        final StringBuilder builder = new StringBuilder();
        final String[] selectionArgs = DataHelper.buildSelection(builder, "msgId", msgIds,
                new String[]{"userId"},
                new String[]{userId});
        // Attachment rows whose status is 'd' are left out, matching the status filter on
        // messages.
        builder.append(" AND status NOT IN ('d')");

        Cursor cursor = null;
        final ContentResolver resolver = getContext().getContentResolver();
        try {
            cursor = resolver.query(CacheContract.Atta.CCATTA_URI, ATTACHMENT_PROJECTION, builder.toString(),
                    selectionArgs,
                    "msgId ASC,aId ASC,_id ASC");
            // other is created only when rows exist; if the cursor is null or empty both maps stay
            // null and the assignment step below is skipped.
            if ((cursor != null) && cursor.getCount() > 0) {
                other = new HashMap<String, ArrayList<DataHelper.Attachment>>();
                photo = null;

                while (cursor.moveToNext()) {
                    final String msgId = cursor.getString(0);
                    final String type = cursor.getString(1);

                    List<DataHelper.Attachment> attachments = null;
                    // The photo map is created on the first photo row; each later photo row looks
                    // up the existing list for its msgId.
                    if ("photo".equals(type)) {
                        if (photo == null) {
                            photo = new HashMap<String, ArrayList<DataHelper.Attachment>>();
                        } else {
                            attachments = photo.get(msgId);
                        }
                        if (attachments == null) {
                            attachments = new ArrayList<DataHelper.Attachment>();
                            photo.put(msgId, (ArrayList<DataHelper.Attachment>) attachments);
                        }
                    } else {
                        attachments = other.get(msgId);
                        if (attachments == null) {
                            attachments = new ArrayList<DataHelper.Attachment>();
                            other.put(msgId, (ArrayList<DataHelper.Attachment>) attachments);
                        }
                    }

                    final DataHelper.Attachment attachment = new DataHelper.Attachment();
                    attachment.setType(type);
                    attachment.setLUri(cursor.getString(2));
                    attachment.setRUri(cursor.getString(3));
                    attachment.setName(cursor.getString(4));
                    attachment.setSize(cursor.getString(5));
                    attachment.setLs(cursor.getInt(6));
                    attachment.setRm(cursor.getString(7));
                    attachment.setEx(cursor.getString(8));
                    attachment.setWTime(cursor.getLong(9));
                    attachment.setDr(cursor.getLong(10));

                    // The list is already stored in its map, so adding the attachment here is
                    // enough and no second put is needed.
                    attachments.add(attachment);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // At least one map has entries here, and other is non-null because it is created whenever
        // the cursor had rows.
        if (((other != null && !other.isEmpty()))
                || ((photo != null && !photo.isEmpty()))) {
            for (CachedMessage i : messages) {
                final String msgId = i.getMsgId();
                final ArrayList<DataHelper.Attachment> a = other.get(msgId);
                // Assigned first so that a message without photos still gets its non-photo list,
                // or null.
                i.setAttachments(a);
                if ((photo != null) && photo.containsKey(msgId)) {
                    final ArrayList<DataHelper.Attachment> a1 = photo.get(msgId);
                    // Thumbnail data is parsed only for a message with exactly one photo; with two
                    // or more photos the rm values are left unparsed.
                    if ((a1 != null) && (a1.size() == 1)) {
                        final DataHelper.Attachment attachment = a1.get(0);
                        final String rmValue = attachment.getRm();
                        if (!StringUtils.isBlank(rmValue)) {
                            attachment.setExtraObject(FileResponse.FileInfo.Thumbnails.parse(rmValue));
                        }
                    }

                    // Replaces the non-photo list set above, so photo attachments take precedence
                    // over the other types for the same message.
                    i.setAttachments(a1);
                }
            }

            // Only the maps are cleared; the lists themselves stay referenced by the messages.
            other.clear();
            if (photo != null) {
               photo.clear();
            }
        }
    }

    /**
     * Returns null when the query matches no usable rows; otherwise the messages come back in
     * cursor order.
     */
    private ArrayList<CachedMessage> queryMessages() {

        String selection;
        String[] selectionArgs;
        String orderBy = "score DESC ,cTime DESC";
        if (sinceTime == 0) {
            selection = "suId=? AND userId=? AND status NOT IN('d')";
            selectionArgs = new String[] {
                    suId,
                    userId,
            };

            // The row cap rides inside the sort-order string: with limit 20 the order becomes
            // "score DESC ,cTime DESC LIMIT 0,20", which gives the first 20 rows by score, then by
            // cTime.
            orderBy = "score DESC ,cTime DESC LIMIT 0," + limit;
        } else {
            // sinceTime is passed as a string argument and compared against cTime.
            selection = "suId=? AND userId=? AND status NOT IN('d') AND cTime>=?";
            selectionArgs = new String[] {
                    suId,
                    userId,
                    String.valueOf(sinceTime)
            };
        }

        ArrayList<CachedMessage> messages = null;
        ArrayList<String> msgIds = null;

        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(buildUri(), MSG_PROJECTION, selection,
                selectionArgs, orderBy);
        try {
            // DataHelper.getCount is used because the cursor can be null; a null or empty cursor
            // leaves both messages and msgIds null.
            if (DataHelper.getCount(cursor) > 0) {
                msgIds = new ArrayList<String>();
                messages = new ArrayList<CachedMessage>();

                while (cursor.moveToNext()) {
                    final String msgId = cursor.getString(0);
                    // Rows with a blank msgId are skipped entirely, so they produce neither a
                    // message nor an attachment lookup.
                    if(!StringUtils.isBlank(msgId)){
                        // Ids are de-duplicated for the attachment query, but every row still
                        // yields its own CachedMessage.
                        if (!msgIds.contains(msgId)) {
                            msgIds.add(msgId);
                        }
                        CachedMessage message = new CachedMessage();
                        messages.add(message);

                        message.setMsgId(cursor.getString(0));
                        message.setContent(cursor.getString(1));
                        message.setSenderName(cursor.getString(2));
                        message.setFun(cursor.getString(3));
                        message.setScore(cursor.getInt(4));
                        message.setType(cursor.getInt(5));//type
                        message.setName(cursor.getString(6));
                        message.setFuId(cursor.getString(7));
                        message.setIsc(cursor.getInt(8));
                        message.setIa(cursor.getInt(9));
                        message.setTScore(cursor.getInt(10));
                    }

                }
            }
            // Runs while the message cursor is still open; the finally block closes it only after
            // attachments are loaded.
            if (msgIds != null && (!msgIds.isEmpty()) && fetchAttachments) {
                loadAttachments(msgIds.toArray(new String[msgIds.size()]), messages);
            }
        } finally {
            DataHelper.closeQuietly(cursor);
        }
        return messages;
    }

    /**
     * 设置获取cts时间后的数据
     * */
    public void setSinceTime(long sinceTime) {
        // Read at the start of queryMessages, so it affects the next load; setting it back to 0
        // restores the capped query.
        this.sinceTime = sinceTime;
    }

    @Override
    public Object loadInBackground() {
        // Runs on the loader's worker thread; the returned list reaches deliverResult, which
        // routes it through setResult.
        return queryMessages();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Unregistering here matches the lazy registration in onStartLoading, so a later start
        // registers a fresh observer.
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        // Ensure the loader is stopped
        stopLoading();
        // The list is cleared as well as dropped, so anything still holding the delivered
        // reference sees it empty after a reset.
        if (result != null) {
            result.clear();
        }
        result = null;
    }

    @Override
    protected void onStartLoading() {
        // Redelivers the cached list at once, so a restarted screen has data before any reload
        // finishes.
        if (result != null) {
            setResult(result);
        }
        if (observer == null) {
            final ForceLoadContentObserver observer = new ForceLoadContentObserver();
            this.observer = observer;
            final ContentResolver resolver = getContext().getContentResolver();
            // notifyForDescendants is true, so changes under this suId's URI and anything under
            // the attachment URI both force a reload.
            resolver.registerContentObserver(buildUri(), true, observer);
            resolver.registerContentObserver(CacheContract.Atta.CCATTA_URI, true, observer);
        }
        // takeContentChanged reports notifications that arrived while the loader was stopped;
        // either that or having no list yet triggers a fresh query.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Stopping also cancels an in-flight load, so its result is not delivered while stopped.
        cancelLoad();
    }

    /**
     * Plain holder filled by queryMessages; attachments holds either the photo list or the
     * non-photo list chosen in loadAttachments, or null.
     */
    public static final class CachedMessage {
        private String msgId;

        private String content;

        private String fuId;

        private String senderName;

        private String fun;

        private int score;

        private String name;

        private int type;

        private ArrayList<DataHelper.Attachment> attachments;

        private int isc;
        private int ia;
        private int tScore;

        public final String getMsgId() {
            return msgId;
        }

        public final void setScore(int score) {
            this.score = score;
        }

        public final void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public final void setAttachments(ArrayList<DataHelper.Attachment> attachments) {
            this.attachments = attachments;
        }

        public final int getScore() {
            return score;
        }

        public final void setType(int type) {
            this.type = type;
        }

        public final void setContent(String content) {
            this.content = content;
        }

        public final ArrayList<DataHelper.Attachment> getAttachments() {
            return attachments;
        }

        public final void setFun(String fun) {
            this.fun = fun;
        }

        public final void setIsc(int isc) {
            this.isc = isc;
        }

        public final String getName() {
            return name;
        }

        public final void setIa(int ia) {
            this.ia = ia;
        }

        public final void setSenderName(String senderName) {
            this.senderName = senderName;
        }

        public final int getType() {
            return type;
        }

        public final void setTScore(int tScore) {
            this.tScore = tScore;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final int getIa() {
            return ia;
        }

        public final void setFuId(String fuId) {
            this.fuId = fuId;
        }

        public final int getTScore() {
            return tScore;
        }
    }

}
