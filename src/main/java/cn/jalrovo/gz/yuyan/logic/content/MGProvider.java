package cn.jalrovo.gz.yuyan.logic.content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.SystemClock;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.MainDbHelper;
import cn.soldalix.groups.logic.provider.MsgCacheDbHelper;
import cn.soldalix.groups.logic.CourseCollegeManager;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.util.TableUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Content provider for the app's main database, with the message cache file attached to the same
 * connection. A URI is routed by its match code: the high byte (match >> 8) indexes tableNames and
 * the low byte picks a variant of that table family. Insert, update and delete notify observers on
 * the request URI when rows change, unless the DB_NOTICE_NO marker is present.
 */
public class MGProvider extends ContentProvider {

    /**
     * Every route below is registered under this authority. A URI with another authority matches
     * nothing and ends in UnknownUriException.
     */
    private static final String AUTHORITY = "cn.jalrovo.gz.yuyan";

    // Marker (as a value key or as the last selection argument) that suppresses the change notification
    private static final String DB_NOTICE_NO = "d'n";

    /**
     * Codes are laid out as (index << 8) + variant. For example, MESSAGE_PS = (4 << 8) + 2 = 1026,
     * and 1026 >> 8 = 4 selects "Message" in tableNames.
     */
    protected static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    /**
     * Index 0 of tableNames, so this code maps to "LoginAccount".
     */
    private static final int LATEST_VERSION = 0;
    private static final int USER = 1 << 8;
    private static final int GROUP = 2 << 8;
    private static final int MY_GROUP_RELATION = (2 << 8) + 1;
    private static final int GROUP_RELATION = 3 << 8;
    private static final int MESSAGE = 4 << 8;
    private static final int MESSAGE_ITEM = (4 << 8) + 1;
    private static final int MESSAGE_PS = (4 << 8) + 2;
    private static final int MESSAGE_SUB = (4 << 8) + 3;
    private static final int ATTACHMENT = 5 << 8;
    private static final int ATTACHMENT_IM = (5 << 8) + 1;
    private static final int ATTACHMENT_COURSE = (5 << 8) + 2;
    private static final int ATTACHMENT_C_COURSE = (5 << 8) + 3;
    private static final int ATTACHMENTS = (5 << 8) + 4;
    private static final int REPLY = 6 << 8;
    private static final int REPLY_COURSE = (6 << 8) + 1;
    private static final int REPLY_C_COURSE = (6 << 8) + 2;
    private static final int REPLY_ITEMS = (6 << 8) + 3;
    private static final int MSG_MEMBER = 7 << 8;
    private static final int MSG_MEMBER_ITEMS = (7 << 8) + 1;
    private static final int GROUP_APP_RELATION = 8 << 8;
    private static final int GROUP_APP_RELATION_APP = (8 << 8) + 1;
    private static final int META_DATA = 9 << 8;
    private static final int IM_SESSION = 10 << 8;
    private static final int IS_UPDATE_OR_INSERT = (10 << 8) + 1;
    private static final int IS_JOIN_LAST_MSG = (10 << 8) + 2;
    private static final int IS_JOIN_LAST_MB = (10 << 8) + 3;
    private static final int IM_MSG = 11 << 8;
    private static final int IM_MSG_ITEM = (11 << 8) + 1;
    private static final int IM_MSG_ALL = (11 << 8) + 2;
    private static final int IM_MSG_ALL_ITEM = (11 << 8) + 3;
    private static final int IM_GNO_MSG_ALL = (11 << 8) + 4;
    private static final int IM_GNO_MSG_ALL_ITEM = (11 << 8) + 5;
    private static final int IM_GNO_MB_ALL = (11 << 8) + 6;
    private static final int IM_GNO_MB_ALL_ITEM = (11 << 8) + 7;
    private static final int IM_MB = (11 << 8) + 8;
    private static final int IM_MB_ALL = (11 << 8) + 9;
    private static final int IM_MB_ALL_ITEM = (11 << 8) + 10;
    private static final int IM_MB_ITEM = (11 << 8) + 11;
    private static final int PRAISE = 12 << 8;
    private static final int PRAISE_ITEMS = (12 << 8) + 1;
    private static final int NOTIFY = 13 << 8;
    private static final int NOTIFY_ITEMS = (13 << 8) + 1;
    private static final int UNREAD = 14 << 8;
    private static final int UNREAD_ITEMS = (14 << 8) + 1;
    private static final int UR_ITEM = (14 << 8) + 2;
    private static final int UR_UPDATE_OR_INSERT = (14 << 8) + 3;
    private static final int UR_GROUP_BY = (14 << 8) + 4;
    private static final int UR_ITEM_GROUP_BY_SUBSCRIBER_NO = (14 << 8) + 5;
    private static final int UR_ITEM_UPDATE_SUBSCRIBER = (14 << 8) + 6;
    private static final int C_MESSAGE = 15 << 8;
    private static final int C_MESSAGE_ITEM = (15 << 8) + 1;
    private static final int C_C_MESSAGE = 16 << 8;
    private static final int C_C_MESSAGE_ITEM = (16 << 8) + 1;
    /**
     * 153 lies past the end of tableNames. This code must never be added to the shared case lists
     * that index tableNames[code]; only query handles it, through its own branch.
     */
    private static final int TABLE_NAMES = 153 << 8;
    private static final int MSG_CACHE = 17 << 8;
    private static final int MSG_CACHE_S_MSG = (17 << 8) + 1;
    private static final int P_MEMO_INFO = 18 << 8;
    private static final int S_MSG = 19 << 8;
    private static final int WMR_MSG = 20 << 8;
    private static final int MP_ITEM = 21 << 8;
    private static final int APP_ITEM = 22 << 8;
    private static final int DMI_ITEM = 23 << 8;
    private static final int MTI_ITEM = 24 << 8;
    private static final int LCH_ITEM = 25 << 8;
    private static final int AD_ITEM = 26 << 8;

