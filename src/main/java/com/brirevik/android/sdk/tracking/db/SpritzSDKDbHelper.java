/*
 * Owns the SDK's SQLite database and a registry of open cursors, keyed by table name. Tables are
 * created from the create statements of the DAO classes in a static set, each DAO built by
 * reflection over a wrapper of the database. An upgrade drops every non-system table, recreates
 * the tables and resets Preferences, so stored data is discarded rather than migrated.
 * CursorWrapper instances register by table; notifyContentChanged calls every live cursor for that
 * table and prunes the ones that were garbage collected. getInstance hands out one shared helper
 * built on the application context.
 */
package com.brirevik.android.sdk.tracking.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brirevik.android.sdk.data.BaseDao;
import com.brirevik.android.sdk.data.ContentDao;
import com.brirevik.android.sdk.data.EventDao;
import com.brirevik.android.sdk.tracking.util.Preferences;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpritzSDKDbHelper extends SQLiteOpenHelper {
    private static final Logger logger = LoggerFactory.getLogger(SpritzSDKDbHelper.class);
    public static final String DB_NAME = "SpritzSDK";
    /**
     * Raising this value makes onUpgrade run, which wipes and recreates every app table.
     */
    private static final int DB_VERSION = 3;

    private static SpritzSDKDbHelper INSTANCE;
    /**
     * Each class needs a public constructor that takes a SQLiteDatabaseWrapper, because
     * createTables finds it with getConstructor; any failure aborts table creation.
     */
    private static final Set<Class<? extends BaseDao>> daos;
    /**
     * Tables that onUpgrade never drops. android_metadata is created by Android itself.
     */
    private static final Set<String> systemTables;
    private final Context context;

    static {
        HashSet<Class<? extends BaseDao>> temp = new HashSet<>();
        temp.add(EventDao.class);
        temp.add(ContentDao.class);
        daos = Collections.unmodifiableSet(temp);

        Set<String> tempStringSet = new TreeSet<>();
        tempStringSet.add("android_metadata");
        systemTables = Collections.unmodifiableSet(tempStringSet);
    }


    /**
     * Holds weak references so a registration alone does not keep an unclosed cursor from being
     * garbage collected. Dead entries are removed lazily in notifyContentChanged.
     */
    private ConcurrentMap<String, List<WeakReference<CursorWrapper>>> registeredCursors =
            new ConcurrentHashMap<>();

    /**
     * synchronized so that concurrent first calls create a single instance. Using the application
     * context keeps a short-lived context such as an Activity from being retained.
     */
    public static synchronized SpritzSDKDbHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SpritzSDKDbHelper(context.getApplicationContext());
        }

        return INSTANCE;
    }

    public SpritzSDKDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    public SQLiteDatabaseWrapper getReadableDatabaseWrapper() {
        return new SQLiteDatabaseWrapper(this, super.getWritableDatabase());
    }

    public SQLiteDatabaseWrapper getWritableDatabaseWrapper() {
        return new SQLiteDatabaseWrapper(this, super.getWritableDatabase());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table names are read from sqlite_master before anything is dropped, so tables the
        // DAOs no longer define are dropped too.
        List<String> tables = listAppTables(db);
        dropTables(db, tables);
        createTables(db);

        // Reset preferences
        Preferences prefs = new Preferences(context);
        prefs.reset();
    }

    // ******************************************************************************
    // Cursor change notifications
    // ******************************************************************************
    public boolean notifyContentChanged(String table) {
        // Becomes true only if at least one live cursor was notified.
        boolean notified = false;

        List<WeakReference<CursorWrapper>> cursors = registeredCursors.get(table);
        if (cursors != null && !cursors.isEmpty()) {
            Iterator<WeakReference<CursorWrapper>> iterator = cursors.iterator();
            List<WeakReference<CursorWrapper>> removed = null;
            while (iterator.hasNext()) {
                WeakReference<CursorWrapper> ref = iterator.next();
                CursorWrapper cursor = ref.get();
                // A cleared reference means the cursor was garbage collected without being
                // unregistered.
                if (cursor == null) {
                    if (removed == null) {
                        removed = new ArrayList<>();
                    }
                    removed.add(ref);
                } else {
                    notified = true;
                    cursor.onBackingTableChange();
                }
            }
            if (removed != null) {
                logger.info("notifyContentChanged()  Dropping registration for " + removed.size()
                        + " garbage collected cursor(s)");
                // Dead references are collected during the loop and removed in one batch
                // afterwards.
                cursors.removeAll(removed);
            }
        }

        return notified;
    }

    public Object registerContentObserver(CursorWrapper cursorWrapper) {
        String table = cursorWrapper.getTable();
        List<WeakReference<CursorWrapper>> observers = registeredCursors.get(table);
        if (observers == null) {
            observers = new CopyOnWriteArrayList<WeakReference<CursorWrapper>>();
            // putIfAbsent covers two threads registering the first cursor for a table at once. The
            // loser adopts the winner's list, so neither registration is lost.
            List<WeakReference<CursorWrapper>> currentList =
                    registeredCursors.putIfAbsent(table, observers);
            if (currentList != null) {
                observers = currentList;
            }
        }
        WeakReference<CursorWrapper> registrant = new WeakReference<CursorWrapper>(cursorWrapper);
        observers.add(registrant);

        logger.info("register() " + observers.size() + " cursor(s) now registered for table " + table);

        // The WeakReference itself is the token. unregisterContentObserver removes it by identity,
        // since WeakReference does not override equals.
        return registrant;
    }

    public boolean unregisterContentObserver(CursorWrapper cursorWrapper, Object registrant) {
        boolean removed = false;
        String table = cursorWrapper.getTable();
        List<WeakReference<CursorWrapper>> cursors = registeredCursors.get(table);
        if (cursors != null) {
            // A table's list stays in the map even when it becomes empty.
            removed = cursors.remove(registrant);
            logger.info("unregister() " + cursors.size() + " cursor(s) now registered for table " + table);
        }
        return removed;
    }

    // ******************************************************************************
    // Private Helpers
    // ******************************************************************************
    private void createTables(SQLiteDatabase db) {
        List<String> createStatements = new ArrayList<String>();
        SQLiteDatabaseWrapper dbWrapper = new SQLiteDatabaseWrapper(this, db);

        // Get create table statements for all DAO classes
        for (Class<? extends BaseDao> daoClass : daos) {
            try {
                Constructor<? extends BaseDao> constructor = daoClass.getConstructor(SQLiteDatabaseWrapper.class);
                BaseDao daoInstance = constructor.newInstance(dbWrapper);
                createStatements.add(daoInstance.getCreateStatement());
            } catch (Exception e) {
                throw new RuntimeException("Unable to gather table creation statements", e);
            }
        }

        // All statements are gathered first, so a failing DAO throws before any table is created.
        for (String createStatement : createStatements) {
            db.execSQL(createStatement);
        }
    }

    private void dropTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE " + table);
    }

    private void dropTables(SQLiteDatabase db, List<String> tables) {
        for (String table : tables) {
            dropTable(db, table);
        }
    }

    private List<String> listAppTables(SQLiteDatabase db) {
        List<String> tables = new ArrayList<String>();

        // Returns every table, including system tables; those are filtered out below.
        Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master where type = 'table'", null);

        int colNameIndex = -1;
        try {
            while (cursor.moveToNext()) {
                // The column index is looked up once, on the first row; an empty result never
                // looks it up.
                if (colNameIndex == -1) {
                    colNameIndex = cursor.getColumnIndexOrThrow("name");
                }

                String name = cursor.getString(colNameIndex);
                if (!systemTables.contains(name)) {
                    tables.add(name);
                }
            }
        } finally {
            cursor.close();
        }

        return tables;
    }

}
