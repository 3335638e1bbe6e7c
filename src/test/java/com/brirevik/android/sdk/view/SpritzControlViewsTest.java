/*
 * Drives SpritzControlView and SpritzFullControlView as a user tapping them would, against a
 * StandInServer started for each test: their button bars, speed menus and login and logout
 * controls. setUp starts the server and builds an Activity; show puts a view on it and sets it as
 * StandInSdk.screen; signIn completes the login dialog that some earlier action has opened and
 * waits until the SDK reports a user.
 */
package com.brirevik.android.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirevik.android.SimpleSpritzSource;
import com.brirevik.android.StandInSdk;
import com.brirevik.android.sdk.LoginBrowser;
import com.brirevik.android.sdk.R;
import com.brirevik.android.sdk.SpritzSDK;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.server.StandInServer;

/** SpritzControlView and SpritzFullControlView, driven as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class SpritzControlViewsTest {

    private static final String TEXT = "The button bar shows when reading pauses.";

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

    private void show(SpritzBaseView view) {
        activity.setContentView(view);
        StandInSdk.screen = view;
    }

    /**
     * Only waits for the dialog, so the caller must already have done something that opens the
     * login.
     */
    private void signIn() throws Exception {
        StandInSdk.await("login dialog", () -> LoginBrowser.findLoginView(activity) != null);
        LoginBrowser.signIn(activity);
        StandInSdk.await("user", () -> SpritzSDK.getInstance().getLoggedInUser() != null);
    }

    @Test
    public void controlViewShowsItsBarWhenPausedAndSetsTheSpeedChosenInItsOptions() throws Exception {
        // Back and rewind off, forward on and an options menu, which is why the bar is expected to
        // hold three children.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.backButton, "false")
                .addAttribute(R.attr.rewindButton, "false")
                .addAttribute(R.attr.forwardButton, "true")
                .addAttribute(R.attr.optionsMenu, "@menu/view_spritz_full_control_view_auth_menu")
                .build();
        SpritzControlView view = new SpritzControlView(activity, attrs);
        show(view);
        ViewGroup bar = (ViewGroup) view.findViewById(R.id.llControlPanel);
        View reticle = view.findViewById(R.id.llRediclePanel);
        assertEquals(3, bar.getChildCount()); // play, forward, options

        // This view needs a user: starting it opens the login first.
        StandInSdk.Recorder recorder = new StandInSdk.Recorder();
        view.setSpritzViewListener(recorder);
        view.start(new SimpleSpritzSource(TEXT, Locale.US));
        signIn();
        // recorder collects the view's listener callbacks by name; "start" shows playback has
        // begun.
        StandInSdk.await("playback", () -> recorder.events.contains("start"));
        assertEquals(View.VISIBLE, reticle.getVisibility());
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // Pausing swaps which of the reticle and the bar is visible.
        view.pause();
        assertEquals(View.INVISIBLE, reticle.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Child 2 is the third button, the options menu.
        bar.getChildAt(2).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu speeds = popup.getMenu().findItem(R.id.mi_speed).getSubMenu();
        // 39 speeds from 50 to 1000, matching steps of 25: (1000 - 50) / 25 + 1 = 39.
        assertEquals(39, speeds.size());
        assertEquals("50", speeds.getItem(0).getTitle().toString());
        assertEquals("1000", speeds.getItem(38).getTitle().toString());
        // The logout item shows because a user is logged in.
        assertTrue(popup.getMenu().findItem(R.id.mi_logout) != null);

        // Item 26 is 50 + 26 × 25 = 700; choosing a speed also resumes reading, so the bar hides
        // again.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(speeds.getItem(26));
        assertEquals(700, view.getSpeed());
        assertTrue(recorder.events.contains("resume"));
        assertEquals(View.VISIBLE, reticle.getVisibility());
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void fullControlViewPlaysForAGuestAndItsAuthLabelLogsInAndOut() throws Exception {
        SpritzFullControlView view = new SpritzFullControlView(activity);
        show(view);
        Spinner speed = (Spinner) view.findViewById(R.id.sSpeed);
        TextView auth = (TextView) view.findViewById(R.id.tvAuthStatus);

        // StandInSdk.play starts the view on the text; no login is asked of a guest here.
        StandInSdk.play(view, new SimpleSpritzSource(TEXT, Locale.US));
        assertNull(SpritzSDK.getInstance().getLoggedInUser());
        assertEquals("Log in", auth.getText().toString());
        // As a guest the spinner offers 17 speeds, the last being 450wpm.
        assertEquals(17, speed.getCount());
        assertEquals("450wpm", speed.getItemAtPosition(16).toString());
        // Position 10, with the same steps of 25, is 50 + 10 × 25 = 300.
        speed.setSelection(10);
        // Waits for the speed, since the selection is not applied at once.
        StandInSdk.await("speed 300", () -> view.getSpeed() == 300);

        // While logged out, tapping the label opens the login.
        auth.performClick();
        signIn();
        StandInSdk.await("nickname", () -> auth.getText().toString().equals(StandInServer.USERNAME));
        // Once logged in, the spinner grows to the full 39 speeds.
        assertEquals(39, speed.getCount());

        // While logged in, tapping the label opens a menu holding logout.
        auth.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem logout = popup.getMenu().findItem(R.id.mi_logout);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(logout);
        StandInSdk.await("logout", () -> SpritzSDK.getInstance().getLoggedInUser() == null);
        assertEquals("Log in", auth.getText().toString());
        // After logout the spinner returns to the guest's 17 speeds.
        assertEquals(17, speed.getCount());
    }
}
