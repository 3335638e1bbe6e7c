/*
 * Drives the text-to-speech engine service under Robolectric the way the framework does. speak()
 * runs synthesis requests one after another on a separate thread, and each test watches the
 * overlay window the engine adds on the main looper. A request returns only when the engine lets
 * it go, so the shared done list shows how many requests have come back, and await conditions poll
 * it together with the overlay's views. Online tests first log in against the server that is
 * started once for the class, whose API root reaches the app through a system property. Offline
 * tests set prefOffline in the default preferences.
 */
package com.misaro.speedreadwithspritzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.brirevik.android.StandInSdk;
import com.brirevik.android.sdk.LoginBrowser;
import com.brirevik.android.sdk.SpritzContentCache;
import com.brirevik.android.sdk.SpritzSDK;
import com.brirevik.android.sdk.view.SpritzBaseView;
import com.misaro.speedreadwithspritzapp.Interfaces.SpritzViewInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;

/**
 * The TTS engine as the framework drives it (requests on the framework's thread, one at
 * a time) shows the spoken text in its online or offline overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class TtsServiceTest {

    private static StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's default preferences file, named as PreferenceManager names it for this package.
     * Tests write prefSpeed, prefTheme and prefOffline here before the engine reads them, and read
     * back what the overlay saves.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(
            "com.misaro.speedreadwithspritzapp_preferences", Context.MODE_PRIVATE);
    /** The requests the engine has finished, in order. */
    private final List<String> done = new CopyOnWriteArrayList<>();
    /**
     * Created by the first speak() call, or directly by tests that build views themselves. Later
     * speak() calls in the same test reuse it, so every request goes to one service.
     */
    private TtsService engine;

    /** Before the Application is built, so App takes the stand-in as its API root. */
    @BeforeClass
    public static void startWebService() throws Exception {
        server = StandInServer.start();
        System.setProperty("spritz.apiRoot", server.getApiRoot());
    }

    @AfterClass
    public static void stopWebService() {
        server.stop();
        // Cleared again so the property does not outlast this class.
        System.clearProperty("spritz.apiRoot");
    }

    /** The user has let the app draw over other apps. */
    @Before
    public void allowOverlay() {
        // One test turns the permission off, so each test sets it back before it runs.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void endProcess() throws Exception {
        StandInSdk.reset();
    }

    /** The framework's synthesis thread: one request per text, each after the previous one finished. */
    private Thread speak(String... texts) {
        if (engine == null) {
            // The service is created on the test thread before the synthesis thread first uses it.
            engine = Robolectric.buildService(TtsService.class).create().get();
        }
        Thread synthesis = new Thread(() -> {
            for (String text : texts) {
                engine.onSynthesizeText(new SynthesisRequest(text, new Bundle()), new Callback());
                // onSynthesizeText blocks until the engine lets the request go, so done grows only
                // as requests are released, in the order they were spoken.
                done.add(text);
            }
        });
        synthesis.start();
        // Returned so a caller can watch the thread's state, as
        // theFirstRequestGoesOnWhenTheViewComesUpJustBeforeItsWait does while the thread is
        // BLOCKED.
        return synthesis;
    }

    /** The overlay window, once shown; the display draws it while the test waits. */
    private View overlay() {
        // Pending main-looper tasks run first, so posted work that adds or removes the window has
        // taken effect before the search.
        shadowOf(Looper.getMainLooper()).idle();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // The overlay is told apart from other windows, such as an activity's, by its
            // TYPE_PHONE window type. The method returns null when no window of that type is up.
            if (((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE) {
                StandInSdk.screen = root;
                return root;
            }
        }
        return null;
    }

    private void tap(int id) {
        // Goes through overlay() on every call, so the looper is idled before the click. A missing
        // overlay fails here with a NullPointerException.
        overlay().findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) overlay().findViewById(id)).getText().toString();
    }

    /** An overlay on the engine's service, as the engine builds it, with the listener's calls in heard. */
    private <V extends SpritzViewInterface> V overlayView(V view, List<String> heard) {
        // Each callback is recorded by name, so tests can count heard to see how many requests the
        // view has released or closed.
        view.setOnSpritzListener(new SpritzViewInterface.OnSpritzListener() {
            public void endWait() { heard.add("endWait"); }
            public void destroyed() { heard.add("destroyed"); }
        });
        // Adds the overlay window, so overlay() can find the view's buttons as soon as this
        // returns.
        view.initializeView();
        return view;
    }

    private void logIn() throws Exception {
        // Registers the app's own client id and secret with the server before the SDK logs in with
        // them.
        server.registerClient(app.getString(R.string.client_id), app.getString(R.string.client_secret));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpritzSDK.getInstance().loginUser(activity.getFragmentManager());
        // Login runs asynchronously, so the test waits for the login view before signing in, and
        // then waits for the SDK to report a user.
        StandInSdk.await("login dialog", () -> LoginBrowser.findLoginView(activity) != null);
        LoginBrowser.signIn(activity);
        StandInSdk.await("user", () -> SpritzSDK.getInstance().getLoggedInUser() != null);
    }

    /**
     * Native graphics mode lets window.draw render real pixels, which the theme check below reads
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onlineOverlayPlaysFiveGatheredChunksThenTheCachedBatchAndSavesItsSpeedOnTap() throws Exception {
        logIn();
        prefs.edit().putString("prefSpeed", "300").putString("prefTheme", "dark").commit();
        // Eleven texts, the second repeating the first. The first batch is 'One two.' once plus
        // the next four texts, five chunks in all, and Seven to Eleven make the second batch of
        // five.
        speak("One two.", "One two.", "Three.", "Four.", "Five.", "Six.",
                "Seven.", "Eight.", "Nine.", "Ten.", "Eleven.");
        StandInSdk.await("overlay", () -> overlay() != null);
        SpritzBaseView reader = overlay().findViewById(R.id.spritz);
        StandInSdk.await("first batch", reader::isStarted);
        // The repeated 'One two.' appears only once.
        assertEquals("One two. Three. Four. Five. Six.", reader.getText().trim());
        assertEquals(300, reader.getSpeed());
        // The dark theme draws the text in white.
        assertEquals(Color.WHITE, reader.getTextColor());
        // A drawn frame of the overlay shows the dark theme's colour behind the word.
        View window = overlay();
        View panel = reader.findViewById(R.id.sprReadingPanel);
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(frame));
        int[] at = new int[2];
        panel.getLocationInWindow(at);
        // The sample point lies five pixels inside the panel's left edge, at half the panel's
        // height.
        assertEquals(app.getColor(R.color.black), frame.getPixel(at[0] + 5, at[1] + panel.getHeight() / 2));

        // The fifth later chunk is cached, and its request waits until the first batch is read.
        tap(R.id.pause);
        assertTrue(reader.isPaused());
        SpritzContentCache cache = new SpritzContentCache(app);
        // Ten requests have returned and one batch sits in the cache, while the eleventh request
        // is still held.
        StandInSdk.await("cached batch", () -> cache.getAllIdentifersInCache().length == 1 && done.size() == 10);
        tap(R.id.play);
        assertFalse(reader.isPaused());
        // Play moves on to the cached batch, and only then is the last request released, which
        // brings done to 11.
        StandInSdk.await("second batch", () -> reader.getText().contains("Eleven.") && done.size() == 11);
        assertEquals("Seven. Eight. Nine. Ten. Eleven.", reader.getText().trim());

        tap(R.id.up);
        // Each up tap adds 50 wpm, so 300 becomes 350.
        assertEquals(350, reader.getSpeed());
        // A click on the window itself closes it, stores the speed as a string and empties the
        // cache.
        overlay().performClick();
        assertNull(overlay());
        assertEquals("350", prefs.getString("prefSpeed", null));
        assertEquals(0, cache.getAllIdentifersInCache().length);
    }

    @Test
    public void offlineOverlayPlaysEachTextWordByWordUntilTheNewestReleasesTheRequest() throws Exception {
        prefs.edit().putBoolean("prefOffline", true).putString("prefSpeed", "600").commit();
        // Six texts at 600 wpm. The offline overlay shows one word at a time.
        speak("Alpha beta.", "Gamma.", "Delta.", "Epsilon.", "Zeta.", "Eta theta.");
        List<String> seen = new ArrayList<>();
        // Each poll records the shown word if it is non-empty and differs from the last one
        // recorded, until all six requests have returned.
        StandInSdk.await("all read", () -> {
            if (overlay() != null) {
                String word = text(R.id.spritz);
                if (!word.isEmpty() && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(word))) {
                    seen.add(word);
                }
            }
            return done.size() == 6;
        });
        // Every text is shown in order, split into its words.
        assertEquals(List.of("Alpha", "beta.", "Gamma.", "Delta.", "Epsilon.", "Zeta.", "Eta", "theta."), seen);
        assertEquals("600 wpm", text(R.id.offline_wpm));

        tap(R.id.up);
        assertEquals("650 wpm", text(R.id.offline_wpm));
        // Switching online first asks for confirmation. OK closes the overlay, clears prefOffline
        // and keeps the new speed.
        tap(R.id.switch_online);
        assertEquals(app.getString(R.string.offline_switch_question), text(R.id.error));
        tap(R.id.ok_button);
        assertNull(overlay());
        assertFalse(prefs.getBoolean("prefOffline", true));
        assertEquals("650", prefs.getString("prefSpeed", null));
    }

    @Test
    public void withNoUserTheRequestWaitsOnThePanelUntilOnStopAndTheNextOverlayCanGoOffline() throws Exception {
        speak("First.", "Second.");
        StandInSdk.await("overlay", () -> overlay() != null);
        // With no logged-in user the panel shows the login error and holds the request.
        assertEquals(app.getString(R.string.error_logged), text(R.id.error));
        tap(R.id.ok_button);
        // OK opens Settings and closes the overlay, yet no request has returned.
        assertEquals(Settings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(overlay());
        assertTrue(done.isEmpty());

        // onStop releases the held request. The second request then brings the panel up again, now
        // offering to go offline.
        engine.onStop();
        StandInSdk.await("released", () -> done.size() == 1 && overlay() != null);
        assertEquals(app.getString(R.string.go_offline), text(R.id.cancel_button));
        // Going offline closes the panel and stores prefOffline, but the second request still
        // waits for the next onStop.
        tap(R.id.cancel_button);
        assertNull(overlay());
        assertTrue(prefs.getBoolean("prefOffline", false));
        engine.onStop();
        StandInSdk.await("released", () -> done.size() == 2);
    }

    @Test
    public void loadFailureOffersToReadOffline() throws Exception {
        logIn();
        // The regex keeps the digits between the last colon and the slash after it. The port is
        // kept so the server can come back at the same address, which the app still uses.
        int port = Integer.parseInt(server.getApiRoot().replaceAll(".*:(\\d+)/.*", "$1"));
        // Stopped after login, so loading the text fails.
        server.stop();
        try {
            speak("One.", "Two.", "Three.", "Four.", "Five.");
            StandInSdk.await("panel", () -> overlay() != null && text(R.id.error).length() > 0);
            assertEquals(app.getString(R.string.error_internet), text(R.id.error));
            assertEquals(app.getString(R.string.offline_switch), text(R.id.ok_button));
            tap(R.id.ok_button);
            assertNull(overlay());
            assertTrue(prefs.getBoolean("prefOffline", false));
        } finally {
            // Restarted in finally on the same port, because the other tests in the class use the
            // same server field.
            server = StandInServer.start(port);
        }
    }

    /** The offline text index: rewind five older (clamped), back one older, forward one newer, then release. */
    @Test
    public void offlineButtonsMoveThroughTheTextsAndSlowerStopsAtOneStep() throws Exception {
        // At 100 wpm one down tap reaches 50 and a second tap has no effect.
        prefs.edit().putString("prefSpeed", "100").commit();
        engine = Robolectric.buildService(TtsService.class).create().get();
        List<String> heard = new ArrayList<>();
        // sendText feeds texts straight to the view, with no synthesis thread and no engine
        // request behind them.
        OfflineSpritzView view = overlayView(new OfflineSpritzView(engine), heard);
        for (int i = 1; i <= 12; i++) {
            view.sendText("w" + i);
        }
        assertEquals(4, heard.size()); // the first four are released at once, then playback holds
        assertEquals("w1", text(R.id.spritz));
        for (int i = 0; i < 10; i++) {
            // Ten forward taps from w1 land on w11.
            tap(R.id.forward);
        }
        assertEquals("w11", text(R.id.spritz));
        // Each rewind goes five texts older, from w11 to w6 and then from w6 to w1.
        tap(R.id.rewind);
        assertEquals("w6", text(R.id.spritz));
        tap(R.id.rewind);
        assertEquals("w1", text(R.id.spritz));
        // Back at the oldest text stays on w1.
        tap(R.id.back);
        assertEquals("w1", text(R.id.spritz));
        // Eleven taps reach w12, the newest. Only the tap after that releases another held
        // request, taking heard from 4 to 5.
        for (int i = 0; i < 11; i++) {
            tap(R.id.forward);
        }
        assertEquals("w12", text(R.id.spritz));
        assertEquals(4, heard.size());
        tap(R.id.forward);
        assertEquals(5, heard.size());

        // Down from 100 gives 50. A second down leaves 50 in place, so the speed does not drop
        // below one 50 wpm step.
        tap(R.id.down);
        assertEquals("50 wpm", text(R.id.offline_wpm));
        tap(R.id.down);
        assertEquals("50 wpm", text(R.id.offline_wpm));
        // Clicking the window stores the lowered speed.
        overlay().performClick();
        assertEquals("50", prefs.getString("prefSpeed", null));
    }

    /** Buttons before any text, a short text, taps past the newest, and a full cache read from its oldest text. */
    @Test
    public void offlineShortTextPlaysAfterASecondAndTheIndexStaysInTheCache() throws Exception {
        prefs.edit().putString("prefSpeed", "600").commit();
        engine = Robolectric.buildService(TtsService.class).create().get();
        List<String> heard = new ArrayList<>();
        OfflineSpritzView view = overlayView(new OfflineSpritzView(engine), heard);
        // Taps before any text has arrived must not fail.
        tap(R.id.rewind);
        tap(R.id.back);
        view.sendText("w1");
        view.sendText("w1");
        view.sendText("w2");
        // The await allows for the delay before a short text plays.
        StandInSdk.await("short text read", () -> heard.size() == 4);
        assertEquals("w2", text(R.id.spritz));

        // Taps past the newest text change nothing, and the next text then shows at once, without
        // an await.
        for (int i = 0; i < 3; i++) {
            tap(R.id.forward);
        }
        view.sendText("w3");
        assertEquals("w3", text(R.id.spritz));

        // Whether the repeated w1 is kept or not, the cache ends up holding 100 entries, because
        // twenty rewinds of five reach w2 as the oldest kept text.
        for (int i = 4; i <= 101; i++) {
            view.sendText("w" + i);
        }
        for (int i = 0; i < 20; i++) {
            tap(R.id.rewind);
        }
        assertEquals("w2", text(R.id.spritz));
        // w102 pushes w2 out of the cache, and the index moves to the new oldest text, w3.
        view.sendText("w102");
        assertEquals("w3", text(R.id.spritz));
    }

    /** A short text plays after a second; the next text plays at once; a chunk sent behind an error panel is kept. */
    @Test
    public void onlineShortTextsPlayAndAChunkBehindAnErrorPanelIsKept() throws Exception {
        logIn();
        engine = Robolectric.buildService(TtsService.class).create().get();
        List<String> heard = new ArrayList<>();
        OfficialSpritzView view = overlayView(new OfficialSpritzView(engine), heard);
        SpritzBaseView reader = overlay().findViewById(R.id.spritz);
        // The repeated chunk is dropped, so the reader gathers 'One. Two.'.
        view.sendText("One.");
        view.sendText("One.");
        view.sendText("Two.");
        StandInSdk.await("short text", reader::isStarted);
        assertEquals("One. Two.", reader.getText().trim());
        StandInSdk.await("read", () -> heard.size() == 4);
        view.sendText("Three.");
        StandInSdk.await("next text", () -> reader.getText().trim().equals("Three."));

        // onError puts up an error panel. A chunk sent while it is up is held back rather than
        // lost.
        view.onError("failed", null);
        view.sendText("Four.");
        assertEquals(6, heard.size());
        // Dismissing the panel plays the kept chunk.
        tap(R.id.ok_button);
        StandInSdk.await("kept chunk", () -> reader.getText().trim().equals("Four."));
    }

    @Test
    public void withoutTheOverlayPermissionTheEngineAsksForItAndTheRequestWaitsForOnStop() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        speak("One.");
        // With no permission the engine opens the Overlay activity instead of a window. The
        // request returns only after onStop.
        StandInSdk.await("prompt", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Overlay.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(overlay());
        engine.onStop();
        StandInSdk.await("released", () -> done.size() == 1);
    }

    /** The view comes up and lets the first request go after the request saw it was not up, but before its wait. */
    @Test
    public void theFirstRequestGoesOnWhenTheViewComesUpJustBeforeItsWait() throws Exception {
        prefs.edit().putBoolean("prefOffline", true).commit();
        engine = Robolectric.buildService(TtsService.class).create().get();
        // Start-up work is cleared first, so only the request's posted work can make the looper
        // non-idle.
        shadowOf(Looper.getMainLooper()).idle();
        // Holding the engine's own lock stops the synthesis thread where it tries to enter the
        // lock, after it has found no view and posted the work that brings one up.
        synchronized (ReflectionHelpers.getField(engine, "mPauseLock")) {
            Thread synthesis = speak("Alpha.");
            // Spins until the main looper has posted work and the synthesis thread is BLOCKED on
            // this monitor.
            while (shadowOf(Looper.getMainLooper()).isIdle() || synthesis.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            // The posted work runs while the request is still stuck before its wait, so the view
            // comes up first. Leaving the block then lets the request in, and done must still
            // reach 1.
            shadowOf(Looper.getMainLooper()).idle();
        }
        StandInSdk.await("released", () -> done.size() == 1);
    }

    /**
     * Accepts every call and reports 0 or false. The tests check the overlay, not any audio.
     */
    private static class Callback implements SynthesisCallback {
        public int getMaxBufferSize() { return 8192; }
        public int start(int sampleRateInHz, int audioFormat, int channelCount) { return 0; }
        public int audioAvailable(byte[] buffer, int offset, int length) { return 0; }
        public int done() { return 0; }
        public void error() { }
        public void error(int errorCode) { }
        public boolean hasStarted() { return false; }
        public boolean hasFinished() { return false; }
    }
}
