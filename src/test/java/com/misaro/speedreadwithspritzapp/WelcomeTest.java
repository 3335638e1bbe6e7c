/*
 * Walks the Welcome activity's onboarding under Robolectric: login through the SDK's dialog,
 * choosing this app as the default TTS engine, granting the overlay permission, then two tip pages
 * before MainActivity starts. The step reached is stored as prefWelcome in the default
 * preferences, so a newly built activity resumes there. Steps that leave for a system screen are
 * checked by changing the setting and then cycling the activity through stop and resume. The
 * server is started once for the class, before the Application is built.
 */
package com.misaro.speedreadwithspritzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirevik.android.StandInSdk;
import com.brirevik.android.sdk.LoginBrowser;
import com.brirevik.android.sdk.LoginDialogFragment;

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
import org.robolectric.shadows.ShadowSettings;

import standin.server.StandInServer;

/** Onboarding as a new user taps through it, against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private static StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            app.getSharedPreferences("com.misaro.speedreadwithspritzapp_preferences", Context.MODE_PRIVATE);

    /** Before the Application is built, so App points the SDK at the stand-in. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
        System.setProperty("spritz.apiRoot", server.getApiRoot());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("spritz.apiRoot");
        server.stop();
    }

    @After
    public void endProcess() throws Exception {
        StandInSdk.reset();
    }

    private String text(Welcome welcome, int id) {
        return ((TextView) welcome.findViewById(id)).getText().toString();
    }

    private void tapNext(Welcome welcome) {
        welcome.findViewById(R.id.welcome_next_button).performClick();
    }

    @Test
    public void userLogsInPicksTheEngineReadsTheTipsAndStarts() throws Exception {
        // The app's own client id and secret are registered before the SDK logs in with them.
        server.registerClient(app.getString(R.string.client_id), app.getString(R.string.client_secret));
        ActivityController<Welcome> controller = Robolectric.buildActivity(Welcome.class).setup();
        Welcome welcome = controller.get();

        tapNext(welcome);
        StandInSdk.await("login dialog", () -> LoginBrowser.findLoginView(welcome) != null);
        LoginBrowser.signIn(welcome);
        // Login finishes asynchronously. Once it has, Welcome shows the engine step and has stored
        // stage 1.
        StandInSdk.await("engine step", () -> text(welcome, R.id.welcome_text).equals(app.getString(R.string.set_tts_instructions)));
        assertEquals(1, prefs.getInt("prefWelcome", 0));

        tapNext(welcome);
        // The engine step opens the system TTS settings by action name.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(welcome).getNextStartedActivity().getAction());
        // Making this package the default engine and then cycling the activity lets Welcome see
        // the change on its return and move on to the overlay step.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "tts_default_synth", app.getPackageName());
        controller.pause().stop().restart().resume();
        assertEquals(app.getString(R.string.overlay_instructions), text(welcome, R.id.welcome_text));

        tapNext(welcome);
        Intent asked = shadowOf(welcome).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());
        // Granting the permission and returning moves Welcome on to the first tip page.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().stop().restart().resume();
        assertEquals(app.getString(R.string.completed_instructions1), text(welcome, R.id.instructions_text));

        ImageView picture = welcome.findViewById(R.id.instructions_image);
        // The tip pages show the second text with the read_aloud picture, then the read_spritz
        // picture, with the button now reading Start.
        tapNext(welcome);
        assertEquals(app.getString(R.string.completed_instructions2), text(welcome, R.id.instructions_text));
        assertEquals(R.drawable.read_aloud, shadowOf(picture.getDrawable()).getCreatedFromResId());
        tapNext(welcome);
        assertEquals(R.drawable.read_spritz, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.start), text(welcome, R.id.welcome_next_button));
        // Start stores stage 4, opens MainActivity and finishes Welcome.
        tapNext(welcome);
        assertEquals(4, prefs.getInt("prefWelcome", 0));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void skipStoresOfflineModeAndARestartResumesAtTheSavedStage() {
        Welcome first = Robolectric.buildActivity(Welcome.class).setup().get();
        // Skip stores offline mode and stage 1.
        first.findViewById(R.id.skip_button).performClick();
        assertTrue(prefs.getBoolean("prefOffline", false));
        assertEquals(1, prefs.getInt("prefWelcome", 0));

        // A new activity reads stage 1, opens at the engine step and hides Skip.
        Welcome again = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals(app.getString(R.string.set_tts_instructions), text(again, R.id.welcome_text));
        assertEquals(View.GONE, again.findViewById(R.id.skip_button).getVisibility());
    }

    @Test
    public void closingTheLoginDialogShowsTheFailureAlert() throws Exception {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        tapNext(welcome);
        StandInSdk.await("login dialog", () -> LoginBrowser.findLoginView(welcome) != null);
        // The login dialog is found among the activity's fragments and cancelled.
        for (Fragment fragment : welcome.getFragmentManager().getFragments()) {
            if (fragment instanceof LoginDialogFragment) {
                ((DialogFragment) fragment).getDialog().cancel();
            }
        }
        StandInSdk.await("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling shows the failure alert, and prefWelcome stays at its default of 0.
        assertEquals("Login Failed", shadowOf(alert).getTitle().toString());
        assertEquals("Login canceled", shadowOf(alert).getMessage().toString());
        assertEquals(0, prefs.getInt("prefWelcome", 0));
    }
}
