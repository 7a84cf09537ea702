/*
 * Defines the app's main SQLite database, MainV2.db, through one shared SQLiteOpenHelper.
 * getInstance lazily builds the single helper, and the Android framework then calls onCreate on an
 * empty database or onUpgrade when the stored version is below SCHEMA_VERSION. onCreate issues
 * CREATE TABLE IF NOT EXISTS statements for the full current set of tables. Static factory methods
 * supply the table shapes that several tables share: messages, replies, attachments, IM messages
 * and sessions. onUpgrade is a chain of independent version checks, so an old database passes
 * through every later step in ascending order, adding tables and columns, backfilling values or
 * dropping and rebuilding tables. Column additions to families of related tables go through the
 * update*Records helpers, which iterate the table names returned by TableUtils.queryTableNames.
 */
package cn.soldalix.groups.logic.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.TableUtils;

/**
 * Subclass of SQLiteOpenHelper, so the framework opens the file, compares its stored user version
 * with SCHEMA_VERSION and decides which callback runs. Callers can reach it only through
 * getInstance because the constructor is private.
 */
public class MainDbHelper extends SQLiteOpenHelper {

    /**
     * Current schema version handed to SQLiteOpenHelper. Raising it makes onUpgrade run on
     * existing installs. Any new step must then be guarded by oldVer < the new value, and the same
     * change must also appear in onCreate, because fresh installs skip onUpgrade entirely. For
     * example, moving to 64 needs an "if (oldVer < 64)" block plus the matching onCreate edit.
     */
    private static final int SCHEMA_VERSION = 63;

    private final Context context;

    /**
     * Binds the helper to the file name chosen by getInstance, with the default cursor factory
     * (null) and SCHEMA_VERSION, so the helper always targets the current schema.
     */
    private MainDbHelper(Context context, String dbName) {
        super(context, dbName, null, SCHEMA_VERSION);
        this.context = context;
    }

    /**
     * Volatile, so a thread that sees a non-null value in the unlocked first check of getInstance
     * also sees a fully constructed helper.
     */
    private static volatile MainDbHelper instance;
    /**
     * Double-checked lazy singleton. The unlocked check keeps later calls cheap, and the second
     * check inside the class lock stops two threads that both saw null from creating two helpers
     * on the same file. Only the context from the very first call is used; contexts passed on
     * later calls are ignored.
     */
    public static MainDbHelper getInstance(Context context){
        if (instance == null) {
            synchronized (MainDbHelper.class){
                if(instance == null) {
                    instance = new MainDbHelper(context, "MainV2.db");
                }
            }
        }
        return instance;
    }

