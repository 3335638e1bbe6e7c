/*
 * Opens the FAQs list and the Answers pages under Robolectric, checking that each question opens
 * its own page, that the apps page's buttons open their links, and that the accessibility page
 * opens the system settings, where the app's accessibility service is declared. answer opens an
 * Answers page directly for a given faq number, and the started intents are read back from
 * Robolectric's shadows rather than actually launched. endProcess resets StandInSdk after each
 * test.
 */
package com.misaro.speedreadwithspritzapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.widget.ListView;

import com.brirevik.android.StandInSdk;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The questions and their pages; the accessibility service that page leads to. */
@RunWith(RobolectricTestRunner.class)
public class FaqsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void endProcess() throws Exception {
        StandInSdk.reset();
    }

    /**
     * The faq number goes in as a long extra; 3 and 4 are the accessibility and apps pages, the
     * same positions those pages hold in the list below.
     */
    private Activity answer(long faq) {
        return Robolectric.buildActivity(Answers.class, new Intent(app, Answers.class).putExtra("faq", faq)).setup().get();
    }

    @Test
    public void eachQuestionOpensItsPage() {
        FAQs faqs = Robolectric.buildActivity(FAQs.class).setup().get();
        ListView list = faqs.getListView();
        // In list order: item i must open the page with pages[i].
        int[] pages = {R.string.faq_instructions_text, R.string.faq_offline_text, R.string.faq_login_text,
                R.string.faq_gpb_text, R.string.faq_apps_text, R.string.faq_unofficial_text, R.string.faq_feature_text};
        assertEquals(pages.length, list.getCount());
        for (int i = 0; i < pages.length; i++) {
            shadowOf(list).performItemClick(i);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only its own click.
            Intent opened = shadowOf(faqs).getNextStartedActivity();
            assertEquals(Answers.class.getName(), opened.getComponent().getClassName());
            // The page is built from the intent the click actually started.
            Activity page = Robolectric.buildActivity(Answers.class, opened).setup().get();
            // Exactly one view on the page must show that text.
            assertEquals(1, countText(page, app.getString(pages[i])));
        }
    }

    private int countText(Activity page, String text) {
        ArrayList<View> found = new ArrayList<>();
        page.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }

    @Test
    public void appsPageButtonsOpenTheirLinks() {
        Activity page = answer(4);
        // Each pair holds a button id and the link string it must open.
        int[][] buttons = {{R.id.apps_gpb_button, R.string.apps_gpb_link}, {R.id.apps_pocket_button, R.string.apps_pocket_link},
                {R.id.apps_moonplus_button, R.string.apps_moonplus_link}, {R.id.apps_voicealoud_button, R.string.apps_voicealoud_link},
                {R.id.apps_fbreader_button, R.string.apps_fbreader_link}, {R.id.apps_ezpdf_button, R.string.apps_ezpdf_link}};
        for (int[] button : buttons) {
            page.findViewById(button[0]).performClick();
            Intent opened = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(app.getString(button[1]), opened.getDataString());
        }
    }

    @Test
    public void accessibilityPageOpensTheSettingsWhereThisServiceCanBeEnabled() {
        Activity page = answer(3);
        page.findViewById(R.id.gpb_button).performClick();
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());

        // Asks the package manager for services bound to the accessibility interface; get(0)
        // throws if none is declared.
        ServiceInfo service = app.getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(MyAccessibilityService.class.getName(), service.name);
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", service.permission);
        // The service's metadata must point at the accessibility_service XML.
        assertEquals(R.xml.accessibility_service, service.metaData.getInt(AccessibilityService.SERVICE_META_DATA));
    }
}
