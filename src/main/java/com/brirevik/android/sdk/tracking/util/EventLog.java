/*
 * Buffers tracking events in memory and writes them to the database on a background thread, so
 * callers of log() never wait on storage. log() wraps its arguments in an EventData and queues it,
 * and enqueue() starts an InsertEventsTask when no worker is running. That task drains the queue
 * one event at a time through EventDao. The queue and the running flag are read and changed only
 * while holding lock, so one worker drains the queue at a time.
 */
package com.brirevik.android.sdk.tracking.util;

import android.content.Context;

import com.brirevik.android.sdk.data.EventDao;
import com.brirevik.android.sdk.tracking.db.SpritzSDKDbHelper;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EventLog {
    public static enum UserType {
        User,
        Guest
    }

    public static interface EventName {
        public String getCategoryName();
        public String name();

        public static enum ContentView implements EventName {
            SpritzViewStart,
            SpritzBackup,
            SpritzForward,
            SpritzPause,
            SpritzRewind,
            SpritzSeek,
            SpritzSpeedChange,
            SpritzStart,
            SpritzStop,
            SpritzShowMedia;

            @Override
            public String getCategoryName() {
                // For constants without bodies getClass() is ContentView itself, so SpritzPause is
                // stored with category "ContentView" and name "SpritzPause".
                return getClass().getSimpleName();
            }
        }
    }

    public static class EventData {
        public String sessionId;
        public String userId;
        public String guestId;
        public Date time;
        public EventName eventName;
        public Map<String, Object> data;


        public EventData(Date time, String sessionId,
                String userId, String guestId, EventName eventName, Map<String, Object> data) {
            this.sessionId = sessionId;
            this.userId = userId;
            this.guestId = guestId;
            this.time = time;
            this.eventName = eventName;
            this.data = data;
        }
    }

    private Queue<EventData> queue;
    private Context context;
    private EventDao eventDao;
    private boolean running;
    private Lock lock;

    public EventLog(Context context) {
        this.queue = new LinkedList<EventData>();
        // Keeps the application context rather than the one passed in, since worker threads may
        // outlive a short-lived caller such as an Activity.
        this.context = context.getApplicationContext();
        this.lock = new ReentrantLock();
    }

    public void log(Date time, String sessionId, String userId, String guestId,
        EventName eventName, Map<String, Object> data) {

        EventData event = new EventData(time, sessionId, userId, guestId, eventName, data);
        enqueue(event);
    }

    private void enqueue(EventData item) {
        lock.lock();
        try {
            queue.add(item);
            // running stays true until the worker finds the queue empty, so events logged in the
            // meantime join the existing worker instead of starting another thread.
            if (!running) {
                Thread thread = new Thread(new InsertEventsTask());
                thread.start();
                running = true;
            }
        }
        finally {
            lock.unlock();
        }
    }

    private EventData getNextItem() {
        lock.lock();
        try {
            EventData item = queue.poll();
            // Clearing running under the same lock as enqueue() means an event added just after
            // the queue empties sees running false and starts a fresh worker, so it is not left
            // waiting in the queue.
            if (item == null) {
                running = false;
            }
            return item;
        }
        finally {
            lock.unlock();
        }
    }

    private void insertEvent(EventData event) {
        eventDao.insert(event.sessionId, event.userId, event.guestId, event.time,
        event.eventName.getCategoryName(), event.eventName.name(), event.data);
    }

    private class InsertEventsTask implements Runnable {

        @Override
        public void run() {
            try {
                if (eventDao == null) {
                    // The DAO is built lazily by the first worker, off the caller's thread, and
                    // later workers reuse it.
                    eventDao = new EventDao(SpritzSDKDbHelper.getInstance(context).getWritableDatabaseWrapper());
                }
                EventData item = getNextItem();
                while (item != null) {
                    insertEvent(item);
                    item = getNextItem();
                }
            } catch (RuntimeException e) {
                // A failed write ends this worker, so the next event has to start a new one.
                lock.lock();
                try {
                    running = false;
                }
                finally {
                    lock.unlock();
                }
                throw e;
            }
        }

    }
}
