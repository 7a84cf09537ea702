/*
 * Loads a page of group messages for one user from a content provider, then enriches them with
 * follow-up queries chosen by message type and by the sync flags given at construction.
 * loadMessages builds its WHERE clause and arguments through buildSelection and
 * buildSelectionArgs, which the nested subclasses override together with getMessageUri to change
 * the filter or the source URI; each pair must agree on placeholder count. Results pass through
 * deliverResults, which caches them and forwards only while started. onStartLoading watches
 * several URIs with a single observer, and takeContentChanged keeps a rolled-back change pending
 * so it still triggers the next load.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;

import java.util.ArrayList;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageRecordQuery;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;

public class MessageLoader extends BaseLoader {

    /**
     * Array order fixes the cursor indexes read in loadMessages, from msgId at 0 to smName at 23;
     * adding or moving a column means shifting those reads.
     */
    protected final static String[] columns = {
        "msgId", "fuId", "fun", "fua", "content", "cTime",
        "ls", "type", "title", "et", "ex", "tName", "readed", "rc",
        "lc", "gName", "gNo", "cId", "cName", "revC", "score", "bh", "fcId", "smName"
    };
    private String groupId;
    private String userId;
    private String ownerId;
    /**
     * Each sync flag gates one enrichment call on the messages collected in others inside
     * loadMessages; syncUser is set to true by the constructor and nothing here changes it.
     */
    private boolean syncGroup;
    private boolean syncDirect;
    private boolean syncSubscribe;
    private boolean syncAttachments;
    private boolean syncUser;
    /**
     * -1 means no lower time bound, which makes loadMessages fetch only the 20 newest rows; any
     * value from 0 up switches to loading every row at or after that time.
     */
    private long cursorTime = -1;
    private String cursorId;
    private ArrayList<MessageDetail> results;
    /**
     * Set by rollbackContentChanged and consumed by the next takeContentChanged, so a change seen
     * during a cancelled load still causes a reload.
     */
    private boolean contentChangedRollback;
    private Loader<ArrayList<MessageDetail>>.ForceLoadContentObserver observer;
    private Uri messageUri;
    private Uri groupUri;
    private Uri attachmentUri;
    private Uri readUri;
    private boolean enabled;
    /** 类型根据过滤器 */
    private String[] typeFilters;
    private String[] excludeTypes;

    /**
     * Passed only to fillRecentRecords.
     */
    private ArrayList<String> excludedIds;

    private MessageRecordQuery.ChatItemSupplier chatItemSupplier;
    private MessageRecordQuery.ReceiptSupplier receiptSupplier;
    private MessageRecordQuery.MediaSupplier mediaSupplier;

    public MessageLoader(Context context, String ownerId, String groupId, String userId,
                         boolean syncGroup, boolean syncDirect, boolean syncSubscribe, boolean syncAttachments) {
        super(context);
        this.ownerId = ownerId;
        this.groupId = groupId;
        this.userId = userId;
        this.syncGroup = syncGroup;
        this.syncDirect = syncDirect;
        this.syncSubscribe = syncSubscribe;
        this.syncAttachments = syncAttachments;
        this.syncUser = true;
        messageUri = MessageManager.buildMessageUri(groupId);
        // groupUri and attachmentUri are both the reply URI; each is watched for changes and
        // handed to different fill calls.
        groupUri = MessageManager.getReplyUri();
        attachmentUri = MessageManager.getReplyUri();
        readUri = MessageManager.getMemberUri();
        setUpdateThrottle(200);
    }

    protected final String getGroupId() {
        return groupId;
    }

    public final void setChatItemSupplier(MessageRecordQuery.ChatItemSupplier supplier) {
        chatItemSupplier = supplier;
    }

    public final void setReceiptSupplier(MessageRecordQuery.ReceiptSupplier supplier) {
        receiptSupplier = supplier;
    }

    public final void setMediaSupplier(MessageRecordQuery.MediaSupplier supplier) {
        mediaSupplier = supplier;
    }

    public final void setCursor(String cursorId, long cursorTime) {
        this.cursorId = cursorId;
        this.cursorTime = cursorTime;
    }

    public final void setExcludedIds(ArrayList<String> excludedIds) {
        this.excludedIds = excludedIds;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setTypeFilters(final String[] types) {
        this.typeFilters = types;
    }

    protected final String getUserId() {
        return userId;
    }

    /**
     * Replaces the cached list without delivering it; onStartLoading hands it out on the next
     * start.
     */
    public final void setResults(ArrayList<MessageDetail> results) {
        this.results = results;
    }

    public final void setExcludeTypes(String[] excludeTypes) {
        this.excludeTypes = excludeTypes;
    }

    protected Uri getMessageUri() {
        return messageUri;
    }

    /**
     * Lists arriving after reset are cleared and dropped; otherwise the list is cached even when
     * stopped so onStartLoading can redeliver it.
     */
    public final void deliverResults(ArrayList<MessageDetail> results) {
        if (isReset()) {
            if (results != null) {
                results.clear();
            }
            return;
        }
        this.results = results;

        if (isStarted()) {
            super.deliverResult(results);
        }
    }

    /**
     * typeFilters take precedence: when both filters are set, excludeTypes is ignored here and in
     * buildSelectionArgs. The last condition hides ids listed in DMIds for this user, which is why
     * a second userId argument is needed.
     */
    protected String buildSelection() {
        final StringBuilder sb = new StringBuilder();
        sb.append("gNo=?");
        // buildSelectionArgs copies each filter type into its own argument, so appendInClause has
        // to add one placeholder per type.
        if (typeFilters != null && typeFilters.length > 0) {
            sb.append(" AND type");
            DataHelper.appendInClause(typeFilters.length, sb);
        } else if (excludeTypes != null && excludeTypes.length > 0) {
            sb.append(" AND (");
            sb.append("type");
            if (excludeTypes.length == 1) {
                sb.append("!=?");
            } else {
                sb.append(" NOT");
                DataHelper.appendInClause(excludeTypes.length, sb);
            }

            // SQL treats both type!=? and NOT IN as unknown for a NULL type, so this keeps untyped
            // messages that the exclusion alone would drop.
            sb.append(" OR type IS NULL");
            sb.append(")");
        }
        sb.append(" AND userId=?");
        sb.append(" AND status NOT IN ('d')");
        sb.append(" AND msgId NOT IN (SELECT msgId FROM DMIds WHERE userId=?)");
        return sb.toString();
    }

    /**
     * Arguments follow the placeholder order of buildSelection: groupId, the filter types, then
     * userId twice, once for the userId column and once for the DMIds subquery. For example
     * excludeTypes "1034","1031" gives groupId, "1034", "1031", userId, userId.
     */
    protected String[] buildSelectionArgs() {
        final String[] selectionArgs;
        if (typeFilters != null && typeFilters.length > 0
                || (excludeTypes != null && excludeTypes.length > 0)) {
            if (typeFilters != null && typeFilters.length > 0) {
                selectionArgs = new String[typeFilters.length + 3];
                selectionArgs[0] = groupId;
                System.arraycopy(typeFilters, 0, selectionArgs, 1, typeFilters.length);
                selectionArgs[selectionArgs.length - 2] = userId;
                selectionArgs[selectionArgs.length - 1] = userId;
            } else {
                selectionArgs = new String[excludeTypes.length + 3];
                selectionArgs[0] = groupId;
                System.arraycopy(excludeTypes, 0, selectionArgs, 1, excludeTypes.length);
                selectionArgs[selectionArgs.length - 2] = userId;
                selectionArgs[selectionArgs.length - 1] = userId;
            }
        } else {
            selectionArgs = new String[]{groupId, userId, userId};
        }
        return selectionArgs;
    }

    public final ArrayList<MessageDetail> loadMessages() {

        ArrayList<MessageDetail> results = new ArrayList<MessageDetail>();
        Cursor cursor = null;

        ArrayList<String> others = null;
        ArrayList<String> interactions = null;
        ArrayList<String> notifyRecords = null;
        ArrayList<String> deliveryRecords = null;
        try {
            // With a cursor time, load everything from that time on; otherwise only the latest page.
            if (cursorTime > -1) {
                final String sel = buildSelection();
                final String[] args = buildSelectionArgs();
                // The time bound goes last because cTime>=? is appended after the whole selection;
                // three base arguments become four.
                final String[] argsExpand = new String[args.length + 1];
                System.arraycopy(args, 0, argsExpand, 0, args.length);
                argsExpand[argsExpand.length - 1] = String.valueOf(cursorTime);
                cursor = getContext().getContentResolver().query(
                        getMessageUri(), columns, sel + " AND cTime>=?", argsExpand,
                        "cTime DESC,msgId DESC");
            } else {
                cursor = getContext().getContentResolver().query(
                        getMessageUri(), columns, buildSelection(), buildSelectionArgs(),
                        "cTime DESC,msgId DESC LIMIT 20");
            }
            // The id lists are created only when rows exist; they stay null on an empty cursor,
            // and every fill step below checks for that.
            if (DataHelper.getCount(cursor) > 0) {
                others = new ArrayList<String>();
                notifyRecords = new ArrayList<String>();
                interactions = new ArrayList<String>();
                deliveryRecords = new ArrayList<String>();
                MessageDetail m;
                String id;
                while (cursor.moveToNext()) {
                    m = new MessageDetail();
                    results.add(m);

                    id = cursor.getString(0);
                    m.setMsgId(id);

                    m.setFromUserId(cursor.getString(1));
                    m.setFromUserName(cursor.getString(2));
                    m.setFromUserAvatar(cursor.getString(3));
                    m.setContent(cursor.getString(4));
                    m.setCreateTime(cursor.getLong(5));
                    m.setLocalStatus(cursor.getInt(6));
                    m.setType(cursor.getString(7));
                    m.setTitle(cursor.getString(8));
                    m.setExtensionType(cursor.getString(9));
                    m.setExtension(cursor.getString(10));
                    m.setBusinessName(cursor.getString(11));
                    m.setReaded(cursor.getInt(12));
                    m.setReadCount(cursor.getInt(13));
                    m.setLikeCount(cursor.getInt(14));
                    m.setGroupName(cursor.getString(15));
                    m.setGroupNumber(cursor.getString(16));
                    m.setCategoryId(cursor.getString(17));
                    m.setCategoryName(cursor.getString(18));
                    m.setReviewCount(cursor.getInt(19));
                    m.setScore(cursor.getInt(20));
                    m.setBehavior(cursor.getString(21));
                    m.setFromClientId(cursor.getString(22));
                    m.setSourceMsgFromUserName(cursor.getString(23));

                    // Group message ids by type so each kind gets its own extra data below.
                    if ("1040".equals(m.getType())) {
                        deliveryRecords.add(id);
                    }
                    // Type "1040" is checked apart from this chain, so a 1040 id lands in both
                    // deliveryRecords and others, while 1034 and 1031 ids go only to their own
                    // lists.
                    if ("1034".equals(m.getType())) {
                        notifyRecords.add(id);
                    } else if ("1031".equals(m.getType())) {
                        interactions.add(id);
                    } else {
                        others.add(id);
                    }
                }
            }
        } finally {
            DataHelper.closeQuietly(cursor);
        }

        String[] ids;
        // Every fill call receives the whole results list along with one category's ids;
        // fillMessageContents runs whenever this category is non-empty, the others only when their
        // flag is set.
        if (others != null && !others.isEmpty()) {
            ids = others.toArray(new String[others.size()]);
            final Context c = getContext();

            MessageRecordQuery.fillMessageContents(c, CacheContract.Atta.URI, ids, userId, results, chatItemSupplier);
            if (syncDirect) {
                MessageRecordQuery.fillMessageExtras(c, attachmentUri, ids, userId, results, receiptSupplier);
            }
            if (syncGroup) {
                // Unlike its neighbours, this call takes no id array and receives excludedIds
                // instead.
                MessageRecordQuery.fillRecentRecords(c, groupUri, userId, results, false, mediaSupplier, excludedIds);
            }
            if (syncSubscribe) {
                MessageRecordQuery.fillSenderNames(c, readUri, ids, userId, results);
            }
            if (syncAttachments) {
                MessageRecordQuery.fillSystemMessages(c, groupUri, ids, userId, results, mediaSupplier);
            }
            if (syncUser) {
                MessageRecordQuery.fillReadStatus(c, CacheContract.Mp.URI, ids, userId, results);
            }
            others.clear();
        }

        if (notifyRecords != null && !notifyRecords.isEmpty()) {
            ids = notifyRecords.toArray(new String[notifyRecords.size()]);
            MessageRecordQuery.fillNotifyRecords(getContext(), getMessageUri(), ids, userId, results);
        }
        if (interactions != null && !interactions.isEmpty()) {
            ids = interactions.toArray(new String[interactions.size()]);
            MessageRecordQuery.fillInteractionRecords(getContext(), getMessageUri(), ids, userId, results);
        }
        // Delivery messages get their attachments from the Ad URI before their delivery records
        // are filled.
        if (deliveryRecords != null && !deliveryRecords.isEmpty()) {
            ids = deliveryRecords.toArray(new String[deliveryRecords.size()]);
            MessageRecordQuery.fillAttachments(getContext(), CacheContract.Ad.URI, ids, userId, results);
            MessageRecordQuery.fillDeliveryRecords(getContext(), getMessageUri(), ids, userId, results);
        }

        // An empty cursor still yields an empty, non-null list, so an empty page counts as cached
        // and does not force a reload on the next start.
        return results;
    }

    @Override
    public void deliverResult(Object data) {
        @SuppressWarnings("unchecked")
        final ArrayList<MessageDetail> results = (ArrayList<MessageDetail>)data;
        deliverResults(results);
    }

    @Override
    public Object loadInBackground() {
        return loadMessages();
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        stopLoading();
        if (results != null) {
            results.clear();
        }
        results = null;
    }

    @Override
    protected void onStartLoading() {
        // Redelivers before registering, then forces a load only on a pending change or when
        // nothing is cached.
        if (results != null) {
            deliverResults(results);
        }
        if (observer == null) {
            observer = new Loader.ForceLoadContentObserver();
            final ContentResolver resolver = getContext().getContentResolver();
            // One observer covers the attachment table, the message URI that subclasses may
            // replace, the reply URI and the member URI, all including descendant URIs.
            resolver.registerContentObserver(CacheContract.Atta.URI, true, observer);
            resolver.registerContentObserver(getMessageUri(), true, observer);
            resolver.registerContentObserver(attachmentUri, true, observer);
            resolver.registerContentObserver(groupUri, true, observer);
            resolver.registerContentObserver(readUri, true, observer);
        }
        if (takeContentChanged() || results == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    public void rollbackContentChanged() {
        super.rollbackContentChanged();
        contentChangedRollback = true;
    }

    @Override
    public boolean takeContentChanged() {
        // When the rollback flag is set the || short-circuits, so the base change flag is not
        // consumed on that call and stays set for a later one.
        boolean changed = contentChangedRollback || super.takeContentChanged();
        contentChangedRollback = false;
        return changed;
    }

    /**
     * Changes only the source URI; the base constructor builds messageUri from groupId without
     * calling getMessageUri, so the uri field is assigned before any overridden call can read it.
     */
    public static class UriLoader extends MessageLoader {
        private Uri uri;

        public UriLoader(Context context, String ownerId, String groupId, String userId,
                         boolean syncGroup, boolean syncDirect, boolean syncSubscribe,
                         boolean syncAttachments, Uri uri) {
            super(context, ownerId, groupId, userId,
                    syncGroup, syncDirect, syncSubscribe, syncAttachments);
            this.uri = uri;
        }

        @Override
        protected final Uri getMessageUri() {
            return uri;
        }
    }

    public static final class Type1019Loader extends UriLoader {
        public Type1019Loader(Context context, String ownerId, String groupId, String userId,
                              boolean syncGroup, boolean syncDirect, boolean syncSubscribe,
                              boolean syncAttachments, Uri uri) {
            super(context, ownerId, groupId, userId,
                    syncGroup, syncDirect, syncSubscribe, syncAttachments, uri);
        }

        @Override
        protected final String buildSelection() {
            final StringBuilder sb = new StringBuilder();
            sb.append("gNo").append("=?");
            sb.append(" AND ");
            sb.append("type").append("=?");
            sb.append(" AND ");
            sb.append("userId=?");
            sb.append(" AND ");
            sb.append("status NOT IN ('d')");
            return sb.toString();
        }

        @Override
        protected final String[] buildSelectionArgs() {
            return new String[]{getGroupId(), "1019", getUserId()};
        }
    }

    public static final class KeywordLoader extends MessageLoader {
        private String fuId;
        private Uri uri;
        private String contentKeyword;

        public KeywordLoader(Context context, String ownerId, String groupId, String userId,
                             boolean syncGroup, boolean syncDirect, boolean syncSubscribe,
                             boolean syncAttachments, String fuId, Uri uri) {
            super(context, ownerId, groupId, userId,
                    syncGroup, syncDirect, syncSubscribe, syncAttachments);
            this.fuId = fuId;
            this.uri = uri;
        }

        public final void setContentKeyword(String keyword) {
            contentKeyword = keyword;
        }

        @Override
        protected final Uri getMessageUri() {
            return uri;
        }

        @Override
        protected final String buildSelection() {
            final String selection = StringUtils.isBlank(contentKeyword) ?
                    "gNo=? AND fuId=? AND userId=? AND status NOT IN ('d')" +
                            " AND msgId NOT IN (SELECT msgId FROM DMIds WHERE userId=?)" :
                    "gNo=? AND fuId=? AND content LIKE ? AND userId=? AND status NOT IN ('d')" +
                            " AND msgId NOT IN (SELECT msgId FROM DMIds WHERE userId=?)";
            return selection;
        }

        @Override
        protected final String[] buildSelectionArgs() {
            final String[] selectionArgs = StringUtils.isBlank(contentKeyword) ?
                    new String[]{getGroupId(), fuId, getUserId(), getUserId()} :
                    new String[]{getGroupId(), fuId, DataHelper.toLikePattern(contentKeyword), getUserId(), getUserId()};
            return selectionArgs;
        }
    }

    public static final class UserLoader extends MessageLoader {
        private Uri uri;

        public UserLoader(Context context, String ownerId, String groupId, String userId, Uri uri) {
            // All four constructor flags are false, but syncUser stays true, so the messages in
            // others still get fillMessageContents and fillReadStatus.
            super(context, ownerId, groupId, userId, false, false, false, false);
            this.uri = uri;
        }

        @Override
        protected final Uri getMessageUri() {
            return uri;
        }

        @Override
        protected final String buildSelection() {
            // Filters by userId and status alone, without gNo or the DMIds check, so groupId plays
            // no part in this query.
            final String selection = "userId=? AND status NOT IN ('d')";
            return selection;
        }

        @Override
        protected final String[] buildSelectionArgs() {
            final String[] selectionArgs = new String[]{getUserId()};
            return selectionArgs;
        }
    }
}
