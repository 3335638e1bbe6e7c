/*
 * Provides the shared base for SQLite table accessors. Subclasses supply the table name, id
 * column, logger and CREATE statement, and share the wrapped database. The static cursor helpers
 * turn SQL NULL into Java null for dates, ints and floats. findId looks up a single row id using
 * the subclass's table and id column.
 */
package com.brirevik.android.sdk.data;

import android.database.Cursor;

import com.brirevik.android.sdk.tracking.db.SQLiteDatabaseWrapper;

import java.util.Date;

import org.slf4j.Logger;

public abstract class BaseDao {
    public static Date getNullableDateColumn(Cursor cursor, int index) {
        final Date result;
        if (cursor.isNull(index)) {
            result = null;
        } else {
            // The column is read as epoch milliseconds.
            result = new Date(cursor.getLong(index));
        }
        return result;
    }

    public static Integer getNullableIntColumn(Cursor cursor, int index) {
        final Integer result;
        if (cursor.isNull(index)) {
            result = null;
        } else {
            result = cursor.getInt(index);
        }
        return result;
    }

    public static Float getNullableFloatColumn(Cursor cursor, int index) {
        final Float result;
        if (cursor.isNull(index)) {
            result = null;
        } else {
            result = cursor.getFloat(index);
        }
        return result;
    }

    /**
     * Only a stored 1 reads as true; 0 and every other value read as false, matching the 1 or 0
     * that toInt writes.
     */
    public static boolean getBooleanColumn(Cursor cursor, int index) {
        return cursor.getShort(index) == 1;
    }

    private SQLiteDatabaseWrapper db;

    public BaseDao(SQLiteDatabaseWrapper db) {
        this.db = db;
    }

    public SQLiteDatabaseWrapper getDb() {
        return db;
    }

    protected int toInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Returns the id from the first matching row, or null when no row matches. A second row only
     * logs a warning, and the first id is still returned. The cursor is closed in finally even
     * when reading fails.
     */
    protected Integer findId(String selection, String... selectionArgs) {
        final Cursor cursor = getDb().query(
                getTable(),
                new String[]{getIdColumn()},
                selection,
                selectionArgs);
        final Integer id;
        try {
            if (cursor.moveToNext()) {
                id = cursor.getInt(0);
                if (cursor.moveToNext()) {
                    getLogger().warn("findId returned multiple rows");
                }
            } else {
                id = null;
            }
        } finally {
            cursor.close();
        }
        return id;
    }

    public abstract String getCreateStatement();

    protected abstract String getIdColumn();

    protected abstract Logger getLogger();

    protected abstract String getTable();
}
