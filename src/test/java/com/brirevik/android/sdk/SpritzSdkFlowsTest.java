/*
 * Drives SpritzSDK end to end under Robolectric against a StandInServer started for each test:
 * playing a text as a guest or with the local engine, renewing tokens, logging in through the
 * browser dialog and logging out. setUp installs a default ProxySelector that records each request
 * path, with the API prefix removed, into requests, so tests can assert the order of the SDK's
 * calls. tearDown restores the system selector and stops the server. showView puts a
 * SpritzBaseView in a fresh Activity and keeps the controller it creates, and play runs the
 * looper's clock forward through StandInSdk.await. restart re-initialises the SDK with options
 * aimed at the server when a test needs a different setting, such as the local engine.
 */
package com.brirevik.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.brirevik.android.SimpleSpritzSource;
import com.brirevik.android.StandInSdk;
import com.brirevik.android.sdk.data.EventDao;
import com.brirevik.android.sdk.tracking.db.SpritzSDKDbHelper;
import com.brirevik.android.sdk.tracking.util.Preferences;
import com.brirevik.android.sdk.view.SpritzBaseView;
import com.brirevik.api.client.AndroidApiClientImpl;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.server.StandInServer;

/** The SDK against the stand-in service: playing a text, guest access, user login and logout. */
@RunWith(RobolectricTestRunner.class)
public class SpritzSdkFlowsTest {
    // Sentences start at words 0, 6 and 12.
    private static final String TEXT = "The cat sat on the mat. A dog ran in the park. Birds sang all day long.";

    /**
     * select may run on the SDK's worker threads while the test thread reads the list, so a
     * copy-on-write list lets both proceed without locking.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Read when the test object is built, before setUp replaces it, so tearDown can put the system
     * selector back; without that, later tests in the same JVM would keep recording through this
     * one.
     */
    private final ProxySelector systemProxySelector = ProxySelector.getDefault();
    private StandInServer server;
    private Activity activity;
    /**
     * Assigned inside createController, so tests can call reset on the controller the view
     * actually uses.
     */
    private SpritzController controller;

    @Before
    public void setUp() throws Exception {
        // Every connection asks the proxy selector first, so it sees each request the SDK makes.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Removing API_PATH leaves short paths such as "oauth/token" that tests compare as
                // literals; a path without that prefix is recorded unchanged.
                requests.add(uri.getPath().replace(StandInServer.API_PATH, ""));
                // A direct connection, so recording the request does not change how it reaches the
                // server.
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // StandInSdk.start returns the server whose API root restart uses and whose received
        // events the logout test reads.
        server = StandInSdk.start();
    }

    @After
    public void tearDown() throws Exception {
        StandInSdk.reset();
        // Restores the selector captured in systemProxySelector.
        ProxySelector.setDefault(systemProxySelector);
        server.stop();
    }

    /** The SDK started again in a new process, with the stored state and options it then finds. */
    private SpritzSDK restart(boolean localEngine) throws Exception {
        // The running SDK is cleared so that init below builds a fresh instance from these
        // options; stored preferences are left alone, which the forgotten-token test depends on.
        StandInSdk.reset();
        SpritzSDK.Options options = new SpritzSDK.Options();
        options.setClientId(StandInServer.CLIENT_ID);
        options.setClientSecret(StandInServer.CLIENT_SECRET);
        options.setRedirectUri("http://localhost/redirect");
        options.setApiRoot(server.getApiRoot());
        // The only setting that differs between callers; true is what keeps misc/spritzify out of
        // the requests in localEnginePlaysTextWithoutService.
        options.setLocalEngineEnabled(localEngine);
        SpritzSDK.init(RuntimeEnvironment.getApplication(), options);
        return SpritzSDK.getInstance();
    }