    static {
        // NO_MATCH is -1, and -1 >> 8 stays -1. Every switch therefore reaches its default and
        // throws before tableNames is indexed with it.
        uriMatcher.addURI(AUTHORITY, "la", LATEST_VERSION);
        uriMatcher.addURI(AUTHORITY, "u", USER);
        uriMatcher.addURI(AUTHORITY, "g", GROUP);
        uriMatcher.addURI(AUTHORITY, "g/my_r",
                MY_GROUP_RELATION);
        uriMatcher.addURI(AUTHORITY, "gr", GROUP_RELATION);
        uriMatcher.addURI(AUTHORITY, "m", MESSAGE);
        uriMatcher.addURI(AUTHORITY, "m/gno/*", MESSAGE_ITEM);
        uriMatcher.addURI(AUTHORITY, "m/ps", MESSAGE_PS);
        uriMatcher.addURI(AUTHORITY, "m/sub", MESSAGE_SUB);
        uriMatcher.addURI(AUTHORITY, "atta", ATTACHMENT);
        uriMatcher.addURI(AUTHORITY, "iatta", ATTACHMENT_IM);
        uriMatcher.addURI(AUTHORITY, "catta", ATTACHMENT_COURSE);
        uriMatcher.addURI(AUTHORITY, "ccatta", ATTACHMENT_C_COURSE);
        uriMatcher.addURI(AUTHORITY, "atta/gno/*", ATTACHMENTS);
        uriMatcher.addURI(AUTHORITY, "r", REPLY);
        uriMatcher.addURI(AUTHORITY, "cr", REPLY_COURSE);
        uriMatcher.addURI(AUTHORITY, "ccr", REPLY_C_COURSE);
        uriMatcher.addURI(AUTHORITY, "r/gno/*", REPLY_ITEMS);
        uriMatcher.addURI(AUTHORITY, "mm", MSG_MEMBER);
        uriMatcher
                .addURI(AUTHORITY, "mm/gno/*", MSG_MEMBER_ITEMS);
        uriMatcher.addURI(AUTHORITY, "gar", GROUP_APP_RELATION);
        uriMatcher.addURI(AUTHORITY, "gar/app",
                GROUP_APP_RELATION_APP);
        uriMatcher.addURI(AUTHORITY, "mt", META_DATA);
        uriMatcher.addURI(AUTHORITY, "is", IM_SESSION);
        uriMatcher.addURI(AUTHORITY, "is/update_or_insert",
                IS_UPDATE_OR_INSERT);
        uriMatcher.addURI(AUTHORITY, "is/join_last_msg",
                IS_JOIN_LAST_MSG);
        uriMatcher.addURI(AUTHORITY, "is/join_last_mb",
                IS_JOIN_LAST_MB);
        uriMatcher.addURI(AUTHORITY, "im", IM_MSG);
        uriMatcher.addURI(AUTHORITY, "im/limit/#", IM_MSG_ITEM);
        uriMatcher.addURI(AUTHORITY, "im/a", IM_MSG_ALL);
        uriMatcher.addURI(AUTHORITY, "im/a/limit/#",
                IM_MSG_ALL_ITEM);
        uriMatcher.addURI(AUTHORITY, "im/gno/*", IM_GNO_MSG_ALL);
        uriMatcher.addURI(AUTHORITY, "im/gno/*/limit/#",
                IM_GNO_MSG_ALL_ITEM);
        uriMatcher.addURI(AUTHORITY, "im/gno_a/*", IM_GNO_MB_ALL);
        uriMatcher.addURI(AUTHORITY, "im/gno_a/*/limit/#",
                IM_GNO_MB_ALL_ITEM);
        uriMatcher.addURI(AUTHORITY, "im/mb", IM_MB);
        uriMatcher.addURI(AUTHORITY, "im/mb_a", IM_MB_ALL);
        uriMatcher.addURI(AUTHORITY, "im/mb_a/limit/#",
                IM_MB_ALL_ITEM);
        uriMatcher.addURI(AUTHORITY, "im/mb/limit/#", IM_MB_ITEM);
        uriMatcher.addURI(AUTHORITY, "pr", PRAISE);
        uriMatcher.addURI(AUTHORITY, "pr/gno/*", PRAISE_ITEMS);
        uriMatcher.addURI(AUTHORITY, "ntf", NOTIFY);
        uriMatcher.addURI(AUTHORITY, "ntf/gno/*", NOTIFY_ITEMS);
        uriMatcher.addURI(AUTHORITY, "ur", UNREAD);
        uriMatcher.addURI(AUTHORITY, "ur/group_by_gno_and_type",
                UNREAD_ITEMS);
        uriMatcher.addURI(AUTHORITY, "ur/ius", UR_ITEM);
        uriMatcher.addURI(AUTHORITY, "ur/update_or_insert",
                UR_UPDATE_OR_INSERT);
        uriMatcher.addURI(AUTHORITY, "ur/gb/*",
                UR_GROUP_BY);
        uriMatcher.addURI(AUTHORITY, "ur/group_by_subscriber_no",
                UR_ITEM_GROUP_BY_SUBSCRIBER_NO);
        uriMatcher.addURI(AUTHORITY, "ur/update_subscriber",
                UR_ITEM_UPDATE_SUBSCRIBER);
        uriMatcher.addURI(AUTHORITY, "cm", C_MESSAGE);
        uriMatcher.addURI(AUTHORITY, "cm/cno/*", C_MESSAGE_ITEM);
        uriMatcher.addURI(AUTHORITY, "ccm", C_C_MESSAGE);
        uriMatcher
                .addURI(AUTHORITY, "ccm/cno/*", C_C_MESSAGE_ITEM);
        uriMatcher.addURI(AUTHORITY, "queryTableNames/*",
                TABLE_NAMES);

        uriMatcher.addURI(AUTHORITY, "mc", MSG_CACHE);
        uriMatcher.addURI(AUTHORITY, "mc/s", MSG_CACHE_S_MSG);
        uriMatcher.addURI(AUTHORITY, "pmi", P_MEMO_INFO);
        uriMatcher.addURI(AUTHORITY, "smsg", S_MSG);
        uriMatcher.addURI(AUTHORITY, "wmrm", WMR_MSG);
        uriMatcher.addURI(AUTHORITY, "mp", MP_ITEM);
        uriMatcher.addURI(AUTHORITY, "app", APP_ITEM);
        uriMatcher.addURI(AUTHORITY, "dmi", DMI_ITEM);
        uriMatcher.addURI(AUTHORITY, "mti", MTI_ITEM);
        uriMatcher.addURI(AUTHORITY, "lch", LCH_ITEM);
        uriMatcher.addURI(AUTHORITY, "ad", AD_ITEM);
    }

