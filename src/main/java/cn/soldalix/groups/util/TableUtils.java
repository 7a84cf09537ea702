/*
 * Schema helpers for SQLiteDatabase. Table and column names are written into the SQL inside double
 * quotes, and values are passed as bind arguments where the statement allows.
 */
package cn.soldalix.groups.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库表结构工具：建索引、加列、删表、按名称前缀查表（分表如 Message12、IMMsg5 都以基表名开头）。
 */
public final class TableUtils {

    private TableUtils() {
    }

    /** 表名以 prefix 开头的所有表，第 0 列为表名 */
    public static Cursor queryTableNames(SQLiteDatabase db, String prefix) {
        // GLOB is case-sensitive, and its * matches any suffix. The prefix "Message" matches
        // Message, Message12 and MessageX, but not message12.
        return db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name GLOB ?",
                new String[]{prefix + "*"});
    }

    public static boolean tableExists(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        try {
            // The table exists if the query returns at least one row.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public static void dropTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS \"" + table + "\"");
    }

    public static void createIndex(SQLiteDatabase db, String table, String column) {
        // The index name joins table and column, for example idx_Message12_msgId. IF NOT EXISTS
        // makes a repeated call a no-op.
        db.execSQL("CREATE INDEX IF NOT EXISTS \"idx_" + table + "_" + column + "\" ON \"" + table + "\"(\"" + column + "\")");
    }

    /** 加列；表中已有该列时不做任何事（升级步骤可能在新建的表上重复执行） */
    public static void addColumn(SQLiteDatabase db, String table, String column, String type) {
        Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            while (c.moveToNext()) {
                if (column.equalsIgnoreCase(c.getString(1))) {
                    return;
                }
            }
        } finally {
            c.close();
        }
        db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + column + "\" " + type);
    }
}
