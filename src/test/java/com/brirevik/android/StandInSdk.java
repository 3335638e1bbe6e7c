package com.brirevik.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.brirevik.android.sdk.SeekMode;
import com.brirevik.android.sdk.SpritzSDK;
import com.brirevik.android.sdk.SpritzViewListener;
import com.brirevik.android.sdk.view.SpritzBaseView;
import com.brirevik.android.sdk.tracking.db.SpritzSDKDbHelper;

import com.brirevik.api.client.model.AndroidSpritzTextContainerV2;
import com.obnebex.engine.SpritzText;
import com.obnebex.engine.TimedWord;
import com.obnebex.engine.codec.SpritzTextCodecV4;
import com.obnebex.engine.codec.SpritzTextContainerV2;
import com.obnebex.engine.factory.SpritzEngineFactory;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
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
        screen = null;
        setStatic(SpritzSDK.class, "instance", null);
        setStatic(SpritzSDKDbHelper.class, "INSTANCE", null);
    }

    /** The view the display draws each frame while a test waits (the reading panel ticks on its frames). */
    public static View screen;

    /** Runs the main looper (and its clock) until the condition holds, failing after 20 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        Bitmap frame = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            if (screen != null) {
                screen.draw(new Canvas(frame));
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
        view.reset();
        view.setSpritzViewListener(recorder);
        view.start(source);
        await("playback", () -> recorder.events.contains("start") || recorder.failure != null);
        if (recorder.failure != null) {
            throw new AssertionError("Load failed " + recorder.events, recorder.failure);
        }
        return recorder;
    }

    /** A pre-processed text as the service makes it (V4 streams, duration, plain text). */
    public static AndroidSpritzTextContainerV2 container(String text) {
        SpritzText spritzText = SpritzEngineFactory.getInstance().parse(new StringReader(text), Locale.US);
        float duration = 0;
        for (TimedWord word : spritzText.getWords()) {
            duration += 1.0f + word.getMultiplier() / 100.0f;
        }
        AndroidSpritzTextContainerV2 container = new AndroidSpritzTextContainerV2(
                (SpritzTextContainerV2) new SpritzTextCodecV4().encode(spritzText), duration, spritzText.getRawWordCount());
        container.setPlainText(text);
        return container;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
