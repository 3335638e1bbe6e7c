/*
 * Checks two small activities under Robolectric: Required, which answers the framework's
 * voice-data check intent, and Overlay, which prompts for the draw-over-apps permission. The first
 * test resolves the check intent within the app's own package, which shows the manifest routes it
 * to Required, and then reads the result Required sets before finishing. The second test builds
 * Overlay once with the permission and once without, and follows the prompt's button to the system
 * permission screen.
 */
package com.misaro.speedreadwithspritzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.brirevik.android.StandInSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** The voice-data check the TTS settings run on this engine; the overlay-permission prompt. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCheckAndOverlayTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void endProcess() throws Exception {
        StandInSdk.reset();
    }

    @Test
    public void voiceDataCheckPassesWithTheVoiceLists() throws Exception {
        Intent check = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA).setPackage(app.getPackageName());
        // Resolution goes through the package manager, so this depends on Required's intent
        // filter.
        assertEquals(Required.class.getName(), check.resolveActivity(app.getPackageManager()).getClassName());
        Activity required = Robolectric.buildActivity(Required.class, check).create().get();

        // Required finishes during create, leaving a pass result.
        assertTrue(required.isFinishing());
        assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, shadowOf(required).getResultCode());
        Intent result = shadowOf(required).getResultIntent();
        // Sixteen voices are listed as available and none as unavailable.
        assertEquals(16, result.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES).size());
        assertTrue(result.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES).contains("eng-usa"));
        assertTrue(result.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES).isEmpty());
    }

    @Test
    public void overlayPromptsForThePermissionWhileItIsNotGranted() {
        ShadowSettings.setCanDrawOverlays(true);
        Activity overlay = Robolectric.buildActivity(Overlay.class).setup().get();
        // While the permission is granted, the welcome text is empty and the tips are visible.
        assertEquals("", ((TextView) overlay.findViewById(R.id.welcome_text)).getText().toString());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.tips_layout).getVisibility());

        ShadowSettings.setCanDrawOverlays(false);
        overlay = Robolectric.buildActivity(Overlay.class).setup().get();
        assertEquals(app.getString(R.string.overlay_instructions), ((TextView) overlay.findViewById(R.id.welcome_text)).getText().toString());
        assertEquals(View.GONE, overlay.findViewById(R.id.tips_layout).getVisibility());
        overlay.findViewById(R.id.welcome_next_button).performClick();
        Intent asked = shadowOf(overlay).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // The permission screen is asked for this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), asked.getDataString());
    }
}
