/*
 * Stores tracking events in the event table, one row per event. Each row holds session, user and
 * guest ids, a time, a category, a name and an optional data map. The map is written as JSON text
 * through JSONUtil and read back with deserializeData. A null or empty map is stored as SQL NULL,
 * and NULL or empty text reads back as an empty map. The finder methods return open cursors over
 * every column, which the caller must close. insert returns the new row id, which deleteById takes
 * to remove that row.
 */
package com.brirevik.android.sdk.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.core.type.TypeReference;
import com.brirevik.android.sdk.tracking.db.SQLiteDatabaseWrapper;
import com.brirevik.android.sdk.tracking.util.JSONUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDao extends BaseDao {
    private static Logger logger = LoggerFactory.getLogger(EventDao.class);

    public static final String TABLE = "event";

    public static final String COL_ID = "_id";
    public static final String COL_SESSION_ID = "session_id";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_GUEST_ID = "guest_id";
    public static final String COL_TIME = "time";
    public static final String COL_CATEGORY = "category";
    public static final String COL_NAME = "name";
    public static final String COL_DATA = "data";
    public static final String COL_SYNC_ID = "sync_id";

    /**
     * Only time, category and name are required; the three ids, data and sync id may be NULL.
     */
    public static final String CREATE_STATEMENT = "CREATE TABLE " + TABLE + " ( "
            + COL_ID + " integer primary key, "
            + COL_SESSION_ID + " text null, "
            + COL_USER_ID + " text null, "
            + COL_GUEST_ID + " text null, "
            + COL_TIME + " integer not null, "
            + COL_CATEGORY + " text not null, "
            + COL_NAME + " text not null, "
            + COL_DATA + " text null, "
            + COL_SYNC_ID + " integer null )";

    private static final String[] ALL = {
            COL_ID,
            COL_SESSION_ID,
            COL_USER_ID,
            COL_GUEST_ID,
            COL_TIME,
            COL_CATEGORY,
            COL_NAME,
            COL_DATA,
            COL_SYNC_ID
    };

    /**
     * A type token lets JSONUtil produce a generic Map<String, Object>, which a plain Class object
     * cannot express because of erasure.
     */
    private static final TypeReference<Map<String, Object>> DATA_TYPE =
            new TypeReference<Map<String, Object>>() {
            };

    public static Map<String, Object> deserializeData(String serialized) {
        final Map<String, Object> data;
        // Null and empty text both give a new empty HashMap, which mirrors serializeData writing
        // null for an empty map.
        if (serialized == null || serialized.isEmpty()) {
            data = new HashMap<>();
        } else {
            data = JSONUtil.<Map<String, Object>>deserialize(serialized, DATA_TYPE);
        }
        return data;
    }

    public static String serializeData(Map<String, Object> data) {
        final String result;
        // An empty map is stored as NULL rather than as an empty JSON object, so events without
        // data keep a NULL column.
        if (data == null || data.isEmpty()) {
            result = null;
        } else {
            result = JSONUtil.serialize(data);
        }
        return result;
    }

    public EventDao(SQLiteDatabaseWrapper db) {
        super(db);
    }

    public Cursor findByGuestId(String guestId) {
        return getDb().query(
                TABLE,
                ALL,
                COL_GUEST_ID + " = ?",
                new String[]{guestId});
    }

    /**
     * Matches rows for this guest as well as rows that have no guest id at all.
     */
    public Cursor findByGuestIdOrNullGuestId(String guestId) {
        return getDb().query(
                TABLE,
                ALL,
                COL_GUEST_ID + " = ? OR " + COL_GUEST_ID + " IS NULL",
                new String[]{guestId});
    }

    public Cursor findByUserId(String userId) {
        return getDb().query(
                TABLE,
                ALL,
                COL_USER_ID + " = ?",
                new String[]{userId});
    }

    @Override
    protected String getIdColumn() {
        return COL_ID;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public String getCreateStatement() {
        return CREATE_STATEMENT;
    }

    /**
     * The sync id is not set here, so each new row starts with NULL in that column.
     */
    public int insert(String sessionId, String userId, String guestId, Date time, String category, String name, Map<String, Object> data) {
        final String dataSerialized = serializeData(data);
        final ContentValues values = new ContentValues(8);
        values.put(COL_SESSION_ID, sessionId);
        values.put(COL_USER_ID, userId);
        values.put(COL_GUEST_ID, guestId);
        // Time is stored as epoch milliseconds in an integer column.
        values.put(COL_TIME, time.getTime());
        values.put(COL_CATEGORY, category);
        values.put(COL_NAME, name);
        values.put(COL_DATA, dataSerialized);
        // insertOrThrow throws on failure instead of returning -1, and the long row id it returns
        // is narrowed to int.
        return (int) getDb().insertOrThrow(TABLE, null, values);
    }

    /**
     * Returns the number of rows deleted, which is 0 or 1 because the id is the primary key.
     */
    public int deleteById(int id) {
        return getDb().delete(
                TABLE,
                COL_ID + " = ?",
                new String[]{String.valueOf(id)});
    }
}
