package com.brirevik.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;

import com.brirevik.android.SimpleSpritzSource;
import com.brirevik.android.StandInSdk;
import com.brirevik.android.sdk.data.EventDao;
import com.brirevik.android.sdk.tracking.db.SpritzSDKDbHelper;
import com.brirevik.android.sdk.tracking.service.FlushEventsTask;
import com.brirevik.android.sdk.tracking.util.EventLog;
import com.brirevik.android.sdk.view.SpritzFullControlView;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** Reader events are stored in SQLite, sent in batches for the guest or user, and deleted once accepted. */
@RunWith(RobolectricTestRunner.class)
public class EventTrackingTest {

    private StandInServer server;
    private Activity activity;
    /**
     * Shares the SDK's database, so the test both inserts rows through it and counts the rows left
     * after a flush.
     */
    private EventDao events;

    @Before
    public void setUp() throws Exception {
        server = StandInSdk.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This must run after start so it wraps the database helper of the SDK just initialised
        // rather than a previous test's.
        events = new EventDao(SpritzSDKDbHelper.getInstance(activity).getWritableDatabaseWrapper());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Clearing the singletons makes the next setUp build a new SDK and database helper instead
        // of reusing these.
        StandInSdk.reset();
    }

    /**
     * The query is passed as a supplier so each poll of an await runs it again and sees the
     * current rows; the cursor is closed even if getCount throws.
     */
    private static int count(Supplier<Cursor> query) {
        Cursor cursor = query.get();
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the event names stored for the guest as a set, so repeated names collapse and no
     * rows give an empty set.
     */
    private Set<String> stored(String guestId) {
        Set<String> names = new HashSet<>();
        Cursor cursor = events.findByGuestId(guestId);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow(EventDao.COL_NAME)));
        }
        cursor.close();
        return names;
    }

    /**
     * Sends the stored rows for one user or one guest, and the tests pass null for the other.
     * Callers poll for the deletion afterwards rather than checking right away.
     */
    private void flush(String userId, String guestId) {
        new FlushEventsTask(SpritzSDK.getInstance().getApiExecutor(), activity, userId, guestId).flush();
    }

    @Test
    public void readerEventsAreStoredAndSentForTheGuest() throws Exception {
        SpritzFullControlView view = new SpritzFullControlView(activity);
        activity.setContentView(view);
        // With the view set as the screen, await draws it on every poll so the reading panel
        // advances; without it playback would not reach completion.
        StandInSdk.screen = view;
        StandInSdk.Recorder recorder = StandInSdk.play(view, new SimpleSpritzSource("Every reader step is tracked.", Locale.US));
        StandInSdk.await("completion", () -> recorder.events.contains("complete"));
        String guestId = SpritzSDK.getInstance().getGuestId();
        // Events are written on their own thread; the load's own flush may already have sent the first.
        StandInSdk.await("stored stop event", () -> stored(guestId).contains("SpritzStop"));

        flush(null, guestId);
        // Rows vanish only after the service accepts them, so an empty query means the whole flush
        // went through.
        StandInSdk.await("rows deleted", () -> count(() -> events.findByGuestId(guestId)) == 0);
        Set<String> names = new HashSet<>();
        // Every received event must carry the guest id as its user; names are built as category
        // plus name, e.g. "ContentView.SpritzStart".
        for (JsonNode event : server.getEvents()) {
            assertEquals(guestId, event.get("user").asText());
            names.add(event.get("category").asText() + "." + event.get("name").asText());
        }
        assertTrue(names.toString(), names.contains("ContentView.SpritzStart"));
        assertTrue(names.toString(), names.contains("ContentView.SpritzStop"));
    }

    @Test
    public void aUsersEventsGoInBatchesAndOnlyAcceptedRowsAreDeleted() throws Exception {
        SpritzSDK.getInstance().loginUser(activity.getFragmentManager());
        // The WebView loads nothing here, so LoginBrowser fetches the sign-in page and hands its
        // redirect to the WebView's client, which completes the login.
        StandInSdk.await("login dialog", () -> LoginBrowser.findLoginView(activity) != null);
        LoginBrowser.signIn(activity);
        StandInSdk.await("user", () -> SpritzSDK.getInstance().getLoggedInUser() != null);
        String userId = SpritzSDK.getInstance().getLoggedInUser().getUserId();
        // The 120 rows each carry a distinct word value, enough to send more than one batch.
        for (int i = 0; i < 120; i++) {
            events.insert("session", userId, null, new Date(), "ContentView", "SpritzSeek", Collections.singletonMap("word", i));
        }

        flush(userId, null);
        StandInSdk.await("rows deleted", () -> count(() -> events.findByUserId(userId)) == 0);
        Set<Integer> ids = new HashSet<>();
        for (JsonNode event : server.getEvents()) {
            assertEquals(userId, event.get("user").asText());
            ids.add(event.get("id").asInt());
        }
        // 120 events and 120 distinct ids together show that every row was sent exactly once.
        assertEquals(120, server.getEvents().size());
        assertEquals(120, ids.size());
    }

    @Test
    public void storedEventsReachObserversAndAFailedWriteStopsNoLaterOne() throws Exception {
        // Registering, unregistering and registering again must leave a single registration, so
        // the insert below counts exactly one change.
        Cursor cursor = events.findByGuestId("g");
        AtomicInteger changes = new AtomicInteger();
        // With a null handler the observer is called on the notifying thread, so the count is
        // already set when insert returns.
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes.incrementAndGet();
            }
        };
        cursor.registerContentObserver(observer);
        cursor.unregisterContentObserver(observer);
        cursor.registerContentObserver(observer);
        events.insert("session", null, "g", new Date(), "ContentView", "SpritzSeek", Collections.emptyMap());
        assertEquals(1, changes.get());
        cursor.close();

        // An event without a time fails to be written; the ones logged after it are still stored.
        EventLog log = new EventLog(activity);
        CountDownLatch failed = new CountDownLatch(1);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The failed write surfaces as an uncaught exception on the log's writer thread; the
        // replacement handler turns that into the latch. It is restored in finally so later code
        // keeps the original.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failed.countDown());
        try {
            log.log(null, "session", null, "g", EventLog.EventName.ContentView.SpritzPause, Collections.emptyMap());
            assertTrue(failed.await(5, TimeUnit.SECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // This stop event is logged after the failed write, and finding it stored shows the writer
        // thread kept working.
        log.log(new Date(), "session", null, "g", EventLog.EventName.ContentView.SpritzStop, Collections.emptyMap());
        StandInSdk.await("stored stop event", () -> stored("g").contains("SpritzStop"));
    }
}