    /**
     * Position in this array must equal the high byte of the matching code constant. Reordering or
     * inserting an entry silently redirects every route that uses tableNames[code].
     */
    private final static String[] tableNames = new String[] { "LoginAccount", // 0
            "User", // 1
            "MGroup", // 2
            "GroupRelation", // 3
            "Message", // 4
            "Attachment", // 5
            "Reply", // 6
            "MsgMember", // 7
            "GroupAppRelation", // 8
            "MetaData", // 9
            "IMSession", // 10
            "IMMsg", // 11
            "Praise", // 12
            "Notify", // 13
            "Unread", // 14
            "CourseMessage", // 15
            "CCourseMessage", // 16
            "MsgCache", // 17
            "PersonMemoInfo", // 18
            "SysMsg", // 19
            "WMRMsg", // 20
            "MPosition", // 21
            "App", // 22
            "DMIds", // 23
            "MsgTime", // 24
            "Children", // 25
            "AddressDate" // 26
    };

    private SQLiteDatabase mDatabase;

    // Names of tables already known to exist
    private ArrayList<String> mExistTables;

    /**
     * Opens the database lazily on first use; later calls return the cached handle. It is
     * synchronized so concurrent first calls cannot open or attach twice.
     */
    private synchronized SQLiteDatabase getDatabase(Context context) {
        if (mDatabase != null) {
            return mDatabase;
        }

        try {
            mDatabase = MainDbHelper.getInstance(context).getWritableDatabase();
        } catch (SQLiteException e) {
            Logger.e("MGProvider", "getDatabase DBHelper error", e);
            String msg = e.getMessage();
            // If the open failure message mentions "read/write", both database files are deleted
            // and the main one is reopened through its helper. Any other SQLiteException
            // propagates.
            if (msg != null && msg.contains("read/write")) {
                getContext().getDatabasePath("MainV2.db").delete();
                // Both files go together because the cache file is attached to the main
                // connection, so the pair must stay consistent.
                getContext().getDatabasePath("MsgCacheV2.db").delete();
                mDatabase = MainDbHelper.getInstance(context)
                        .getWritableDatabase();
            } else {
                throw e;
            }
        }
        mDatabase.setLockingEnabled(true);
        SQLiteDatabase msgCacheDB;
        try {
            msgCacheDB = MsgCacheDbHelper.getInstance(context)
                    .getWritableDatabase();
        } catch (SQLiteException e) {
            Logger.e("MGProvider", "getDatabase MsgCacheDBHelper error", e);
            String msg = e.getMessage();
            if (msg != null && msg.contains("read/write")) {
                // The same recovery applies when the cache file fails to open. The main handle is
                // reopened as well, since its file has just been deleted.
                getContext().getDatabasePath("MainV2.db").delete();
                getContext().getDatabasePath("MsgCacheV2.db").delete();
                mDatabase = MainDbHelper.getInstance(context)
                        .getWritableDatabase();
                msgCacheDB = MsgCacheDbHelper.getInstance(context)
                        .getWritableDatabase();
            } else {
                throw e;
            }
        }
        msgCacheDB.setLockingEnabled(true);
        final String msgCachePath = msgCacheDB.getPath();
        // SQLite resolves an unqualified table name in the main file first, then in attached
        // files. The cache file's tables are therefore reachable by plain name on this connection,
        // or as MsgCache.<table>. The path is wrapped in double quotes inside the statement.
        mDatabase.execSQL("ATTACH \"" + msgCachePath + "\" AS MsgCache");
        return mDatabase;
    }

    public static Uri getTableNamesUri(String u) {
        return Uri.withAppendedPath(CacheContract.BASE_URI, "queryTableNames"
                + '/' + u);
    }

    /**
     * Only positive answers are cached. A table that is missing now is looked up again on the next
     * call, so a table created later is still found.
     */
    private synchronized boolean isTableExists(SQLiteDatabase db, String table) {
        if (mExistTables != null && mExistTables.contains(table)) {
            return true;
        }
        if (!TableUtils.tableExists(db, table)) {
            return false;
        }
        if (mExistTables == null) {
            mExistTables = new ArrayList<>();
        }
        mExistTables.add(table);
        return true;
    }

    @Override
    public boolean onCreate() {
        Logger.e("MGProvider", "onCreate");
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);

