package com.brirevik.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirevik.android.sdk.SeekMode;
import com.brirevik.android.sdk.SpritzSDK;
import com.brirevik.android.sdk.SpritzViewListener;
import com.brirevik.android.sdk.view.SpritzBaseView;
import com.brirevik.android.sdk.tracking.db.SpritzSDKDbHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * Test support (not a test): the SDK set up against the stand-in web service as a new process would
 * have it, and a wait that runs the main looper the way the device's clock would.
 */
public final class StandInSdk {

    private StandInSdk() {
    }

    /** Starts the stand-in and initialises a fresh SDK singleton (and database) pointed at it. */
    public static StandInServer start() throws Exception {
        StandInServer server = StandInServer.start();
        reset();
        SpritzSDK.Options options = new SpritzSDK.Options();
        options.setClientId(StandInServer.CLIENT_ID);
        options.setClientSecret(StandInServer.CLIENT_SECRET);
        options.setRedirectUri("http://localhost/redirect");
        options.setApiRoot(server.getApiRoot());
        SpritzSDK.init(RuntimeEnvironment.getApplication(), options);
        return server;
    }

    /** Forgets the process-wide singletons, as a new process would. */
    public static void reset() throws Exception {
        setStatic(SpritzSDK.class, "instance", null);
        setStatic(SpritzSDKDbHelper.class, "INSTANCE", null);
    }

    /** Runs the main looper (and its clock) until the condition holds, failing after 20 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Records a view's callbacks by name ("loadFail", "start", ...); load failures show no dialog. */
    public static class Recorder implements SpritzViewListener {
        public final List<String> events = new CopyOnWriteArrayList<>();
        public volatile Throwable failure;

        public boolean onLoadStart() { events.add("loadStart"); return false; }
        public boolean onLoadFail(String error, Throwable t) { events.add("loadFail"); failure = t; return true; }
        public boolean onError(String error, Throwable t) { events.add("error"); failure = t; return true; }
        public boolean onLoadEnd() { events.add("loadEnd"); return false; }
        public void onStart(int w, int c, float t, int s) { events.add("start"); }
        public void onPause(int w, int c, float t, int s) { events.add("pause"); }
        public void onResume(int w, int c, float t, int s) { events.add("resume"); }
        public void onSpeedChange(int w, int c, float t, int s, int n) { events.add("speed:" + n); }
        public void onReset(int w, int c, float t, int s) { events.add("reset"); }
        public void onSeek(int w, int c, float t, int s, int n, SeekMode m) { events.add("seek"); }
        public void onGoBackSentence(int w, int c, float t, int s, int n) { events.add("back"); }
        public void onGoForwardSentence(int w, int c, float t, int s, int n) { events.add("forward"); }
        public void onSpritzComplete(int w, int c, float t, int s) { events.add("complete"); }
    }

    /** Starts the source in the view and waits until it plays; fails with the load failure if any. */
    public static Recorder play(SpritzBaseView view, SpritzSource source) throws InterruptedException {
        Recorder recorder = new Recorder();
        view.setSpritzViewListener(recorder);
        view.start(source);
        await("playback", () -> recorder.events.contains("start") || recorder.failure != null);
        if (recorder.failure != null) {
            throw new AssertionError("Load failed " + recorder.events, recorder.failure);
        }
        return recorder;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
