/*
 * Drives the app's launcher activity under Robolectric the way a user would, then checks where
 * each user ends up. launch() resolves the package's launch intent, checks that it names
 * MainActivity and builds that activity through setup(). follow() takes the next activity the
 * Application recorded as started, checks its class and builds it from that same intent. The tests
 * expect a new user to be passed on to Welcome while MainActivity finishes, and a user whose
 * stored welcome step is 4 to stay on MainActivity and reach Settings and FAQs from its buttons.
 */
package com.misaro.speedreadwithspritzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.brirevik.android.StandInSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher from the manifest, with the SDK set up by the manifest's Application.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The SDK is a process singleton; the next test's Application starts a new "process". */
    @After
    public void endProcess() throws Exception {
        StandInSdk.reset();
    }

    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private Activity follow(Class<? extends Activity> expected) {
        // Each call takes one intent off the shadow's queue of started activities, so successive
        // follow() calls check the starts in the order they happened.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void newUserLandsOnWelcomeLoginStep() {
        Activity main = launch();

        assertTrue(main.isFinishing());
        Activity welcome = follow(Welcome.class);
        assertEquals(app.getString(R.string.login_register_or_skip),
                ((TextView) welcome.findViewById(R.id.welcome_text)).getText().toString());
    }

    @Test
    public void finishedUserReachesSettingsAndFaqs() {
        // commit() writes the step before launch(), so the value is already stored when
        // MainActivity is created and decides whether to pass the user on.
        app.getSharedPreferences("com.misaro.speedreadwithspritzapp_preferences", Context.MODE_PRIVATE)
                .edit().putInt("prefWelcome", 4).commit();
        Activity main = launch();

        assertFalse(main.isFinishing());
        main.findViewById(R.id.settings_button).performClick();
        Settings settings = (Settings) follow(Settings.class);
        assertEquals(app.getString(R.string.login), settings.findPreference("prefLoggedIn").getTitle().toString());
        // The Settings activity built above stays alive; MainActivity's button still fires because
        // each Robolectric activity is driven on its own.
        main.findViewById(R.id.faqs_button).performClick();
        FAQs faqs = (FAQs) follow(FAQs.class);
        assertEquals(7, faqs.getListAdapter().getCount());
    }
}