        final int match = uriMatcher.match(uri);
        final int code = match >> 8;
        long rid = -1;
        Uri id = null;
        boolean notice = true;
        // Insert requires non-null values. The marker is removed before writing so it is never
        // sent to SQLite as a column.
        if (values.containsKey(DB_NOTICE_NO)) {
            notice = !values.getAsBoolean(DB_NOTICE_NO);
            values.remove(DB_NOTICE_NO);
        }
        switch (match) {
        case LATEST_VERSION:
        case USER:
        case GROUP:
        case GROUP_RELATION:
        case MESSAGE:
        case ATTACHMENT:
        case REPLY:
        case MSG_MEMBER:
        case GROUP_APP_RELATION:
        case META_DATA:
        case IM_SESSION:
        case IM_MSG:
        case PRAISE:
        case NOTIFY:
        case UNREAD:
        case C_MESSAGE:
        case C_C_MESSAGE:
        case MSG_CACHE:
        case P_MEMO_INFO:
        case S_MSG:
        case WMR_MSG:
        case MP_ITEM:
        case APP_ITEM:
        case DMI_ITEM:
        case MTI_ITEM:
        case LCH_ITEM:
        case AD_ITEM:
            // db.insert returns -1 on failure. The returned URI then ends in "/-1", which
            // findFailedResult treats as a failed batch step.
            rid = db.insert(tableNames[code], null, values);
            id = ContentUris.withAppendedId(uri, rid);
            break;
        case MESSAGE_PS:
            rid = db.insert("Message_PS", null, values);
            id = ContentUris.withAppendedId(uri, rid);
            break;
        case MESSAGE_SUB:
            rid = db.insert("Message_SUB", null, values);
            id = ContentUris.withAppendedId(uri, rid);
            break;
        case ATTACHMENT_IM:
            rid = db.insert("AttachmentIm", null, values);
            id = ContentUris.withAppendedId(uri, rid);
            break;
        case ATTACHMENT_COURSE:
            rid = db.insert("AttachmentCourse", null, values);
            id = ContentUris.withAppendedId(uri, rid);
            break;
        case ATTACHMENT_C_COURSE:
            rid = db.insert("AttachmentCCourse", null, values);
            id = ContentUris.withAppendedId(uri, rid);
            break;
        case REPLY_COURSE:
            rid = db.insert("ReplyCourse", null, values);
            id = ContentUris.withAppendedId(uri, rid);
            break;
        case REPLY_C_COURSE:
            rid = db.insert("ReplyCCourse", null, values);
            id = ContentUris.withAppendedId(uri, rid);
            break;
        // Per-key tables are created on first insert. If the tag cannot be built, rid stays -1 and
        // the returned URI ends in "/-1".
        case C_MESSAGE_ITEM: {
            String tag = CourseManager.courseTableName(uri.getLastPathSegment());
            if (tag != null) {
                if (!isTableExists(db, tag)) {
                    MainDbHelper.createCourseMessageTable(db, tag);
                }
                rid = db.insert(tag, null, values);
            }
            id = ContentUris.withAppendedId(uri, rid);
        }
            break;
        case C_C_MESSAGE_ITEM: {
            String tag = CourseCollegeManager.courseMessageKey(uri.getLastPathSegment());
            if (tag != null) {
                if (!isTableExists(db, tag)) {
                    MainDbHelper.createCCourseMessageTable(db, tag);
                }
                rid = db.insert(tag, null, values);
            }
            id = ContentUris.withAppendedId(uri, rid);
        }
            break;
        case MESSAGE_ITEM: {
            String tag = MessageManager.buildMessageTag(uri
                    .getLastPathSegment());
            if (tag != null) {
                if (!isTableExists(db, tag)) {
                    MainDbHelper.createMessageTable(db, tag);
                }
                rid = db.insert(tag, null, values);
            }
            id = ContentUris.withAppendedId(uri, rid);
        }
            break;
        case REPLY_ITEMS: {
            String tag = MessageManager.buildReplyTag(uri.getLastPathSegment());
            if (tag != null) {
                if (!isTableExists(db, tag)) {
                    MainDbHelper.createReplyTable(db, tag);
                }
                rid = db.insert(tag, null, values);
            }
            id = ContentUris.withAppendedId(uri, rid);
        }
            break;
        case PRAISE_ITEMS: {
            String tag = MessageManager.buildPraiseTag(uri
                    .getLastPathSegment());
            if (tag != null) {
                if (!isTableExists(db, tag)) {
                    MainDbHelper.createAttachmentTable(db, tag);
                }
                rid = db.insert(tag, null, values);
            }
            id = ContentUris.withAppendedId(uri, rid);
        }
            break;
        case NOTIFY_ITEMS: {
            String tag = MessageManager.buildNotifyTag(uri
                    .getLastPathSegment());
            if (tag != null) {
                if (!isTableExists(db, tag)) {
                    MainDbHelper.createMessagePsTable(db, tag);
                }
                rid = db.insert(tag, null, values);
            }
            id = ContentUris.withAppendedId(uri, rid);
        }
            break;
        case MSG_MEMBER_ITEMS: {
            String tag = MessageManager.buildMsgMemberTag(uri
                    .getLastPathSegment());
            if (tag != null) {
                if (!isTableExists(db, tag)) {
                    MainDbHelper.createAttachmentTable(db, tag);
                }
                rid = db.insert(tag, null, values);
            }
            id = ContentUris.withAppendedId(uri, rid);
        }
            break;
        case IM_GNO_MSG_ALL: {
            String tag = IMManager.getTableName(uri.getLastPathSegment());
            if (tag != null) {
                if (!isTableExists(db, tag)) {
                    MainDbHelper.createImMsgTable(db, tag);
                }
                rid = db.insert(tag, null, values);
            }
            id = ContentUris.withAppendedId(uri, rid);
        }
            break;
        case IM_MB:
            rid = db.insert("IMMailBox", null, values);
            id = ContentUris.withAppendedId(uri, rid);
            break;
        case MSG_CACHE_S_MSG:
            rid = db.insert("MsgCacheSearch", null, values);
            id = ContentUris.withAppendedId(uri, rid);
            break;
        default:
            throw new UnknownUriException("Unknown URI: " + uri);
        }

