package com.misaro.speedreadwithspritzapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import com.brirevik.android.StandInSdk;
import com.brirevik.android.sdk.LoginBrowser;
import com.brirevik.android.sdk.SpritzSDK;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.StandInServer;

/** The settings screen as a user taps its entries, against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test gets a freshly created and resumed
     * Settings built in the Application of that test.
     */
    private final ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
    private final Settings settings = controller.get();

    /** Before the Application is built, so App points the SDK at the stand-in. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
        System.setProperty("spritz.apiRoot", server.getApiRoot());
    }

    @AfterClass
    public static void stopServer() {
        // The property is cleared so that test classes run later in the same JVM do not point
        // their SDK at this stopped server.
        System.clearProperty("spritz.apiRoot");
        server.stop();
    }

    @After
    public void endProcess() throws Exception {
        StandInSdk.reset();
    }

    /** A tap on the entry's row of the preference list. */
    private Preference tap(String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity with the preference object. If the key is not listed,
            // nothing is clicked and the lookup below still returns whatever findPreference gives.
            if (list.getItemAtPosition(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        return settings.findPreference(key);
    }

    private String shown(Preference pref) {
        return pref.getTitle() + " / " + pref.getSummary();
    }

    @Test
    public void loginEntryLogsInShowsTheNicknameAndLogsOut() throws Exception {
        server.registerClient(app.getString(R.string.client_id), app.getString(R.string.client_secret));
        Preference login = tap("prefLoggedIn");
        StandInSdk.await("login dialog", () -> LoginBrowser.findLoginView(settings) != null);
        LoginBrowser.signIn(settings);
        StandInSdk.await("user", () -> SpritzSDK.getInstance().getLoggedInUser() != null);
        assertEquals("Log out / Logged in as " + StandInServer.USERNAME, shown(login));

        tap("prefLoggedIn");
        StandInSdk.await("logout", () -> SpritzSDK.getInstance().getLoggedInUser() == null);
        assertEquals("Log in / Not logged in", shown(login));
    }

    @Test
    public void failedLoginShowsAnAlert() throws Exception {
        tap("prefLoggedIn");
        StandInSdk.await("login dialog", () -> LoginBrowser.findLoginView(settings) != null);
        // The login WebView is sent straight to the redirect URI with an error fragment and no
        // token, which is how a refused sign-in comes back.
        LoginBrowser.follow(LoginBrowser.findLoginView(settings), app.getString(R.string.redirect_uri) + "#error=access_denied");
        StandInSdk.await("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login Failed", shadowOf(alert).getTitle().toString());
        assertEquals("No token data in response", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void ttsEntryTellsWhetherThisIsTheDefaultEngineAndOpensTheSystemSettings() {
        Preference tts = tap("prefTTS");
        assertEquals(app.getString(R.string.tts_not_set), tts.getTitle().toString());
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(settings).getNextStartedActivity().getAction());

        // The default engine is set to this app's package, and the activity then goes through
        // pause, stop, restart and resume. The test expects the entry's title to be refreshed on
        // that return to the front.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "tts_default_synth", app.getPackageName());
        controller.pause().stop().restart().resume();
        assertEquals(app.getString(R.string.tts_set), tts.getTitle().toString());
    }

    @Test
    public void listEntriesShowTheirChoiceAsSummaryAlsoAfterAChange() {
        assertEquals("Language / English", shown(settings.findPreference("prefLanguage")));
        assertEquals("Reading speed / 250 wpm", shown(settings.findPreference("prefSpeed")));
        assertEquals("Speed step / 50 wpm", shown(settings.findPreference("prefSpeedControl")));
        assertEquals("Texts per batch / 5 texts", shown(settings.findPreference("prefLoading")));

        Preference theme = tap("prefTheme");
        // The looper is idled so the list dialog opened by the tap is built before its list is
        // read. It is idled again after picking row 1 so the change has updated the summary before
        // it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Theme / Sepia", shown(theme));
    }
}
