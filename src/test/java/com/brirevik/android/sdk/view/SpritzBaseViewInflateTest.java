/*
 * Builds a SpritzBaseView from an AttributeSet and checks that the SDK's layouts, view ids,
 * styleable attributes and font reach the inflated views. initSdk initialises SpritzSDK with fixed
 * client options before each test, and resetSdk clears its singleton by reflection after each one,
 * so every test begins with a freshly created instance.
 */
package com.brirevik.android.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brirevik.android.sdk.R;
import com.brirevik.android.sdk.SpritzSDK;
import com.brirevik.android.spritzdisplay.SpritzFontManager;
import com.brirevik.android.spritzdisplay.view.SpritzControlPanel;
import com.brirevik.android.spritzdisplay.view.SpritzControls;
import com.brirevik.android.spritzdisplay.view.SpritzReadingPanel;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpritzBaseViewInflateTest {

    @Before
    public void initSdk() throws Exception {
        // Clearing first means init always starts from a null instance, whatever an earlier test
        // class left behind.
        resetSdk();
        SpritzSDK.Options options = new SpritzSDK.Options();
        options.setClientId("client");
        options.setClientSecret("secret");
        options.setRedirectUri("http://localhost/redirect");
        // Nothing here reaches the service; the root only has to be set.
        options.setApiRoot("http://localhost:9/api/");
        SpritzSDK.init(RuntimeEnvironment.getApplication(), options);
    }

    @After
    public void resetSdk() throws Exception {
        Field instance = SpritzSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The target is null because the field is static.
        instance.set(null, null);
    }

    @Test
    public void inflatesSdkLayoutsWithPinnedIdsStyleablesAndFont() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.reticleLineColor, "#ff00ff00")
                .build();
        SpritzBaseView view = new SpritzBaseView(activity, attrs);
        activity.setContentView(view);

        SpritzReadingPanel panel = (SpritzReadingPanel) view.findViewById(R.id.sprReadingPanel);
        // The attribute string "#ff00ff00" must come back from the view as the int 0xff00ff00.
        assertEquals(0xff00ff00, view.getReticleLineColor());
        // The label is the current speed followed by "wpm"; a speed of 250 would read "250wpm".
        assertEquals(view.getSpeed() + "wpm", ((TextView) view.findViewById(R.id.tvSpritzSpeed)).getText().toString());
        assertTrue(view.findViewById(R.id.llRediclePanel).isClickable());

        Field fontManager = SpritzReadingPanel.class.getDeclaredField("fontManager");
        fontManager.setAccessible(true);
        // fontManager is private, so it is read by reflection; a typeface other than the default
        // shows the SDK's font was loaded.
        assertNotSame(Typeface.DEFAULT, ((SpritzFontManager) fontManager.get(panel)).getTypefaceForWord("Read"));

        // A control panel built in code must inflate its own layout, with the expected view types
        // under these ids.
        SpritzControlPanel controlPanel = new SpritzControlPanel(activity);
        assertTrue(controlPanel.findViewById(R.id.scControls) instanceof SpritzControls);
        assertTrue(controlPanel.findViewById(R.id.btn_media) instanceof ImageButton);
    }
}
