package com.brirevik.android.sdk.tracking.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Runs the DAOs' queries and writes on the database. Cursors come back as CursorWrappers bound to
 * their table, and every write notifies the cursors open on the table it changed.
 */
public class SQLiteDatabaseWrapper {
    private final SpritzSDKDbHelper dbHelper;
    private final SQLiteDatabase db;

    public SQLiteDatabaseWrapper(SpritzSDKDbHelper dbHelper, SQLiteDatabase db) {
        this.dbHelper = dbHelper;
        this.db = db;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs) {
        return query(table, columns, selection, selectionArgs, null, null, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy) {
        return new CursorWrapper(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy), table,
                dbHelper);
    }

    /**
     * The table names which cursors are notified when the result may have changed.
     */
    public Cursor rawQuery(String table, String sql) {
        return new CursorWrapper(db.rawQuery(sql, null), table, dbHelper);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        int count = db.delete(table, whereClause, whereArgs);
        if (count > 0) {
            dbHelper.notifyContentChanged(table);
        }
        return count;
    }

    /**
     * Throws SQLiteConstraintException when the row breaks a constraint, such as a duplicate
     * unique value.
     */
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        long id = db.insertOrThrow(table, nullColumnHack, values);
        dbHelper.notifyContentChanged(table);
        return id;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int count = db.update(table, values, whereClause, whereArgs);
        if (count > 0) {
            dbHelper.notifyContentChanged(table);
        }
        return count;
    }
}
