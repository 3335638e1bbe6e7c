package com.brirevik.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.brirevik.android.StandInSdk;
import com.brirevik.android.sdk.dialog.SpritzErrorDialogFragment;
import com.brirevik.android.sdk.tracking.event.EventDispatcher;
import com.brirevik.android.sdk.tracking.event.EventHandler;
import com.brirevik.android.sdk.tracking.util.SingleThreadedExecutionQueue;
import com.brirevik.android.util.HashingReaderWrapper;
import com.brirevik.api.client.task.content.SpritzifyTextTask;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/** The SDK's stand-alone helpers each do their job when called. */
@RunWith(RobolectricTestRunner.class)
public class SdkHelpersTest {

    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = StandInSdk.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        StandInSdk.reset();
    }

    @Test
    public void errorDialogShowsWhatItsBuilderWasGiven() throws Exception {
        SpritzErrorDialogFragment.Builder builder = new SpritzErrorDialogFragment.Builder();
        builder.setTitle("Load failed");
        builder.setMessage("The service is away");
        builder.setButton("Close");
        builder.create().show(activity.getFragmentManager(), "error");
        // show commits a fragment transaction, so the dialog exists only once the main looper has
        // run it.
        StandInSdk.await("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Load failed", shadowOf(dialog).getTitle().toString());
        assertEquals("The service is away", shadowOf(dialog).getMessage().toString());
        // The builder's single button is expected in the neutral position.
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void asyncExecutorsRunTheRequestAndReportOnTheMainThread() throws Exception {
        AtomicReference<Object> outcome = new AtomicReference<>();
        SpritzifyTextTask task = new SpritzifyTextTask(null, "Run in the background.", Locale.US);
        // The listener records the task only when it runs on the main thread with no error;
        // otherwise it records t. A success off the main thread would record null, and the await
        // would then time out.
        new AsyncApiExecutor<>(SpritzSDK.getInstance().getApiExecutor(), task, (done, t) ->
                outcome.set(Thread.currentThread() == activity.getMainLooper().getThread() && t == null ? done : t)).execute();
        StandInSdk.await("result", () -> outcome.get() != null);
        assertSame(task, outcome.get());
        assertNotNull(task.getSpritizifedText().getSd1());

        // With a progress dialog shown while it runs; a failure reaches the listener.
        outcome.set(null);
        // With the service stopped, the next request cannot connect.
        server.stop();
        new AsyncApiExecutorWithProgressDialog<>(SpritzSDK.getInstance().getApiExecutor(),
                new SpritzifyTextTask(null, "Fails.", Locale.US), (done, t) -> outcome.set(t), activity, "Wait", "Working").execute();
        // The progress dialog is already showing when execute returns, before the looper has run.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        StandInSdk.await("failure", () -> outcome.get() != null);
        // The listener gets a wrapper whose cause is the ConnectException.
        assertTrue(((Throwable) outcome.get()).getCause() instanceof ConnectException);
        // The dialog is dismissed by the time the failure reaches the listener.
        assertFalse(progress.isShowing());
    }

    @Test
    public void eventDispatcherQueueAndHashingReaderDoTheirJobs() throws Exception {
        EventDispatcher dispatcher = new EventDispatcher();
        List<Object> received = new ArrayList<>();
        // The handler is held in a local variable so the weak reference stays reachable for the
        // whole test.
        EventHandler handler = received::add;
        WeakReference<EventHandler> ref = new WeakReference<>(handler);
        assertTrue(dispatcher.register("loaded", ref));
        // Registering the same reference twice is refused, and post reports whether any handler
        // got the event.
        assertFalse(dispatcher.register("loaded", ref));
        assertTrue(dispatcher.post("loaded", "one"));
        assertFalse(dispatcher.post("other", "two"));
        assertTrue(dispatcher.unregister("loaded", ref));
        assertFalse(dispatcher.post("loaded", "three"));
        assertEquals(Arrays.asList("one"), received);
        // Handlers that unregister themselves while handling still let the others have the event.
        List<EventHandler> onceHandlers = new ArrayList<>();
        // onceHandlers keeps strong references to the lambdas so their weak references are not
        // cleared mid-test.
        List<WeakReference<EventHandler>> onceRefs = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // The lambda needs an effectively final copy of the loop index.
            int n = i;
            onceHandlers.add(event -> {
                received.add(event);
                dispatcher.unregister("tick", onceRefs.get(n));
            });
            onceRefs.add(new WeakReference<>(onceHandlers.get(n)));
            dispatcher.register("tick", onceRefs.get(n));
        }
        assertTrue(dispatcher.post("tick", "four"));
        // Both handlers removed themselves while handling "four", so "five" finds none and
        // received gains two copies of "four".
        assertFalse(dispatcher.post("tick", "five"));
        assertEquals(Arrays.asList("one", "four", "four"), received);

        SingleThreadedExecutionQueue queue = new SingleThreadedExecutionQueue();
        List<String> order = new ArrayList<>();
        CountDownLatch last = new CountDownLatch(1);
        // A failing task does not stop the ones after it.
        queue.add(() -> {
            throw new IllegalStateException("task fails");
        });
        queue.add(() -> order.add("a"));
        queue.add(() -> order.add("b"));
        queue.add(last::countDown);
        // The tasks queued before stop still run: the latch in the last one counts down.
        queue.stop();
        assertTrue(last.await(5, TimeUnit.SECONDS));
        // order is written on the queue's thread, and the latch await makes those writes visible
        // here.
        assertEquals(Arrays.asList("a", "b"), order);
        try {
            // Once stopped, add throws IllegalStateException.
            queue.add(() -> order.add("c"));
            fail("A stopped queue takes no more tasks");
        } catch (IllegalStateException expected) {
            // stopped
        }

        HashingReaderWrapper reader = new HashingReaderWrapper(new StringReader("Grüße"), "UTF-8", "SHA-256");
        char[] chars = new char[16];
        // Five characters are read, while the digest covers their seven UTF-8 bytes, since ü and ß
        // each take two.
        assertEquals(5, reader.read(chars, 0, chars.length));
        assertEquals(-1, reader.read(chars, 0, chars.length));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("Grüße".getBytes(StandardCharsets.UTF_8)), reader.digest());
        // A surrogate pair split between two reads is hashed as the one character it is.
        reader = new HashingReaderWrapper(new StringReader("a\uD83D\uDE00b"), "UTF-8", "SHA-256");
        // Reading two characters takes "a" and the high surrogate; the second read gets the low
        // surrogate and "b". The digest must still match the six-byte UTF-8 encoding of the whole
        // string.
        assertEquals(2, reader.read(chars, 0, 2));
        assertEquals(2, reader.read(chars, 0, chars.length));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("a\uD83D\uDE00b".getBytes(StandardCharsets.UTF_8)), reader.digest());
    }
}