        // Observers are notified only for a real row id and only on the request URI, not on the
        // per-row id URI.
        if (rid > 0 && notice) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return id == null ? ContentUris.withAppendedId(uri, rid) : id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = getDatabase(getContext());
        Cursor c = null;
        // query never creates a per-key table. A missing table or an unbuildable tag yields a null
        // cursor.
        int match = uriMatcher.match(uri);
        final int code = match >> 8;
        SystemClock.elapsedRealtime();
        try {
            switch (match) {
            case LATEST_VERSION:
            case USER:
            case GROUP:
            case GROUP_RELATION:
            case MESSAGE:
            case ATTACHMENT:
            case REPLY:
            case MSG_MEMBER:
            case GROUP_APP_RELATION:
            case META_DATA:
            case IM_SESSION:
            case IM_MSG:
            case PRAISE:
            case NOTIFY:
            case UNREAD:
            case C_MESSAGE:
            case C_C_MESSAGE:
            case MSG_CACHE:
            case P_MEMO_INFO:
            case S_MSG:
            case WMR_MSG:
            case MP_ITEM:
            case APP_ITEM:
            case DMI_ITEM:
            case MTI_ITEM:
            case LCH_ITEM:
            case AD_ITEM:
                // Codes sharing a high byte query the same table here. For example, IM_MSG (11 <<
                // 8) reads "IMMsg".
                c = db.query(tableNames[code], projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case MY_GROUP_RELATION: {
                SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
                // Joins each group to relation rows for the same group number and user, limited to
                // rows whose pId equals their userId. Groups with no such row still appear with
                // null relation columns.
                sqb.setTables("MGroup LEFT JOIN GroupRelation ON GroupRelation.gNo=MGroup.number"
                        + " AND GroupRelation.pId=GroupRelation.userId"
                        + " AND GroupRelation.userId=MGroup.userId");
                c = sqb.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder, null);
            }
                break;
            case MESSAGE_ITEM: {
                String tag = MessageManager.buildMessageTag(uri
                        .getLastPathSegment());
                if (tag != null && isTableExists(db, tag)) {
                    c = db.query(tag, projection, selection, selectionArgs,
                            null, null, sortOrder);
                }
            }
                break;
            case MESSAGE_PS:
                c = db.query("Message_PS", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case MESSAGE_SUB:
                c = db.query("Message_SUB", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case ATTACHMENT_IM:
                c = db.query("AttachmentIm", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case ATTACHMENT_COURSE:
                c = db.query("AttachmentCourse", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case ATTACHMENT_C_COURSE:
                c = db.query("AttachmentCCourse", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            // The last segment names a per-key message table built with buildMessageTag.
            // Attachment rows are joined to it on msgId and userId. The result is null if that
            // message table does not exist.
            case ATTACHMENTS: {
                String tag = MessageManager.buildMessageTag(uri
                        .getLastPathSegment());
                if (tag != null && isTableExists(db, tag)) {
                    SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
                    sqb.setTables("Attachment LEFT JOIN " + tag
                            + " ON Attachment.msgId=" + tag
                            + ".msgId AND Attachment.userId=" + tag + ".userId");
                    c = sqb.query(db, projection, selection, selectionArgs,
                            null, null, sortOrder);
                }
            }
                break;
            case REPLY_COURSE:
                c = db.query("ReplyCourse", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case REPLY_C_COURSE:
                c = db.query("ReplyCCourse", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case REPLY_ITEMS: {
                String tag = MessageManager.buildReplyTag(uri.getLastPathSegment());
                if (tag != null && isTableExists(db, tag)) {
                    c = db.query(tag, projection, selection, selectionArgs,
                            null, null, sortOrder);
                }
            }
                break;
            case MSG_MEMBER_ITEMS: {
                String tag = MessageManager.buildMsgMemberTag(uri
                        .getLastPathSegment());
                if (tag != null && isTableExists(db, tag)) {
                    c = db.query(tag, projection, selection, selectionArgs,
                            null, null, sortOrder);
                }
            }
                break;
            case GROUP_APP_RELATION_APP: {
                SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
                // Keeps every group-app relation row; App columns are null where no app matches
                // type and userId.
                sqb.setTables("GroupAppRelation LEFT JOIN App ON App.type=GroupAppRelation.type"
                        + " AND App.userId=GroupAppRelation.userId");
                c = sqb.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder, null);
            }
                break;
            case IS_JOIN_LAST_MSG: {
                // selectionArgs[0] 是用户账号，对应子查询中的 userId=?
                SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
                // The inner query orders by cId, then newest first; the outer GROUP BY cId then
                // keeps one msgId per cId, SQLite's first of the group, the newest. That msgId is
                // joined to each session through wuId, and the full IMMsg row is joined for the
                // session's user.
                sqb.setTables(
                        "IMSession LEFT JOIN "
                                + "(SELECT msgId,cId FROM "
                                + "(SELECT msgId,cId FROM IMMsg WHERE userId=?"
                                + " ORDER BY cId,rTime DESC,_id DESC"
                                + ") GROUP BY cId) A"
                                + " ON A.cId=wuId"
                                + " LEFT JOIN IMMsg"
                                + " ON IMMsg.msgId=A.msgId"
                                + " AND IMMsg.userId=IMSession.userId"
                );

                c = sqb.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder, null);
            }
                break;
            case IS_JOIN_LAST_MB: {
                // selectionArgs[0] 是用户账号，对应子查询中的 userId=?
                SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
                // Same shape as IS_JOIN_LAST_MSG but reads IMMailBox. The alias IMMsg lets callers
                // use one projection for both routes.
                sqb.setTables(
                        "IMSession LEFT JOIN "
                                + "(SELECT msgId,cId FROM "
                                + "(SELECT msgId,cId FROM IMMailBox WHERE userId=?"
                                + " ORDER BY cId,rTime DESC,_id DESC"
                                + ") GROUP BY cId) A"
                                + " ON A.cId=wuId"
                                + " LEFT JOIN IMMailBox AS IMMsg"
                                + " ON IMMsg.msgId=A.msgId"
                                + " AND IMMsg.userId=IMSession.userId"
                );

                c = sqb.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder, null);
            }
                break;
            // The "#" segment becomes the LIMIT clause, e.g. "im/limit/20" returns at most 20
            // rows.
            case IM_MSG_ITEM:
                c = db.query("IMMsg", projection, selection,
                        selectionArgs, null, null, sortOrder, uri
                                .getLastPathSegment());
                break;
            case IM_MSG_ALL:
            case IM_MSG_ALL_ITEM:
            case IM_GNO_MB_ALL:
            case IM_GNO_MB_ALL_ITEM:
            case IM_MB_ALL:
            case IM_MB_ALL_ITEM: {
                String gno = null;
                String limit = null;
                // Segments are read from the end. For "im/gno/X/limit/5" the segments are [im,
                // gno, X, limit, 5], so size - 1 is "5" and size - 3 is "X".
                if (match != IM_MSG_ALL && match != IM_MB_ALL) {
                    final List<String> pathSegments = uri.getPathSegments();
                    final int size = pathSegments.size();
                    // PATH/LIMIT/#
                    if (match == IM_MSG_ALL_ITEM) {
                        limit = pathSegments.get(size - 1);
                    }
                    // PATH/GNO
                    else if (match == IM_GNO_MB_ALL) {
                        gno = pathSegments.get(size - 1);
                    }
                    // PATH/LIMIT/#
                    else if (match == IM_MB_ALL_ITEM) {
                        limit = pathSegments.get(size - 1);
                    }
                    // PATH/GNO/LIMIT/#
                    else {
                        limit = pathSegments.get(size - 1);
                        gno = pathSegments.get(size - 3);
                    }
                }
                String tableName = null;
                if (gno != null) {
                    tableName = IMManager.getTableName(gno);
                    // A group key whose table is missing returns null directly, skipping the catch
                    // block below.
                    if (tableName == null || !isTableExists(db, tableName)) {
                        return null;
                    }
                }
                // Without a group key the source is IMMsg, except for the mailbox routes, which
                // read IMMailBox.
                if (tableName == null) {
                    tableName = match != IM_MB_ALL
                            && match != IM_MB_ALL_ITEM ? "IMMsg" : "IMMailBox";
                }
                SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
                // The source table is always aliased IMMsg and AttachmentIm is aliased Attachment.
                // Projections and selections therefore use the same qualified names whichever
                // table is read.
                sqb.setTables(String.format("%1$s AS IMMsg LEFT JOIN "
                        + "AttachmentIm AS Attachment ON Attachment.msgId=IMMsg.msgId"
                        + " AND Attachment.userId=IMMsg.userId", tableName));

                c = sqb.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder, limit);
            }
                break;
            case IM_GNO_MSG_ALL:
            case IM_GNO_MSG_ALL_ITEM: {
                final List<String> pathSegments = uri.getPathSegments();
                final int size = pathSegments.size();
                String limit = null;
                String gno;
                // PATH/GNO/LIMIT/#
                if (match == IM_GNO_MSG_ALL_ITEM) {
                    // For "im/gno/X/limit/5", size - 1 is "5" and size - 3 is "X".
                    limit = pathSegments.get(size - 1);
                    gno = pathSegments.get(size - 3);
                }
                // PATH/GNO
                else {
                    gno = pathSegments.get(size - 1);
                }
                String tag = IMManager.getTableName(gno);
                if (tag != null && isTableExists(db, tag)) {
                    c = db.query(tag, projection, selection, selectionArgs,
                            null, null, sortOrder, limit);
                }
            }
                break;
            case IM_MB:
                c = db.query("IMMailBox", projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case IM_MB_ITEM:
                c = db.query("IMMailBox", projection, selection, selectionArgs,
                        null, null, sortOrder, uri.getLastPathSegment());
                break;
            case PRAISE_ITEMS: {
                String tag = MessageManager.buildPraiseTag(uri
                        .getLastPathSegment());
                if (tag != null && isTableExists(db, tag)) {
                    c = db.query(tag, projection, selection, selectionArgs,
                            null, null, sortOrder);
                }
            }
                break;
            case NOTIFY_ITEMS: {
                String tag = MessageManager.buildNotifyTag(uri
                        .getLastPathSegment());
                if (tag != null && isTableExists(db, tag)) {
                    c = db.query(tag, projection, selection, selectionArgs,
                            null, null, sortOrder);
                }
            }
                break;
            case UNREAD_ITEMS:
                // Groups unread rows by gno and type. The HAVING filter refers to C_COUNT, which
                // must resolve from the table or from a projection alias.
                c = db.query("Unread", projection, selection,
                        selectionArgs, "gno,type", "C_COUNT>0", sortOrder);
                break;
            case UR_GROUP_BY:
                // The GROUP BY clause is taken verbatim from the URI's last segment, and sortOrder
                // is ignored on this route.
                c = db.query("Unread", projection, selection,
                        selectionArgs, uri.getLastPathSegment(), null, null);
                break;
            case UR_ITEM_GROUP_BY_SUBSCRIBER_NO:
                c = db.query("Unread", projection, selection,
                        selectionArgs, "gno", null, sortOrder);
                break;
            case C_MESSAGE_ITEM: {
                String tag = CourseManager.courseTableName(uri
                        .getLastPathSegment());
                if (tag != null && isTableExists(db, tag)) {
                    c = db.query(tag, projection, selection, selectionArgs,
                            null, null, sortOrder);
                }
            }
                break;
            case C_C_MESSAGE_ITEM: {
                String tag = CourseCollegeManager.courseMessageKey(uri
                        .getLastPathSegment());
                if (tag != null && isTableExists(db, tag)) {
                    c = db.query(tag, projection, selection, selectionArgs,
                            null, null, sortOrder);
                }
            }
                break;
            case MSG_CACHE_S_MSG:
                c = db.query("MsgCacheSearch",
                        projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case TABLE_NAMES:
                // The last segment is passed to TableUtils.queryTableNames as is.
                c = TableUtils.queryTableNames(db, uri.getLastPathSegment());
                break;
            default:
                throw new UnknownUriException("Unknown URI: " + uri);
            }
        } catch (UnknownUriException uue) {
            throw uue;
        } catch (RuntimeException e) {
            Logger.e("MGProvider", String.format(
                    "Query error/uri:%s, selection:%s, selectionArgs:%s", uri,
                    selection, (selectionArgs != null ? Arrays
                            .toString(selectionArgs) : selectionArgs)), e);
        }
        return c;
    }

    /**
     * Runs the whole batch in one transaction on the shared connection. It is synchronized so
     * batches do not interleave.
     */
    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = getDatabase(getContext());
        final long startTime = SystemClock.uptimeMillis();
        try {
            db.beginTransaction();
            // super.applyBatch calls this provider's insert, update and delete, so every step runs
            // inside the transaction opened above.
            ContentProviderResult[] results = super.applyBatch(operations);
            ContentProviderResult badResult = findFailedResult(results);
            // A step that reports failure through its result, rather than by throwing, still
            // aborts the batch. The results are returned without an exception, and the transaction
            // is left unmarked so endTransaction rolls back every step. Callers must check
            // isBatchSuccessful.
            if (badResult != null) {
                Logger.w("MGProviderBatch", "applyBatch failed cause result.uri.endsWith(-1):" +
                        (badResult.uri != null && "-1".equals(badResult.uri.getLastPathSegment())) +
                        ", result.count<0:" + (badResult.count != null && badResult.count < 0));
                return results;
            }
            db.setTransactionSuccessful();
            return results;
        } catch (OperationApplicationException error) {
            Logger.e("MGProviderBatch", "applyBatch error.", error);
            throw error;
        }finally {
            // Commits only if setTransactionSuccessful was reached; an early return or an
            // exception rolls back.
            db.endTransaction();
        }
    }

    /**
     * Returns true if the results of a batch operation indicate successful
     * completion.
     *
     * @param results The results of a batch operation.
     * @return True if and only if all operations were successful.
     */
    public static boolean isBatchSuccessful(ContentProviderResult[] results) {
        return findFailedResult(results) == null;
    }

    /**
     * Returns a result item of a batch operations if the result indicates
     * a failed operation.
     *
     * @param results The results of a batch operation.
     * @return an instance of ContentProviderResult if there was a failure,
     * or null if there wasn't one.
     */
    private static ContentProviderResult findFailedResult(
            ContentProviderResult[] results) {
        for (ContentProviderResult result : results) {
            // A URI ending in "-1" is what insert returns when db.insert fails. A negative count
            // is the other failure signal.
            if ((result.uri != null && "-1".equals(result.uri
                    .getLastPathSegment()))
                    || (result.count != null && result.count < 0)) {
                return result;
            }
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);

        int rc = 0;
        boolean notice = true;
        final int match = uriMatcher.match(uri);
        final int code = match >> 8;
        // For delete, the marker travels as the last selection argument because there are no
        // values. It is stripped so the argument count matches the "?" placeholders in selection.
        // If it was the only argument, selectionArgs becomes null.
        if (selectionArgs != null && selectionArgs.length > 0
                && DB_NOTICE_NO.equals(
                selectionArgs[selectionArgs.length - 1])) {
            notice = !notice;
            final int len = selectionArgs.length - 1;
            if (len > 0) {
                String[] args = new String[len];
                System.arraycopy(selectionArgs, 0, args, 0, len);
                selectionArgs = args;
            } else {
                selectionArgs = null;
            }
        }
        try {
            switch (match) {
                case LATEST_VERSION:
                case USER:
                case GROUP:
                case GROUP_RELATION:
                case MESSAGE:
                case ATTACHMENT:
                case REPLY:
                case MSG_MEMBER:
                case GROUP_APP_RELATION:
                case META_DATA:
                case IM_SESSION:
                case IM_MSG:
                case PRAISE:
                case NOTIFY:
                case UNREAD:
                case C_MESSAGE:
                case C_C_MESSAGE:
                case MSG_CACHE:
                case P_MEMO_INFO:
                case S_MSG:
                case WMR_MSG:
                case MP_ITEM:
                case APP_ITEM:
                case DMI_ITEM:
                case MTI_ITEM:
                case LCH_ITEM:
                case AD_ITEM:
                    // Like query, delete never creates per-key tables. A missing table or
                    // unbuildable tag leaves rc at 0 and sends no notification.
                    rc = db.delete(tableNames[code], selection,
                            selectionArgs);
                    break;
                case MESSAGE_PS:
                    rc = db.delete("Message_PS", selection, selectionArgs);
                    break;
                case MESSAGE_SUB:
                    rc = db.delete("Message_SUB", selection, selectionArgs);
                    break;
                case ATTACHMENT_IM:
                    rc = db.delete("AttachmentIm", selection, selectionArgs);
                    break;
                case ATTACHMENT_COURSE:
                    rc = db.delete("AttachmentCourse", selection, selectionArgs);
                    break;
                case ATTACHMENT_C_COURSE:
                    rc = db.delete("AttachmentCCourse", selection, selectionArgs);
                    break;
                case REPLY_COURSE:
                    rc = db.delete("ReplyCourse", selection, selectionArgs);
                    break;
                case REPLY_C_COURSE:
                    rc = db.delete("ReplyCCourse", selection, selectionArgs);
                    break;
                case C_MESSAGE_ITEM: {
                    String tag = CourseManager.courseTableName(uri
                            .getLastPathSegment());
                    // PATH/CNO
                    if (tag != null && isTableExists(db, tag)) {
                        rc = db.delete(tag, selection, selectionArgs);
                    }
                }
                    break;
                case C_C_MESSAGE_ITEM: {
                    String tag = CourseCollegeManager.courseMessageKey(uri
                            .getLastPathSegment());
                    // PATH/CNO
                    if (tag != null && isTableExists(db, tag)) {
                        rc = db.delete(tag, selection, selectionArgs);
                    }
                }
                    break;
                case MESSAGE_ITEM: {
                    String tag = MessageManager.buildMessageTag(uri
                            .getLastPathSegment());
                    if (tag != null && isTableExists(db, tag)) {
                        rc = db.delete(tag, selection, selectionArgs);
                    }
                }
                    break;
                case REPLY_ITEMS: {
                    String tag = MessageManager.buildReplyTag(uri
                            .getLastPathSegment());
                    if (tag != null && isTableExists(db, tag)) {
                        rc = db.delete(tag, selection, selectionArgs);
                    }
                }
                    break;
                case PRAISE_ITEMS: {
                    String tag = MessageManager.buildPraiseTag(uri
                            .getLastPathSegment());
                    if (tag != null && isTableExists(db, tag)) {
                        rc = db.delete(tag, selection, selectionArgs);
                    }
                }
                    break;
                case NOTIFY_ITEMS: {
                    String tag = MessageManager.buildNotifyTag(uri
                            .getLastPathSegment());
                    if (tag != null && isTableExists(db, tag)) {
                        rc = db.delete(tag, selection, selectionArgs);
                    }
                }
                    break;
                case MSG_MEMBER_ITEMS: {
                    String tag = MessageManager.buildMsgMemberTag(uri
                            .getLastPathSegment());
                    if (tag != null && isTableExists(db, tag)) {
                        rc = db.delete(tag, selection, selectionArgs);
                    }
                }
                    break;
                case IM_GNO_MSG_ALL: {
                    String tag = IMManager.getTableName(uri.getLastPathSegment());
                    if (tag != null && isTableExists(db, tag)) {
                        rc = db.delete(tag, selection, selectionArgs);
                    }
                }
                    break;
                case IM_MB:
                    rc = db.delete("IMMailBox", selection, selectionArgs);
                    break;
                case MSG_CACHE_S_MSG:
                    rc = db.delete("MsgCacheSearch", selection,
                            selectionArgs);
                    break;
                default:
                    throw new UnknownUriException("Unknown URI: " + uri);
            }
        } catch (UnknownUriException uue) {
            throw uue;
        } catch (RuntimeException e) {
            String msg = String.format(
                    "Delete error/uri:%s, selection:%s, selectionArgs:%s", uri,
                    selection, (selectionArgs != null ? Arrays
                            .toString(selectionArgs) : selectionArgs));
            Logger.e("MGProvider", msg, e);
            // The rethrown exception carries the URI, selection, arguments and original message,
            // and copies the original stack trace. The original is not attached as its cause.
            RuntimeException runtimeException = new RuntimeException(
                    StringUtils.join(msg, "\n", e.getMessage()));
            runtimeException.setStackTrace(e.getStackTrace());
            throw runtimeException;
        }

        // No notification when nothing was deleted, or when the marker was passed.
        if (rc > 0 && notice) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return rc;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        final Context c = getContext();
        final SQLiteDatabase db = getDatabase(c);

        boolean notice = true;
        int rc = 0;
        final int match = uriMatcher.match(uri);
        final int code = match >> 8;
        // Update requires non-null values. The marker is removed here, so any insert issued from a
        // fallback below sees no marker and notifies on its own URI.
        if (values.containsKey(DB_NOTICE_NO)) {
            notice = !values.getAsBoolean(DB_NOTICE_NO);
            values.remove(DB_NOTICE_NO);
        }
        try {
            switch (match) {
                case LATEST_VERSION:
                case USER:
                case GROUP:
                case GROUP_RELATION:
                case MESSAGE:
                case ATTACHMENT:
                case REPLY:
                case MSG_MEMBER:
                case GROUP_APP_RELATION:
                case META_DATA:
                case IM_SESSION:
                case IM_MSG:
                case PRAISE:
                case NOTIFY:
                case UNREAD:
                case C_MESSAGE:
                case C_C_MESSAGE:
                // UR_ITEM only appears in update. Its high byte 14 maps it to "Unread".
                case UR_ITEM:
                case MSG_CACHE:
                case S_MSG:
                case WMR_MSG:
                case MP_ITEM:
                case APP_ITEM:
                case DMI_ITEM:
                case MTI_ITEM:
                case LCH_ITEM:
                case AD_ITEM:
                    rc = db.update(tableNames[code], values, selection, selectionArgs);
                    break;
                case MESSAGE_PS:
                    rc = db.update("Message_PS", values, selection, selectionArgs);
                    break;
                case MESSAGE_SUB:
                    rc = db.update("Message_SUB", values, selection, selectionArgs);
                    break;
                case ATTACHMENT_IM:
                    rc = db.update("AttachmentIm", values, selection, selectionArgs);
                    break;
                case ATTACHMENT_COURSE:
                    rc = db.update("AttachmentCourse", values, selection, selectionArgs);
                    break;
                case ATTACHMENT_C_COURSE:
                    rc = db.update("AttachmentCCourse", values, selection, selectionArgs);
                    break;
                case REPLY_COURSE:
                    rc = db.update("ReplyCourse", values, selection, selectionArgs);
                    break;
                case REPLY_C_COURSE:
                    rc = db.update("ReplyCCourse", values, selection, selectionArgs);
                    break;
                case C_MESSAGE_ITEM: {
                    String tag = CourseManager.courseTableName(uri
                            .getLastPathSegment());
                    // PATH/CNO
                    if (tag != null && isTableExists(db, tag)) {
                        rc = db.update(tag, values, selection, selectionArgs);
                    }
                }
                    break;
                case C_C_MESSAGE_ITEM: {
                    String tag = CourseCollegeManager.courseMessageKey(uri
                            .getLastPathSegment());
                    // PATH/CNO
                    if (tag != null && isTableExists(db, tag)) {
                        rc = db.update(tag, values, selection, selectionArgs);
                    }
                }
                    break;
                // Upsert for unread rows: update first, then insert the same values through the Ur
                // URI if nothing matched. rc stays 0 after the insert, so this URI is not
                // notified; the insert notifies its own URI when it adds a row.
                case UR_UPDATE_OR_INSERT:
                    rc = db.update("Unread", values, selection, selectionArgs);
                    if (rc <= 0) {
                        insert(CacheContract.Ur.URI, values);
                    }
                    break;
                case UR_ITEM_UPDATE_SUBSCRIBER:
                    rc = db.update("Unread", values, selection, selectionArgs);
                    break;
                case MESSAGE_ITEM: {
                    String tag = MessageManager.buildMessageTag(uri
                            .getLastPathSegment());
                    // PATH/GNO
                    if (tag != null && isTableExists(db, tag)) {
                        rc = db.update(tag, values, selection, selectionArgs);
                    }
                }
                    break;
                case REPLY_ITEMS: {
                    String tag = MessageManager.buildReplyTag(uri
                            .getLastPathSegment());
                    if (tag != null && isTableExists(db, tag)) {
                        rc = db.update(tag, values, selection, selectionArgs);
                    }
                }
                    break;
                case PRAISE_ITEMS: {
                    String tag = MessageManager.buildPraiseTag(uri
                            .getLastPathSegment());
                    if (tag != null && isTableExists(db, tag)) {
                        rc = db.update(tag, values, selection, selectionArgs);
                    }
                }
                    break;
                case NOTIFY_ITEMS: {
                    String tag = MessageManager.buildNotifyTag(uri
                            .getLastPathSegment());
                    if (tag != null && isTableExists(db, tag)) {
                        rc = db.update(tag, values, selection, selectionArgs);
                    }
                }
                    break;
                case MSG_MEMBER_ITEMS: {
                    String tag = MessageManager.buildMsgMemberTag(uri
                            .getLastPathSegment());
                    if (tag != null && isTableExists(db, tag)) {
                        rc = db.update(tag, values, selection, selectionArgs);
                    }
                }
                    break;
                case IM_GNO_MSG_ALL: {
                    String tag = IMManager.getTableName(uri.getLastPathSegment());
                    if (tag != null && isTableExists(db, tag)) {
                        rc = db.update(tag, values, selection, selectionArgs);
                    }
                }
                    break;
                case IM_MB:
                    rc = db.update("IMMailBox", values, selection, selectionArgs);
                    break;
                // Existing sessions get only mTime updated; every other value is ignored for them.
                case IS_UPDATE_OR_INSERT:
                    ContentValues cv = new ContentValues(1);
                    cv.put("mTime",
                            values.getAsLong("mTime"));
                    rc = db.update("IMSession", cv,
                            selection, selectionArgs);
                    if (rc <= 0) {
                        // A new session gets cTime equal to mTime, plus all the other supplied
                        // values.
                        values.put("cTime", values.getAsLong("mTime"));
                        insert(CacheContract.Is.URI, values);
                    }
                    break;
                case MSG_CACHE_S_MSG:
                    rc = db.update("MsgCacheSearch", values,
                            selection, selectionArgs);
                    break;
                // P_MEMO_INFO is not in the shared list because it upserts. On a successful direct
                // insert, rc becomes 1 so the notification below fires.
                case P_MEMO_INFO: {
                    rc = db.update(tableNames[code], values,
                            selection, selectionArgs);
                    if (rc <= 0) {
                        if (db.insert(tableNames[code], null, values) > 0) {
                            rc = 1;
                        }
                    }
                }
                break;
                default:
                    throw new UnknownUriException("Unknown URI: " + uri);
            }
        } catch (UnknownUriException uue) {
            throw uue;
        } catch (RuntimeException e) {
            String msg = String.format(
                    "Update error/uri:%s, selection:%s, selectionArgs:%s", uri,
                    selection, (selectionArgs != null ? Arrays
                            .toString(selectionArgs) : selectionArgs));
            Logger.e("MGProvider", msg, e);
            RuntimeException runtimeException = new RuntimeException(
                    StringUtils.join(msg, "\n", e.getMessage()));
            runtimeException.setStackTrace(e.getStackTrace());
            throw runtimeException;
        }
        // Notification uses the request URI and is skipped when no row changed or the marker was
        // set.
        if (rc > 0 && notice) {
            c.getContentResolver().notifyChange(uri, null);
        }
        return rc;
    }

    /**
     * Thrown for URIs that match no route. Because it is an IllegalArgumentException, the handlers
     * above must catch it before RuntimeException to pass it through unchanged.
     */
    public static class UnknownUriException extends IllegalArgumentException {

        public UnknownUriException(String s) {
            super(s);
        }

    }
}
