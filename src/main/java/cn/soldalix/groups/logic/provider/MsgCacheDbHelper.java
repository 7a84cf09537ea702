/*
 * Opens the message-cache SQLite database through one shared helper and keeps its single table,
 * MsgCacheSearch, at schema version 9. A fresh install runs onCreate, which creates the table with
 * every column at once, plus an index on msgId. An existing database runs onUpgrade instead, which
 * adds the columns of each later version in order. createTable and the onUpgrade steps describe
 * the same schema, so a new column needs both a place in createTable and an upgrade step under a
 * raised DB_VERSION.
 */
package cn.soldalix.groups.logic.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.TableUtils;

public class MsgCacheDbHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this value with the version stored in the database file; raising
     * it is what makes onUpgrade run on existing installs.
     */
    private static final int DB_VERSION = 9;

    /**
     * volatile lets the unsynchronized first check see a fully constructed helper that another
     * thread published.
     */
    private static volatile MsgCacheDbHelper instance;
    private final Context context;

    /**
     * 这里使用了内部锁来避免多个数据库连接.
     */
    public static MsgCacheDbHelper getInstance(final Context context) {
        // Only the first caller's context and the fixed file name are used; later calls get the
        // same helper whatever context they pass.
        if (instance == null) {
            synchronized (MsgCacheDbHelper.class) {
                if (instance == null) {
                    instance = new MsgCacheDbHelper(context, "MsgCacheV2.db");
                }
            }
        }
        return instance;
    }

    private MsgCacheDbHelper(final Context context, final String name) {
        super(context, name, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Uptime is sampled before and after table creation, so the log line reports how long it
        // took in milliseconds.
        long time = SystemClock.uptimeMillis();
        createTable(db, "MsgCacheSearch");
        Logger.log("MsgCacheDBHelper", String.format("onCreate cost %dms, ver: %d",
                SystemClock.uptimeMillis() - time, DB_VERSION));
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The checks are independent ifs, not else-ifs, so every step newer than oldVersion runs
        // in order; for example, oldVersion 6 runs the 7, 8 and 9 blocks, adding bh, smId, smName
        // and lv.
        if (oldVersion < 2) {
            createTable(db, "MsgCacheSearch");
        }
        if (oldVersion < 3) {
            TableUtils.addColumn(db, "MsgCacheSearch", "isP", "TEXT");
        }
        if (oldVersion < 4) {
            TableUtils.addColumn(db, "MsgCacheSearch", "readed", "INTEGER DEFAULT 0");
            TableUtils.addColumn(db, "MsgCacheSearch", "rc", "INTEGER DEFAULT 0");
        }
        if (oldVersion < 5) {
            TableUtils.addColumn(db, "MsgCacheSearch", "gName", "TEXT");
        }
        if (oldVersion < 6) {
            TableUtils.addColumn(db, "MsgCacheSearch", "cId", "TEXT");
            TableUtils.addColumn(db, "MsgCacheSearch", "cName", "TEXT");
            TableUtils.addColumn(db, "MsgCacheSearch", "revC", "INTEGER DEFAULT 0");
            TableUtils.addColumn(db, "MsgCacheSearch", "score", "INTEGER DEFAULT 0");
            TableUtils.addColumn(db, "MsgCacheSearch", "iss", "INTEGER DEFAULT 0");
        }
        if (oldVersion < 7) {
            TableUtils.addColumn(db, "MsgCacheSearch", "bh", "TEXT");
        }
        if (oldVersion < 8) {
            TableUtils.addColumn(db, "MsgCacheSearch", "smId", "TEXT");
            TableUtils.addColumn(db, "MsgCacheSearch", "smName", "TEXT");
        }
        if (oldVersion < 9) {
            TableUtils.addColumn(db, "MsgCacheSearch", "lv", "TEXT");
        }
    }

    private static void createTable(SQLiteDatabase db, String tableName) {
        // The column list here already includes every column the upgrade steps add, so a newly
        // created database needs no upgrade pass.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s%2$s(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "userId TEXT NOT NULL,"
                        + "msgId TEXT NOT NULL,"
                        + "pMsgId TEXT,"
                        + "gNo TEXT,"
                        + "type TEXT,"
                        + "cTime TEXT NOT NULL,"
                        + "mTime TEXT,"
                        + "status TEXT,"
                        + "k1 TEXT,"
                        + "k2 TEXT,"
                        + "k3 TEXT,"
                        + "ls INTEGER,"
                        + "fuId TEXT,"
                        + "refId TEXT,"
                        + "fun TEXT,"
                        + "fua TEXT,"
                        + "fcId TEXT,"
                        + "content TEXT,"
                        + "title TEXT,"
                        + "cc INTEGER,"
                        + "lc INTEGER,"
                        + "ex TEXT,"
                        + "nuIds TEXT,"
                        + "tags TEXT,"
                        + "et TEXT,"
                        + "tName TEXT,"
                        + "shc INTEGER DEFAULT 0,"
                        + "isP TEXT ,"
                        + "readed INTEGER DEFAULT 0,"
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
                        + ")", "", tableName));
        // The msgId index is built through TableUtils right after the table exists, on both the
        // create path and the version-2 upgrade path.
        TableUtils.createIndex(db, tableName, "msgId");
    }
}
