/*
 * Wraps a Cursor so its content observers are told when the table it reads from changes. The first
 * observer registered enrolls this cursor with the database helper. Changes then reach every
 * observer through onBackingTableChange. Removing the last observer, or closing the cursor,
 * withdraws the enrollment.
 */
package com.brirevik.android.sdk.tracking.db;

import android.database.ContentObserver;
import android.database.Cursor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CursorWrapper extends android.database.CursorWrapper {
    private SpritzSDKDbHelper dbHelper;
    private String table;
    private List<ContentObserver> observers;
    /**
     * Token returned by the helper's registerContentObserver and needed to unregister. It is
     * non-null only while the observers list exists.
     */
    private Object registration;

    public CursorWrapper(Cursor wrappedCursor, String table, SpritzSDKDbHelper dbHelper) {
        super(wrappedCursor);
        this.table = table;
        this.dbHelper = dbHelper;
    }

    @Override
    public void close() {
        super.close();
        if (registration != null) {
            dbHelper.unregisterContentObserver(this, registration);
            observers = null;
            registration = null;
        }
    }

    public String getTable() {
        return table;
    }

    public void onBackingTableChange() {
        if (observers != null) {
            for (ContentObserver observer : observers) {
                // Passes selfChange=false to each observer.
                observer.onChange(false);
            }
        }
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        if (observers == null) {
            // CopyOnWriteArrayList lets onBackingTableChange iterate over the list while observers
            // are added or removed at the same time.
            observers = new CopyOnWriteArrayList<>();
            registration = dbHelper.registerContentObserver(this);
        }
        observers.add(observer);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        if (observers != null) {
            observers.remove(observer);
            // Once the last observer is gone, the helper registration is dropped so the helper no
            // longer tracks this cursor.
            if (observers.isEmpty() && registration != null) {
                dbHelper.unregisterContentObserver(this, registration);
                observers = null;
                registration = null;
            }
        }
    }
}