    /**
     * Runs when the database has no schema yet, and is also called directly from the oldVer < 19
     * branch of onUpgrade. Every statement uses CREATE TABLE IF NOT EXISTS. Tables that survive
     * that branch, such as LoginAccount and User, therefore keep their existing columns instead of
     * making the call fail.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Start of the elapsed-time measurement reported in the debug log at the end. uptimeMillis
        // is monotonic, so wall-clock changes can't skew it.
        long t1 = SystemClock.uptimeMillis();

        // One row per signed-in account, keyed only by the autoincrement _id. accountName is the
        // only column that must be non-null.
        db.execSQL("CREATE TABLE IF NOT EXISTS LoginAccount("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT,"
                + "accountName TEXT NOT NULL,"
                + "autoLogin INTEGER,"
                + "password TEXT,"
                + "token TEXT,"
                + "lastLoginTime INTEGER,"
                + "csv TEXT,"
                + "fsv TEXT,"
                + "bsv TEXT,"
                + "sId TEXT"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS User("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL,"
                + "type TEXT,"
                + "name TEXT,"
                + "mobile TEXT,"
                + "phone TEXT,"
                + "email TEXT,"
                + "qq TEXT,"
                + "avatar TEXT,"
                + "status TEXT,"
                + "accountType INTEGER,"
                + "sId TEXT,"
                + "llTime INTEGER,"
                + "loTime INTEGER"

                + ")");

        // The group table. Its number column is what Unread.gno is matched against in the oldVer <
        // 35 cleanup. title and time were added to older installs by the oldVer < 37 step and ds
        // by the oldVer < 57 step, so this definition must stay in step with those blocks.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL," //父账号id
                + "gId TEXT NOT NULL," //组id
                + "number TEXT NOT NULL,"
                + "name TEXT," //组名称
                + "py TEXT," //组名称的拼音
                + "type TEXT,"
                + "desc TEXT," // 描述
                + "count INTEGER," //组人数
                + "status TEXT,"
                + "cTime TEXT,"
                + "lTime TEXT,"
                + "ds INTEGER,"

                + "campus TEXT," // 学校
                + "year TEXT," // 年级
                + "logo TEXT," // 图标
                + "sN TEXT,"   // 子名字
                + "title TEXT,"
                + "time TEXT" // 时间
                + ")", "MGroup"));

        // Membership rows tie the owning account (userId), the member (pId) and the group by its
        // number (gNo) rather than by gId. mobile, studentNo and ds reached older installs through
        // the steps for versions below 39, 55 and 57.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL," //父账号id
                + "rId TEXT NOT NULL," //关系id
                + "pId TEXT NOT NULL," //组员id
                + "gNo TEXT NOT NULL," //组Number
                + "status TEXT,"
                + "ds INTEGER,"
                + "name TEXT," //组员名称
                + "avatar TEXT," //组员头像
                + "type TEXT," //组员角色
                + "cTime TEXT,"
                + "lTime TEXT,"

                + "userType TEXT,"
                + "birth TEXT,"
                + "parentId TEXT,"
                + "mobile TEXT,"
                + "studentNo TEXT"

                + ")", "GroupRelation"));

        // Message, Notify, Message_PS and Message_SUB share one column layout from
        // createMessageTable. That shared layout is why upgrades add the same column to both the
        // Message and Notify families.
        createMessageTable(db, "Message");
        // Attachment uses the file-attachment layout. Its ex and wTime columns were added to older
        // installs through updateAttachmentRecords in the oldVer < 26 and < 34 steps.
        createFileAttachmentTable(db, "Attachment");
        createReplyTable(db, "Reply");
        // MsgMember here and Praise below both use createAttachmentTable. Both therefore get the
        // pr and fw counters, plus the type and uType columns that the oldVer < 38 step adds to
        // older installs.
        createAttachmentTable(db, "MsgMember");
        createGroupAppRelationTable(db, "GroupAppRelation");

        // Rows require userId, mId and cId. The ds column was added to existing installs and
        // backfilled to 0 by the oldVer < 57 step.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL,"//父账号id
                + "mId TEXT NOT NULL,"
                + "mT TEXT,"//类型
                + "ex TEXT,"// value
                + "ds INTEGER,"
                + "cId TEXT NOT NULL,"
                + "status TEXT,"
                + "key TEXT,"
                + "obj TEXT,"// 对象
                + "cTime TEXT,"
                + "lTime TEXT"

                + ")", "MetaData"));

        // IMSession carries a UNIQUE(wuId,type,userId) constraint, so each account holds at most
        // one session per target and type.
        createImSessionTable(db, "IMSession");

        // IMMsg and, further down, IMMailBox share the IM message layout, and both get indexes on
        // msgId and rTime.
        createImMsgTable(db, "IMMsg");
        createMessageTable(db, "Message_PS");
        createAttachmentTable(db, "Praise");
        createMessageTable(db, "Notify");
        // Unread rows refer to a message (msgId) and a group number (gno). The oldVer < 35 step
        // deletes some of them by matching gno against MGroup.number, and the oldVer < 60 step
        // adds lv.
        db.execSQL("CREATE TABLE IF NOT EXISTS Unread("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL,"//父账号id
                + "msgId TEXT NOT NULL,"
                + "refId TEXT,"
                + "type TEXT,"
                + "et TEXT,"
                + "st INTEGER,"
                + "gno TEXT,"
                + "e1 TEXT,"
                + "e2 TEXT,"
                + "lv TEXT"//等级
                + ")");

        createFileAttachmentTable(db, "AttachmentIm");
        createFileAttachmentTable(db, "AttachmentCourse");
        // Course messages have their own layout with integer counters that default to 0.
        // CourseMessage is paired with AttachmentCourse and ReplyCourse, created just around it.
        createCourseMessageTable(db, "CourseMessage");
        createReplyTable(db, "ReplyCourse");

        // CCourseMessage differs from CourseMessage only by the extra ia and tScore columns, and
        // gets its own attachment and reply tables.
        createCCourseMessageTable(db, "CCourseMessage");
        createFileAttachmentTable(db, "AttachmentCCourse");
        createReplyTable(db, "ReplyCCourse");

        createMessageTable(db, "Message_SUB");
        // PersonMemoInfo and the inline tables after it, except IMMailBox, are written out again
        // in their onUpgrade blocks. Any column change must be made in both places so new and
        // upgraded installs end with the same layout.
        db.execSQL("CREATE TABLE IF NOT EXISTS PersonMemoInfo("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "personId TEXT NOT NULL,"
                + "name TEXT,"
                + "userId TEXT NOT NULL"
                + ")");

        createSysMsgTable(db);

        db.execSQL("CREATE TABLE IF NOT EXISTS WMRMsg("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL,"//父账号id
                + "msgId TEXT,"
                + "gNo TEXT,"
                + "ts INTEGER"
                + ")");

        // App includes url, which the oldVer < 63 step adds to databases created before that
        // version. sort and lt are integer columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS App("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "appId TEXT NOT NULL,"
                + "userId TEXT NOT NULL,"
                + "sort INTEGER,"
                + "status TEXT,"//状态
                + "type TEXT,"//type
                + "name TEXT,"//name
                + "lt INTEGER,"
                + "logo TEXT,"//logo
                + "npIc TEXT,"
                + "mnIc TEXT,"
                + "mpIc TEXT,"
                + "url TEXT"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS MPosition("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL,"//父账号id

                + "msgId TEXT,"
                + "pId TEXT,"
                + "status TEXT,"
                + "name TEXT,"
                + "lon TEXT,"
                + "lat TEXT,"
                + "pType TEXT,"
                + "cTime TEXT"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS DMIds("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "msgId TEXT NOT NULL,"
                + "userId TEXT NOT NULL,"
                + "gNo TEXT"
                + ")");

        // MsgTime.timestamp defaults to 0, so rows inserted without it hold 0 rather than NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS MsgTime("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "timeId TEXT NOT NULL,"//时间表id
                + "msgId TEXT NOT NULL,"
                + "userId TEXT NOT NULL,"
                + "type TEXT,"//类型
                + "title TEXT,"//标题
                + "time TEXT,"//任务时间
                + "timestamp INTEGER DEFAULT 0,"//时间戳
                + "cT TEXT,"//消息创建时间
                + "status TEXT,"//状态
                + "mT TEXT"
                + ")");

        createImMsgTable(db, "IMMailBox");

        db.execSQL("CREATE TABLE IF NOT EXISTS Children("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "chId TEXT NOT NULL,"//孩子id
                + "userId TEXT NOT NULL,"//父账号id
                + "type TEXT,"
                + "name TEXT,"
                + "mobile TEXT,"
                + "avatar TEXT,"
                + "status TEXT,"//状态
                + "cTime TEXT,"
                + "lTime TEXT"
                + ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS AddressDate("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "rId TEXT NOT NULL,"
                + "userId TEXT NOT NULL," //父账号id
                + "aId TEXT NOT NULL,"
                + "mId TEXT NOT NULL,"
                + "status TEXT,"
                + "address TEXT,"
                + "sT TEXT,"
                + "eT TEXT"
                + ")");
        // Reports the time elapsed since t1 and SCHEMA_VERSION under the DBHelper tag. For
        // example, a start at 1000 ms and an end at 1042 ms logs "onCreate cost 42ms, ver: 63".
        Logger.debug("DBHelper", String.format("onCreate cost %dms, ver: %d",
                SystemClock.uptimeMillis() - t1,
                SCHEMA_VERSION));
    }

    /**
     * Shared by onCreate and the oldVer < 49 upgrade step. The msgId index is created right after
     * the table, so both paths end with the same table and index.
     */
    private static void createSysMsgTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS SysMsg("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL,"
                + "msgId TEXT NOT NULL,"
                + "title TEXT,"
                + "content TEXT,"
                + "ex TEXT,"
                + "gNO TEXT,"
                + "status TEXT,"
                + "iAction TEXT,"
                + "sTime TEXT,"
                + "eTime TEXT,"
                + "cTime TEXT,"
                + "modifyTime TEXT"
                + ")");
        TableUtils.createIndex(db, "SysMsg", "msgId");
    }


    /**
     * Builds the common message layout under the given name. String.format inserts tableName
     * directly into the SQL text, so it must be a plain identifier. Used for Message, Message_PS,
     * Notify and Message_SUB, and through createMessagePsTable. The DEFAULT 0 columns mean a new
     * row starts with zero counters and readed = 0 unless the insert sets them.
     */
    public static void createMessageTable(SQLiteDatabase db, String tableName) {
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL,"
                + "msgId TEXT NOT NULL,"
                + "pMsgId TEXT,"
                + "gNo TEXT,"// 组 名
                + "type TEXT,"// 消息类型

                + "cTime TEXT NOT NULL,"// 创建时间
                + "mTime TEXT,"// 修改时间
                + "status TEXT,"// 消息状态
                + "ls INTEGER,"// 状态
                + "fuId TEXT,"// 发送者ID

                + "refId TEXT,"// 关联消息
                + "fun TEXT,"//  发送者Name
                + "fua TEXT,"//  发送者Avatar
                + "fcId TEXT,"
                + "content TEXT,"

                + "title TEXT,"// 标题
                + "cc INTEGER,"
                + "lc INTEGER,"
                + "ex TEXT,"// 扩展
                + "nuIds TEXT,"//@的id

                + "tags TEXT,"//标签
                + "et TEXT,"
                + "tName TEXT,"//标签名字
                + "shc INTEGER DEFAULT 0,"
                + "isP TEXT,"

                + "readed INTEGER DEFAULT 0,"// 0未读 1已读
                + "rc INTEGER DEFAULT 0,"
                + "gName TEXT,"
                + "cId TEXT,"
                + "cName TEXT,"

                + "revC INTEGER DEFAULT 0,"
                + "score INTEGER DEFAULT 0,"
                + "iss INTEGER DEFAULT 0,"
                + "bh TEXT,"
                + "smId TEXT,"
                + "smName TEXT,"

                + "lv TEXT"
                + ")", tableName));
        TableUtils.createIndex(db, tableName, "msgId");
    }

    /**
     * Adds one column to each table name returned by TableUtils.queryTableNames for "Message",
     * reading each name from the cursor's first column. For example, the oldVer < 60 step calls
     * this with "lv" and "TEXT", which issues one addColumn per returned table.
     */
    private static void updateMessageRecords(SQLiteDatabase db, String colName, String type) {
        Cursor cursor = TableUtils.queryTableNames(db, "Message");
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String table = cursor.getString(0);
                TableUtils.addColumn(db, table, colName, type);
            }
        }
        // Called after the if, so the cursor is released whether it was iterated, empty or null.
        DataHelper.closeQuietly(cursor);
    }

    /**
     * Delegates so Message_PS-style tables get exactly the message layout, msgId index included.
     */
    public static void createMessagePsTable(SQLiteDatabase db, String tableName) {
        MainDbHelper.createMessageTable(db, tableName);
    }

    /**
     * Same loop as updateMessageRecords, over the names returned for "Notify". Upgrade steps
     * usually call both so the two families keep the createMessageTable layout.
     */
    private static void updateNotifyRecords(SQLiteDatabase db, String colName, String type) {
        Cursor cursor = TableUtils.queryTableNames(db, "Notify");
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String table = cursor.getString(0);
                TableUtils.addColumn(db, table, colName, type);
            }
        }
        DataHelper.closeQuietly(cursor);
    }

    /**
     * Reply layout shared by Reply, ReplyCourse and ReplyCCourse. Unlike the message tables it
     * gets no index. Its nuIds column reached existing reply tables through updateReplyRecords in
     * the oldVer < 41 step.
     */
    public static void createReplyTable(SQLiteDatabase db, String tableName) {
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL,"
                + "rId TEXT NOT NULL,"// 回贴ID
                + "mId TEXT,"// 消息ID
                + "gNo TEXT,"// 群 组号

                + "fuId TEXT,"// 发送者ID
                + "fun TEXT,"// 发送者Name
                + "fua TEXT,"// 发送者Avatar
                + "content TEXT,"// 回帖内容
                + "cTime TEXT,"

                + "mTime TEXT,"// 修改时间
                + "ls INTEGER,"// 状态 Long status
                + "status TEXT,"
                + "refId TEXT,"
                + "fcId TEXT,"

                + "tuId TEXT,"
                + "tuName TEXT,"
                + "tuAvatar TEXT,"
                + "nuIds TEXT"
                + ")", tableName));
    }

    /**
     * Adds a column to each table returned for "Reply", reading each name from column 0 and
     * closing the cursor afterwards.
     */
    private static void updateReplyRecords(SQLiteDatabase db, String colName, String type) {
        Cursor cursor = TableUtils.queryTableNames(db, "Reply");
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String table = cursor.getString(0);
                TableUtils.addColumn(db, table, colName, type);
            }
        }
        DataHelper.closeQuietly(cursor);
    }

    /**
     * 创建消息成员表
     *
     * @param tableName 表名
     */
    public static void createAttachmentTable(SQLiteDatabase db, String tableName) {
        // Used for MsgMember and Praise. pr and fw default to 0, so new rows start with zero
        // counts. type and uType were added to both existing tables by the oldVer < 38 step.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL,"// 父账户 UserId
                + "mId TEXT NOT NULL,"
                + "msgId TEXT,"// 消息Id
                + "refId TEXT,"
                + "muId TEXT,"

                + "name TEXT,"
                + "avatar TEXT,"
                + "status TEXT,"
                + "pr INTEGER DEFAULT 0,"// 赞

                + "fw INTEGER DEFAULT 0,"
                + "cTime TEXT,"// 创建时间
                + "mTime TEXT,"
                + "type TEXT,"
                + "uType TEXT"

                + ")", tableName));
    }

    /**
     * Adds a column to each table returned for "Attachment". The columns it is called with (ex and
     * wTime) belong to the createFileAttachmentTable layout that the Attachment tables use.
     */
    private static void updateAttachmentRecords(SQLiteDatabase db, String colName, String type) {
        Cursor cursor = TableUtils.queryTableNames(db, "Attachment");
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String table = cursor.getString(0);
                TableUtils.addColumn(db, table, colName, type);
            }
        }
        DataHelper.closeQuietly(cursor);
    }

    /**
     * 创建Im消息表
     */
    public static void createImMsgTable(SQLiteDatabase db, String tableName) {
        // Shared by IMMsg and IMMailBox. The two indexes that follow the CREATE let queries that
        // filter or sort on msgId or rTime use an index. The oldVer < 23 step recreates IMMsg
        // through this method after dropping it.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL,"// 父账户 UserId
                + "msgId TEXT NOT NULL,"
                + "refId TEXT,"
                + "cId TEXT,"// 会话Id

                + "sId TEXT,"
                + "ls INTEGER,"
                + "ss INTEGER,"
                + "status TEXT,"
                + "lTime TEXT,"// 本地时间戳

                + "rTime TEXT,"// 远程时间戳
                + "mType TEXT,"// 会话类型
                + "fuId TEXT,"
                + "fut TEXT,"
                + "fun TEXT,"

                + "fua TEXT,"
                + "fcId TEXT,"
                + "type TEXT,"
                + "content TEXT,"// 消息内容
                + "nuIds TEXT,"//@的id

                + "sType TEXT,"

                + "gno TEXT"
                + ")", tableName));
        TableUtils.createIndex(db, tableName, "msgId");
        TableUtils.createIndex(db, tableName, "rTime");
    }

    /**
     * 创建课程消息表
     */
    public static void createCCourseMessageTable(SQLiteDatabase db, String tableName) {
        // Same shape as createCourseMessageTable plus ia and tScore. The counters default to 0, so
        // inserts may omit them. Called from onCreate and from the oldVer < 34 step.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL,"// 父账户 UserId
                + "msgId TEXT NOT NULL,"

                + "type INTEGER DEFAULT 0,"

                + "fuId TEXT,"// userId
                + "fun TEXT,"// userName
                + "content TEXT,"// 发布信息
                + "status TEXT,"
                + "cTime TEXT,"

                + "mTime TEXT,"// 修改时间
                + "gId TEXT,"// groupId，
                + "name TEXT,"// group name ，
                + "sN TEXT,"

                + "gradeId TEXT,"
                + "suId TEXT,"
                + "vId TEXT,"
                + "cId TEXT,"
                + "score INTEGER,"

                + "lC INTEGER DEFAULT 0,"
                + "coC INTEGER DEFAULT 0,"
                + "revC INTEGER DEFAULT 0,"
                + "repC INTEGER DEFAULT 0,"// 回复条数
                + "isc INTEGER DEFAULT 0,"

                + "iss INTEGER DEFAULT 0,"
                + "isl INTEGER DEFAULT 0,"
                + "ia INTEGER DEFAULT 0,"
                + "tScore INTEGER DEFAULT 0"
                + ")", tableName));
        TableUtils.createIndex(db, tableName, "msgId");
    }

    /**
     * 创建课程消息表
     */
    public static void createCourseMessageTable(SQLiteDatabase db, String tableName) {
        // Called for CourseMessage from onCreate and from the oldVer < 25 step, and adds a msgId
        // index after the table.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL,"// 父账户 UserId
                + "msgId TEXT NOT NULL,"

                + "type INTEGER DEFAULT 0,"

                + "fuId TEXT,"// userId
                + "fun TEXT,"// userName

                + "content TEXT,"// 发布信息
                + "status TEXT,"
                + "cTime TEXT,"

                + "mTime TEXT,"// 修改时间
                + "gId TEXT,"// groupId，
                + "name TEXT,"// group name ，
                + "sN TEXT,"

                + "gradeId TEXT,"
                + "suId TEXT,"
                + "vId TEXT,"
                + "cId TEXT,"
                + "score INTEGER,"
                + "lC INTEGER DEFAULT 0,"
                + "coC INTEGER DEFAULT 0,"
                + "revC INTEGER DEFAULT 0,"
                + "repC INTEGER DEFAULT 0,"// 回复条数
                + "isc INTEGER DEFAULT 0,"
                + "iss INTEGER DEFAULT 0,"
                + "isl INTEGER DEFAULT 0"
                + ")", tableName));
        TableUtils.createIndex(db, tableName, "msgId");
    }

    /**
     * 创建附件表
     *
     * @param tableName 表名
     */
    private static void createFileAttachmentTable(SQLiteDatabase db, String tableName) {
        // File-attachment layout for Attachment, AttachmentIm, AttachmentCourse and
        // AttachmentCCourse. wTime defaults to 0, and no index is created for these tables.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL,"// 父账户 UserId

                + "aId TEXT,"
                + "msgId TEXT,"
                + "type TEXT,"

                + "cTime TEXT,"// 创建时间
                + "lUri TEXT,"// 本地Uri
                + "rUri TEXT,"// 远程Uri
                + "name TEXT,"
                + "size TEXT,"

                + "status TEXT,"
                + "ls INTEGER,"// 状态 Long status
                + "dr INTEGER,"
                + "mTime TEXT,"

                + "hasO TEXT,"
                + "rm TEXT,"
                + "ex TEXT,"

                + "wTime INTEGER DEFAULT 0"// 已阅
                + ")", tableName));
    }

    /**
     * 创建会话表
     *
     * @param tableName 表名
     */
    private static void createImSessionTable(SQLiteDatabase db, String tableName) {
        // The UNIQUE(wuId,type,userId) clause makes a plain INSERT of a second row with the same
        // target, type and account fail. The oldVer < 24 step builds TmpTable with this method, so
        // the rebuilt IMSession carries the constraint.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "userId TEXT NOT NULL,"// 父账户 UserId
                + "status TEXT,"

                + "wuId TEXT NOT NULL,"// 目标Id
                + "wuType TEXT,"// 目标类型
                + "type TEXT,"
                + "title TEXT,"
                + "wuName TEXT,"

                + "wuAvatar TEXT,"
                + "count INTEGER,"
                + "rsId TEXT,"
                + "nmId TEXT,"// NewMsgId
                + "nmc TEXT,"// NewMsgContent
                + "draft TEXT,"// 草稿

                + "cTime INTEGER,"
                + "mTime INTEGER,"// 修改时间
                + "gNo TEXT,"
                + "UNIQUE(wuId,type,userId)"

                + ")", tableName));
    }

    /**
     * 创建群组应用关系表
     */
    private static void createGroupAppRelationTable(SQLiteDatabase db, String tableName) {
        // Called from onCreate and from the oldVer < 28 step, which drops the old table first, so
        // rows stored before version 28 are removed. ds is part of this layout and is also added
        // and backfilled by the oldVer < 57 step.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "aId TEXT NOT NULL,"//应用id
                + "gId TEXT NOT NULL,"//组Id
                + "userId TEXT NOT NULL,"// 父账户 UserId
                + "sort INTEGER,"// 排序
                + "status TEXT,"// 状态

                + "dm INTEGER,"
                + "hc TEXT,"
                + "ds INTEGER,"
                + "type TEXT,"// type
                + "name TEXT,"// name

                + "ct TEXT,"
                + "lt TEXT,"
                + "logo TEXT,"
                + "npIc TEXT,"
                + "mnIc TEXT,"
                + "mpIc TEXT"
                + ")", tableName));
    }


    /**
     * Runs when the stored version is below SCHEMA_VERSION, and SQLiteOpenHelper wraps it in a
     * transaction, so an exception rolls back every step. The blocks are separate ifs, not
     * else-if, so every block whose bound exceeds oldVer runs, in file order. For example, oldVer
     * 55 runs the blocks for < 56, 57, 59, 60, 61, 62 and 63, seven in all, while oldVer 62 runs
     * only the url addition.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {

        // The oldest databases are reset: the main data tables are dropped, then onCreate rebuilds
        // everything at the current layout. Tables not dropped here, such as LoginAccount, User
        // and Unread, keep their rows and old columns, because onCreate only creates tables that
        // are missing.
        if (oldVer < 19) {
            TableUtils.dropTable(db, "MGroup");
            TableUtils.dropTable(db, "GroupRelation");
            TableUtils.dropTable(db, "Message");
            TableUtils.dropTable(db, "Attachment");
            TableUtils.dropTable(db, "Reply");
            TableUtils.dropTable(db, "MsgMember");

            // Also drops every table the query returns for "Message", after the fixed names above.
            // The cursor is closed after the loop in every case.
            final Cursor cursor = TableUtils.queryTableNames(db, "Message");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    final String tableName = cursor.getString(0);
                    TableUtils.dropTable(db, tableName);
                }
            }
            DataHelper.closeQuietly(cursor);

            TableUtils.dropTable(db, "GroupAppRelation");
            TableUtils.dropTable(db, "MetaData");

            TableUtils.dropTable(db, "IMSession");
            TableUtils.dropTable(db, "Praise");
            TableUtils.dropTable(db, "Message_PS");

            // The later blocks still run after this rebuild because they are independent ifs. They
            // must therefore tolerate tables that already have the current layout.
            onCreate(db);
        }

        // AttachmentIm first appears at version 20. Because the create uses IF NOT EXISTS, this
        // step changes nothing when the rebuild above has already made the table.
        if (oldVer < 20) {
            // 私信附件
            createFileAttachmentTable(db, "AttachmentIm");
        }

        // IMMsg, and every table the query returns for "IMMsg", is dropped and then IMMsg is
        // recreated with the current layout and indexes. IM rows stored before version 23 are
        // therefore not kept.
        if (oldVer < 23) {
            TableUtils.dropTable(db, "IMMsg");

            final Cursor cursor = TableUtils.queryTableNames(db, "IMMsg");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    final String tableName = cursor.getString(0);
                    TableUtils.dropTable(db, tableName);
                }
            }
            DataHelper.closeQuietly(cursor);

            createImMsgTable(db, "IMMsg");
        }

        if (oldVer < 24) {
            // rebuild IMSession through a temporary table
            createImSessionTable(db, "TmpTable");
            // SELECT * copies columns by position, so the old IMSession must have the same number
            // and order of columns as createImSessionTable. A copied row that conflicts with the
            // UNIQUE constraint aborts the statement.
            db.execSQL("INSERT INTO TmpTable SELECT * FROM IMSession");
            TableUtils.dropTable(db, "IMSession");
            // The rename runs only if TmpTable exists, after the original has been dropped, so
            // IMSession ends up holding the copied rows under the new definition.
            if (TableUtils.tableExists(db, "TmpTable"))
                db.execSQL(String.format("ALTER TABLE %1$s RENAME TO %2$s", "TmpTable", "IMSession"));
        }

        if (oldVer < 25) {
            createCourseMessageTable(db, "CourseMessage");
            createFileAttachmentTable(db, "AttachmentCourse");
        }

        if (oldVer < 26) {
            updateAttachmentRecords(db, "ex", "TEXT");
        }

        if (oldVer < 27) {
            createReplyTable(db, "ReplyCourse");
        }

        if (oldVer < 28) {
            TableUtils.dropTable(db, "GroupAppRelation");
            createGroupAppRelationTable(db, "GroupAppRelation");
        }

        if (oldVer < 29) {
            TableUtils.addColumn(db, "MGroup", "sN", "TEXT");
        }

        // tName and shc are added to both the Message and Notify families, so both keep the
        // createMessageTable layout. The type string is passed whole, so "INTEGER DEFAULT 0"
        // carries its default clause.
        if (oldVer < 32) {
            updateMessageRecords(db, "tName", "TEXT");
            updateNotifyRecords(db, "tName", "TEXT");
            updateMessageRecords(db, "shc", "INTEGER DEFAULT 0");
            updateNotifyRecords(db, "shc", "INTEGER DEFAULT 0");
        }

        // One ContentValues is reused, and the second put replaces ls, so the two updates write
        // different values. Only rows where ls is NULL change. A reply whose fuId equals its
        // userId gets -15, one from another sender gets -11, and rows that already have an ls
        // value are untouched.
        if (oldVer < 33) {
            ContentValues values = new ContentValues(1);
            // fill the missing local status of own and other users' replies
            values.put("ls", -15);
            db.update("Reply", values, "fuId=userId AND ls IS NULL", null);
            values.put("ls", -11);
            db.update("Reply", values, "fuId!=userId AND ls IS NULL", null);
        }

        if (oldVer < 34) {
            // attachment 更新已阅时间
            updateAttachmentRecords(db, "wTime", "INTEGER DEFAULT 0");
            // CCourse
            createCCourseMessageTable(db, "CCourseMessage");
            createFileAttachmentTable(db, "AttachmentCCourse");
            createReplyTable(db, "ReplyCCourse");
        }

        if (oldVer < 35) {
            // The arguments bind in order: type = "_qn", and the subquery selects the numbers of
            // groups whose type is "6" or "7". Unread rows matching both conditions are deleted.
            db.delete("Unread", "type=? AND gno IN (SELECT number FROM MGroup WHERE type IN (?,?))", new String[]{"_qn", "6", "7"});
        }

        if (oldVer < 37) {
            TableUtils.addColumn(db, "MGroup", "title", "TEXT");
            TableUtils.addColumn(db, "MGroup", "time", "TEXT");
        }

        // Both tables built by createAttachmentTable receive type and uType together.
        if (oldVer < 38) {
            TableUtils.addColumn(db, "MsgMember", "type", "TEXT");
            TableUtils.addColumn(db, "MsgMember", "uType", "TEXT");
            TableUtils.addColumn(db, "Praise", "type", "TEXT");
            TableUtils.addColumn(db, "Praise", "uType", "TEXT");
        }

        if (oldVer < 39) {
            TableUtils.addColumn(db, "GroupRelation", "mobile", "TEXT");
        }

        if (oldVer < 40) {
            updateMessageRecords(db, "isP", "TEXT");
        }

        if (oldVer < 41) {
            updateReplyRecords(db, "nuIds", "TEXT");
        }

        // readed and rc go to both families with a default of 0, matching the createMessageTable
        // definitions used for new tables.
        if (oldVer < 42) {
            updateMessageRecords(db, "readed", "INTEGER DEFAULT 0");
            updateNotifyRecords(db, "readed", "INTEGER DEFAULT 0");
            updateMessageRecords(db, "rc", "INTEGER DEFAULT 0");
            updateNotifyRecords(db, "rc", "INTEGER DEFAULT 0");
        }

        if (oldVer < 43) {
            createMessageTable(db, "Message_SUB");
        }
        if (oldVer < 44) {
            updateMessageRecords(db, "gName", "TEXT");
            updateNotifyRecords(db, "gName", "TEXT");
        }
        // Notify gets isP here, while Message got it in the oldVer < 40 step, so by version 46
        // both families match createMessageTable.
        if (oldVer < 46) {
            updateMessageRecords(db, "cId", "TEXT");
            updateNotifyRecords(db, "cId", "TEXT");
            updateMessageRecords(db, "cName", "TEXT");
            updateNotifyRecords(db, "cName", "TEXT");
            updateMessageRecords(db, "revC", "INTEGER DEFAULT 0");
            updateNotifyRecords(db, "revC", "INTEGER DEFAULT 0");
            updateMessageRecords(db, "score", "INTEGER DEFAULT 0");
            updateNotifyRecords(db, "score", "INTEGER DEFAULT 0");
            updateMessageRecords(db, "iss", "INTEGER DEFAULT 0");
            updateNotifyRecords(db, "iss", "INTEGER DEFAULT 0");
            updateNotifyRecords(db, "isP", "TEXT");
            updateMessageRecords(db, "bh", "TEXT");
            updateNotifyRecords(db, "bh", "TEXT");
        }
        if (oldVer < 47) {
            updateMessageRecords(db, "smId", "TEXT");
            updateNotifyRecords(db, "smId", "TEXT");
            updateMessageRecords(db, "smName", "TEXT");
            updateNotifyRecords(db, "smName", "TEXT");
        }

        // Same definition as in onCreate. IF NOT EXISTS makes this a no-op for databases already
        // rebuilt by the oldVer < 19 step.
        if (oldVer < 48) {
            db.execSQL("CREATE TABLE IF NOT EXISTS PersonMemoInfo("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "personId TEXT NOT NULL,"
                    + "name TEXT,"
                    + "userId TEXT NOT NULL"
                    + ")");
        }

        if (oldVer < 49) {
            createSysMsgTable(db);
        }

        if (oldVer < 50) {
            db.execSQL("CREATE TABLE IF NOT EXISTS WMRMsg("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "userId TEXT NOT NULL,"//父账号id
                    + "msgId TEXT,"
                    + "gNo TEXT,"
                    + "ts INTEGER"
                    + ")");

        }

        if (oldVer < 51) {
            db.execSQL("CREATE TABLE IF NOT EXISTS MPosition("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "userId TEXT NOT NULL,"//父账号id

                    + "msgId TEXT,"
                    + "pId TEXT,"
                    + "status TEXT,"
                    + "name TEXT,"
                    + "lon TEXT,"
                    + "lat TEXT,"
                    + "pType TEXT,"
                    + "cTime TEXT"
                    + ")");
        }

        if (oldVer < 52) {
            db.execSQL("CREATE TABLE IF NOT EXISTS App("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "appId TEXT NOT NULL,"
                    + "userId TEXT NOT NULL,"
                    + "sort INTEGER,"
                    + "status TEXT,"//状态
                    + "type TEXT,"//type
                    + "name TEXT,"//name
                    + "lt INTEGER,"
                    + "logo TEXT,"//logo
                    + "npIc TEXT,"
                    + "mnIc TEXT,"
                    + "mpIc TEXT,"
                    + "url TEXT"
                    + ")");
        }

        if (oldVer < 53) {
            db.execSQL("CREATE TABLE IF NOT EXISTS DMIds("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "msgId TEXT NOT NULL,"
                    + "userId TEXT NOT NULL,"
                    + "gNo TEXT"
                    + ")");
        }

        if (oldVer < 54) {
            db.execSQL("CREATE TABLE IF NOT EXISTS MsgTime("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "timeId TEXT NOT NULL,"//时间表id
                    + "msgId TEXT NOT NULL,"
                    + "userId TEXT NOT NULL,"
                    + "type TEXT,"//类型
                    + "title TEXT,"//标题
                    + "time TEXT,"//任务时间
                    + "timestamp INTEGER DEFAULT 0,"//时间戳
                    + "cT TEXT,"//消息创建时间
                    + "status TEXT,"//状态
                    + "mT TEXT"//最后一次修改时间
                    + ")");
        }

        if (oldVer < 55) {
            TableUtils.addColumn(db, "GroupRelation", "studentNo", "TEXT");
        }

        if (oldVer < 56) {
            // 创建im 收件箱
            createImMsgTable(db, "IMMailBox");
        }

        // The add-then-backfill pair is repeated for MGroup, GroupRelation, GroupAppRelation and
        // MetaData, so all four end with ds = 0 in their existing rows.
        if (oldVer < 57) {
            TableUtils.addColumn(db, "MGroup", "ds", "INTEGER");
            // Sets ds in every row. The value is bound as the string "0", and with INTEGER column
            // affinity SQLite stores it as the integer 0.
            db.execSQL("UPDATE MGroup SET ds=?", new Object[]{String.valueOf(0)});

            TableUtils.addColumn(db, "GroupRelation", "ds", "INTEGER");
            db.execSQL("UPDATE GroupRelation SET ds=?", new Object[]{String.valueOf(0)});

            TableUtils.addColumn(db, "GroupAppRelation", "ds", "INTEGER");
            db.execSQL("UPDATE GroupAppRelation SET ds=?", new Object[]{String.valueOf(0)});

            TableUtils.addColumn(db, "MetaData", "ds", "INTEGER");
            db.execSQL("UPDATE MetaData SET ds=?", new Object[]{String.valueOf(0)});
        }

        if (oldVer < 59) {
            db.execSQL("CREATE TABLE IF NOT EXISTS Children("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "chId TEXT NOT NULL,"//孩子id
                    + "userId TEXT NOT NULL,"//父账号id
                    + "type TEXT,"
                    + "name TEXT,"
                    + "mobile TEXT,"
                    + "avatar TEXT,"
                    + "status TEXT,"//状态
                    + "cTime TEXT,"
                    + "lTime TEXT"
                    + ")");
        }

        // lv is added to the Message and Notify families and to Unread, matching the lv columns in
        // their onCreate definitions.
        if (oldVer < 60) {
            updateMessageRecords(db, "lv", "TEXT");
            updateNotifyRecords(db, "lv", "TEXT");
            TableUtils.addColumn(db, "Unread", "lv", "TEXT");
        }

        if (oldVer < 61) {
            TableUtils.addColumn(db, "WMRMsg", "ts", "INTEGER");
        }

        if (oldVer < 62) {
            db.execSQL("CREATE TABLE IF NOT EXISTS AddressDate("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "rId TEXT NOT NULL,"
                    + "userId TEXT NOT NULL," //父账号id
                    + "aId TEXT NOT NULL,"
                    + "mId TEXT NOT NULL,"
                    + "status TEXT,"
                    + "address TEXT,"
                    + "sT TEXT,"
                    + "eT TEXT"
                    + ")");
        }

        // Newest step, matching SCHEMA_VERSION 63: App gains url. The next schema change needs a
        // new block after this one and a raised version.
        if (oldVer < 63) {
            TableUtils.addColumn(db, "App", "url", "TEXT");
        }
    }
}
