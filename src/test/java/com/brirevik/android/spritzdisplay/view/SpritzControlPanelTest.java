/*
 * Builds the control and reading panels in code, checking that the control panel's buttons call
 * the matching Listener method, that the left button's image takes the pressed colour when pressed
 * or activated, and that the reading panel measures itself and draws a word. Native graphics mode
 * is needed so that the drawn bitmaps hold real pixel colours, which topCentre and the reading
 * test read. tearDown resets StandInSdk after each test.
 */
package com.brirevik.android.spritzdisplay.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import com.brirevik.android.StandInSdk;
import com.brirevik.android.sdk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The reading panel's six buttons reach its Listener; pressed and activated buttons are tinted; a
 * reading panel built in code sizes itself and shows the focus letter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpritzControlPanelTest {

    @After
    public void tearDown() throws Exception {
        StandInSdk.reset();
    }

    @Test
    public void buttonsReachTheListenerAndShowPressedActivatedAndPlayState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpritzControlPanel panel = new SpritzControlPanel(activity);
        activity.setContentView(panel);
        List<String> calls = new ArrayList<>();
        panel.setSpritzControlPanelListener(new SpritzControlPanel.Listener() {
            public void onExit() { calls.add("exit"); }
            public void onPausePlay() { calls.add("pausePlay"); }
            public void onShowMedia() { calls.add("showMedia"); }
            public void onRewind() { calls.add("rewind"); }
            public void onBackup() { calls.add("backup"); }
            public void onForward() { calls.add("forward"); }
        });

        // Click order maps to the expected list: center to pausePlay, down to exit, left to
        // backup, right to forward, rewind to rewind, media to showMedia.
        for (int id : new int[] {R.id.btn_center, R.id.btn_down, R.id.btn_left, R.id.btn_right, R.id.btn_rewind, R.id.btn_media}) {
            panel.findViewById(id).performClick();
        }
        assertEquals(Arrays.asList("pausePlay", "exit", "backup", "forward", "rewind", "showMedia"), calls);

        int pressedColor = activity.getResources().getColor(R.color.view_spritz_controls_state_pressed_color);
        ImageButton left = (ImageButton) panel.findViewById(R.id.btn_left);
        // The unpressed image is kept to check that clearing both states restores exactly it.
        Drawable normal = left.getDrawable().getCurrent();
        left.setPressed(true);
        // The pressed image's top-centre pixel must be the pressed colour from resources.
        assertEquals(pressedColor, topCentre(left.getDrawable().getCurrent()));
        left.setPressed(false);
        left.setActivated(true);
        assertEquals(pressedColor, topCentre(left.getDrawable().getCurrent()));
        left.setActivated(false);
        // With neither pressed nor activated set, the same drawable as before comes back.
        assertEquals(normal, left.getDrawable().getCurrent());

        ImageButton center = (ImageButton) panel.findViewById(R.id.btn_center);
        Drawable pause = center.getDrawable();
        // The Paused state swaps the centre image for another drawable.
        panel.setState(SpritzControls.State.Paused);
        assertNotSame(pause, center.getDrawable());
        // With no media the media button is disabled.
        panel.setMediaCount(0);
        assertFalse(panel.findViewById(R.id.btn_media).isEnabled());
    }

    @Test
    public void readingPanelBuiltInCodeSizesItselfAndShowsTheFocusLetter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpritzReadingPanel panel = new SpritzReadingPanel(activity);
        // An UNSPECIFIED spec of 0 lets the panel choose its own size, which must come out
        // non-zero.
        int wrap = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        panel.measure(wrap, wrap);
        assertTrue(panel.getMeasuredWidth() > 0 && panel.getMeasuredHeight() > 0);
        panel.layout(0, 0, panel.getMeasuredWidth(), panel.getMeasuredHeight());
        panel.getSpritzReaderUIAdapter().displayWord("Reading", 2, 0);
        Bitmap bitmap = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        panel.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // At least one pixel must be exactly this colour.
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel == Color.rgb(204, 0, 1)));
    }

    /**
     * Samples the middle column of row 1 of the current image, e.g. (24, 1) for a bitmap 48 pixels
     * wide; it throws ClassCastException if the drawable is not a BitmapDrawable.
     */
    private static int topCentre(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, 1);
    }
}