    private SpritzBaseView showView(boolean loginRequired) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpritzBaseView view = new SpritzBaseView(activity) {
            @Override
            protected SpritzController createController() {
                // The assignment inside the return stores the controller the view will use.
                return controller = new SpritzController(getContext(), loginRequired);
            }
        };
        activity.setContentView(view);
        // The start sweep is timed by the wall clock; without it the words run on the looper's clock alone.
        view.setSweeperEnabled(false);
        // StandInSdk.screen names the view whose frames are drawn while the clock runs, which play
        // needs for the reader to advance.
        StandInSdk.screen = view;
        return view;
    }

    /** Runs the looper's clock on, the display drawing the view's frames (the reader ticks on them). */
    private static void play(long millis) throws InterruptedException {
        // The deadline is on the looper's uptime clock, not wall time: at uptime 5000, play(1000)
        // returns once uptime reaches 6000.
        long until = SystemClock.uptimeMillis() + millis;
        StandInSdk.await(millis + " ms", () -> SystemClock.uptimeMillis() >= until);
    }

    /**
     * Each callback is appended as a string, in order, so a test can compare the whole sequence; a
     * successful login gives start, loggedIn true, success.
     */
    private static List<String> listen(SpritzSDK sdk) {
        List<String> heard = new ArrayList<>();
        sdk.addLoginStatusChangeListener(loggedIn -> heard.add("loggedIn " + loggedIn));
        sdk.addLoginEventListener(new SpritzSDK.LoginEventListener() {
            @Override
            public void onLoginStart() {
                heard.add("start");
            }

            @Override
            public void onLoginSuccess() {
                heard.add("success");
            }

            @Override
            public void onLoginFail(String error, Throwable throwable) {
                // The error text is kept so that failure reasons can be asserted word for word.
                heard.add("fail " + error);
            }
        });
        return heard;
    }

    /**
     * Lists the names of events still stored locally for the user; once a flush has sent them they
     * are gone, so the logout test expects an empty list.
     */
    private static List<String> storedEventNames(String userId) {
        Context context = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<>();
        // Try-with-resources closes the cursor even if reading a row throws.
        try (Cursor cursor = new EventDao(SpritzSDKDbHelper.getInstance(context).getWritableDatabaseWrapper()).findByUserId(userId)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndexOrThrow(EventDao.COL_NAME)));
            }
        }
        return names;
    }

    @Test
    public void guestPlaysTextFromServiceAndControlsIt() throws Exception {
        // No restart: this uses the SDK instance that StandInSdk.start left in place.
        SpritzSDK sdk = SpritzSDK.getInstance();
        SpritzBaseView view = showView(SpritzController.LOGIN_NOT_REQUIRED);

        // Starts at word 7 at 300 wpm; word 7 lies inside the sentence that starts at word 6.
        view.start(new SimpleSpritzSource(TEXT, Locale.US), 300, 7, SeekMode.AbsoluteWord);
        StandInSdk.await("playback", view::isStarted);
        // The event flush that follows a load may come after these.
        assertEquals(List.of("oauth/token", "guest/token", "guest/me", "misc/spritzify"), requests.subList(0, 4));
        assertNotNull(sdk.getGuestId());
        // No clock has run since the start, so the reader is still on the word it was started at.
        assertEquals(7, view.getWordPosition());

        play(1000);
        int reached = view.getWordPosition();
        assertTrue(reached > 7);
        view.pause();
        play(1000);
        assertTrue(view.isPaused());
        // After a further second of clock time while paused, the position must not have moved.
        assertEquals(reached, view.getWordPosition());

        // Trace: 7 is mid-sentence (6 to 11), so one sentence forward lands on 12; 12 is itself a
        // start, so one sentence back goes to the previous start, 6.
        view.seek(7, SeekMode.AbsoluteWord);
        view.goForwardSentences(1);
        assertEquals(12, view.getWordPosition());
        view.goBackSentences(1);
        assertEquals(6, view.getWordPosition());
        long timeAt300 = view.getTimePosition();
        view.setSpeed(400);
        // Time position scales by old speed over new: a point reached at 1200 ms at 300 wpm sits
        // at 1200 × 300 / 400 = 900 ms at 400 wpm, and the delta of 6 ms allows for rounding.
        assertEquals(timeAt300 * 300 / 400.0, view.getTimePosition(), 6);
        // A guest asking for more than getGuestSpeedLimit is refused and keeps 400; the logged-in
        // test checks that the same request succeeds.
        view.setSpeed(sdk.getGuestSpeedLimit() + 50);
        assertEquals(400, view.getSpeed());
        // One step from mid-sentence: back to its start, forward to the next; two from a start.
        view.seek(8, SeekMode.AbsoluteWord);
        view.goBackSentence();
        assertEquals(6, view.getWordPosition());
        view.seek(8, SeekMode.AbsoluteWord);
        view.goForwardSentence();
        assertEquals(12, view.getWordPosition());
        view.seek(0, SeekMode.AbsoluteWord);
        // From word 0, a sentence start, two steps go 0 to 6 to 12.
        view.goForwardSentences(2);
        assertEquals(12, view.getWordPosition());
        view.rewind();
        assertEquals(0, view.getWordPosition());
        view.resume();
        play(1000);
        assertFalse(view.isPaused());
        assertTrue(view.getWordPosition() > 0);

        // reset returns false and leaves playback running when given a view other than the one
        // this controller serves; only that view stops it.
        assertFalse(controller.reset(new SpritzBaseView(activity)));
        assertTrue(view.isStarted());
        assertTrue(controller.reset(view));
        assertFalse(view.isStarted());

        // A download still running when the view is reset finishes without touching the view.
        List<Runnable> held = new ArrayList<>();
        // The download task is collected instead of run, so it is still pending when reset is
        // called.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        view.start(new SimpleSpritzSource(TEXT, Locale.US), 300);
        view.reset();
        held.forEach(Runnable::run);
        // Idling runs whatever the finished task posted to the main looper; the view must remain
        // unloaded afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.isLoaded());
    }

    @Test
    public void localEnginePlaysTextWithoutService() throws Exception {
        // The local engine is switched on in a fresh SDK instance.
        restart(true);
        SpritzBaseView view = showView(SpritzController.LOGIN_NOT_REQUIRED);

        view.start(new SimpleSpritzSource(TEXT, Locale.US), 300);
        StandInSdk.await("playback", view::isStarted);
        play(1000);
        assertTrue(view.getWordPosition() > 0);
        // With the local engine the text is processed on the device, so the service's spritzify
        // call is never made.
        assertFalse(requests.contains("misc/spritzify"));
    }

    @Test
    public void forgottenGuestTokenIsRenewedAndRequestRetried() throws Exception {
        // commit writes the preferences synchronously, so restart finds guest id 1 with the token
        // "forgotten".
        RuntimeEnvironment.getApplication().getSharedPreferences("spritz", Context.MODE_PRIVATE).edit()
                .putString("guest_id", "1").putString("guest_access_token", "forgotten").commit();
        restart(false);
        SpritzBaseView view = showView(SpritzController.LOGIN_NOT_REQUIRED);

        view.start(new SimpleSpritzSource(TEXT, Locale.US), 300);
        StandInSdk.await("playback", view::isStarted);
        // The first spritzify uses the stored token and is refused; the guest token is then
        // renewed and the same request sent again.
        assertEquals(List.of("oauth/token", "misc/spritzify", "guest/token", "misc/spritzify"), requests.subList(0, 4));
    }

    @Test
    public void tokenRenewalsReachTheListenerWhileTheMainThreadUsesTheClient() throws Exception {
        // Appended from whatever thread the listener is called on, while the test thread reads it.
        List<String> clientTokens = new CopyOnWriteArrayList<>();
        AndroidApiClientImpl client = new AndroidApiClientImpl(RuntimeEnvironment.getApplication(), new AndroidApiClientImpl.StateChangeListener() {
            @Override
            public void onClientTokenChanged(String token) {
                clientTokens.add(token);
            }

            @Override
            public void onGuestTokenChanged(String guestId, String token) {
            }

            @Override
            public void onUserTokensChanged(String accessToken, String refreshToken) {
            }
        }, server.getApiRoot(), StandInServer.CLIENT_ID, StandInServer.CLIENT_SECRET);
        // A rejected token handed back as another string, as one read from storage would be.
        client.setClientAccessToken("stale");
        // The argument equals the stored token by content but is a different object; renewal must
        // still go ahead and return a new token.
        String renewed = client.renewClientAccessToken(new String("stale"));
        assertNotEquals("stale", renewed);

        // A renewal on another thread waits for the listener's turn on the main looper; meanwhile
        // the main thread sets the user.
        Thread renewal = new Thread(() -> client.renewClientAccessToken(renewed));
        renewal.start();
        // Polls every 5 ms until the renewal thread has posted work to the main looper, which
        // shows it is now waiting for the listener's turn.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
        }
        // Should the main thread be kept out, a watchdog frees it after 10 s by interrupting the wait.
        CountDownLatch setterReturned = new CountDownLatch(1);
        new Thread(() -> {
            try {
                if (!setterReturned.await(10, TimeUnit.SECONDS)) {
                    renewal.interrupt();
                }
            } catch (InterruptedException e) {
            }
        }).start();
        long start = System.currentTimeMillis();
        // Runs on the main thread while the renewal waits; the setter must return without needing
        // that wait to finish.
        client.setUserInfo("1", "access", "refresh");
        setterReturned.countDown();
        // 10000 matches the watchdog's timeout; reaching it means the watchdog had to interrupt
        // the renewal to let the setter through.
        assertTrue("main thread kept out", System.currentTimeMillis() - start < 10000);
        StandInSdk.await("renewal", () -> !renewal.isAlive());
        // Two tokens are expected, one from each renewal, and the second must differ from the
        // first.
        assertEquals(2, clientTokens.size());
        assertNotEquals(renewed, clientTokens.get(1));
    }

    @Test
    public void userLogsInThroughBrowserPlaysAndLogsOut() throws Exception {
        SpritzSDK sdk = SpritzSDK.getInstance();
        List<String> heard = listen(sdk);
        SpritzBaseView view = showView(SpritzController.LOGIN_REQUIRED);

        view.start(new SimpleSpritzSource(TEXT, Locale.US), 300);
        // The login WebView appears because this view requires a user before it plays.
        StandInSdk.await("login dialog", () -> LoginBrowser.findLoginView(activity) != null);
        LoginBrowser.signIn(activity);
        StandInSdk.await("playback", view::isStarted);
        assertEquals(List.of("start", "loggedIn true", "success"), heard);
        // Besides the token, the login checks it with oauth/tokeninfo.
        assertTrue(requests.contains("oauth/tokeninfo"));
        assertEquals(StandInServer.USER_ID, sdk.getLoggedInUser().getUserId());
        assertEquals(StandInServer.USERNAME, sdk.getLoggedInUser().getNickname());
        // A logged-in user may go 50 above the guest limit, where the guest test stayed at 400.
        view.setSpeed(sdk.getGuestSpeedLimit() + 50);
        assertEquals(sdk.getGuestSpeedLimit() + 50, view.getSpeed());

        play(1000);
        // Once the load's own event flush is over, only the logout can send what follows.
        StandInSdk.await("flush after load", () -> new Preferences(activity).getLastUserEventFlush(StandInServer.USER_ID) != null);
        view.pause();
        // Waits until the pause event is stored locally, so that the logout has something of its
        // own to send.
        StandInSdk.await("stored pause", () -> storedEventNames(StandInServer.USER_ID).contains("SpritzPause"));
        sdk.logoutUser();
        StandInSdk.await("logout", () -> sdk.getLoggedInUser() == null);
        assertEquals("loggedIn false", heard.get(heard.size() - 1));
        // The server must have received the stored pause for this user, and the local store must
        // be empty afterwards.
        assertTrue(server.getEvents().stream().anyMatch(e -> e.path("name").asText().equals("SpritzPause")
                && e.path("user").asText().equals(StandInServer.USER_ID)));
        assertEquals(List.of(), storedEventNames(StandInServer.USER_ID));
    }

    @Test
    public void backDuringTheTokenCheckDoesNotCancelTheLogin() throws Exception {
        SpritzSDK sdk = SpritzSDK.getInstance();
        List<String> heard = listen(sdk);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The login is started directly from the SDK, with no reading view involved.
        sdk.loginUser(activity.getFragmentManager());
        StandInSdk.await("login dialog", () -> LoginBrowser.findLoginView(activity) != null);

        // The token check is held while the user presses back on its progress dialog.
        List<Runnable> held = new ArrayList<>();
        // Tasks are held from here on, so the token check cannot finish while the back press is
        // tried.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        LoginBrowser.signIn(activity);
        StandInSdk.await("progress dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back is ignored: the progress dialog stays up and the login goes on.
        assertTrue(progress.isShowing());

        // Running the held tasks lets the token check finish and the user be set.
        held.forEach(Runnable::run);
        StandInSdk.await("user", () -> sdk.getLoggedInUser() != null);
        assertEquals(List.of("start", "loggedIn true", "success"), heard);
    }

    @Test
    public void redirectWithOtherTokenTypeFailsLogin() throws Exception {
        SpritzSDK sdk = SpritzSDK.getInstance();
        List<String> heard = listen(sdk);
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        sdk.loginUser(activity.getFragmentManager());
        StandInSdk.await("login dialog", () -> LoginBrowser.findLoginView(activity) != null);
        WebView webView = LoginBrowser.findLoginView(activity);
        // fetchRedirect gives the redirect URL the server would send; changing token_type from
        // bearer to mac must make the SDK reject it.
        LoginBrowser.follow(webView, LoginBrowser.fetchRedirect(webView).replace("token_type=bearer", "token_type=mac"));
        // Two entries means start and then the failure.
        StandInSdk.await("login failure", () -> heard.size() == 2);
        assertEquals(List.of("start", "fail Unexpected token type: mac"), heard);
        assertNull(sdk.getLoggedInUser());

        // An error in the query and no fragment at all.
        shadowOf(Looper.getMainLooper()).idle();
        heard.clear();
        sdk.loginUser(activity.getFragmentManager());
        StandInSdk.await("login dialog", () -> LoginBrowser.findLoginView(activity) != null);
        // A redirect with only an error in its query and no fragment yields no token data.
        LoginBrowser.follow(LoginBrowser.findLoginView(activity), "http://localhost/redirect?error=access_denied");
        StandInSdk.await("login failure", () -> heard.size() == 2);
        assertEquals(List.of("start", "fail No token data in response"), heard);
    }
}
