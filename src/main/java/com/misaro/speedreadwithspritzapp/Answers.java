/*
 * Shows the answer to one FAQ entry, chosen by the long extra "faq" that the list screen sends.
 * onCreate maps the values 0 to 6 onto layouts. Any other value, and a missing extra (read as 0),
 * shows the instructions layout. Two answers add buttons: entry 3 opens the system accessibility
 * settings, and entry 4 opens outside links through goToUrl.
 */
package com.misaro.speedreadwithspritzapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Answers extends Activity {

    /**
     * Request code passed with the accessibility settings launch; this class uses it nowhere else.
     */
    private final static int REQUEST_DEFAULT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        // Read as a long because FAQs sends the list row id, which is a long; an absent extra
        // gives 0, the instructions page.
        long faq = intent.getLongExtra("faq", 0);

        if (faq == 0) {
            setContentView(R.layout.faq_instructions);
        } else if (faq == 1) {
            setContentView(R.layout.faq_offline);
        } else if (faq == 2) {
            setContentView(R.layout.faq_login);

        } else if (faq == 3) {
            //This activity has to get back from the Accessibility Activity
            setContentView(R.layout.faq_gpb);

            // This id exists in the faq_gpb layout, so it can only be looked up after that
            // setContentView.
            Button gpb = findViewById(R.id.gpb_button);

            gpb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the system screen where accessibility services are switched on.
                    Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    startActivityForResult(intent, REQUEST_DEFAULT);

                }
            });
        } else if (faq == 4) {
            //Here this activity invites the user to other compatible apps
            setContentView(R.layout.faq_apps);

            // All six ids belong to faq_apps, and each button opens the link from its own string
            // resource.
            Button gpb = findViewById(R.id.apps_gpb_button);
            Button pocket = findViewById(R.id.apps_pocket_button);
            Button moonplus = findViewById(R.id.apps_moonplus_button);
            Button voicealoud = findViewById(R.id.apps_voicealoud_button);
            Button fbreader = findViewById(R.id.apps_fbreader_button);
            Button ezpdf = findViewById(R.id.apps_ezpdf_button);

            gpb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    goToUrl(getString(R.string.apps_gpb_link));

                }
            });

            pocket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    goToUrl(getString(R.string.apps_pocket_link));

                }
            });

            moonplus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    goToUrl(getString(R.string.apps_moonplus_link));

                }
            });

            voicealoud.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    goToUrl(getString(R.string.apps_voicealoud_link));

                }
            });

            fbreader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    goToUrl(getString(R.string.apps_fbreader_link));

                }
            });

            ezpdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    goToUrl(getString(R.string.apps_ezpdf_link));

                }
            });
        } else if (faq == 5) {
            setContentView(R.layout.faq_unofficial);
        } else if (faq == 6) {
            setContentView(R.layout.faq_feature);
        } else {
            // Negative values and values above 6 land here and show the same page as 0.
            setContentView(R.layout.faq_instructions);
        }
    }

    /**
     * Parses the link into a Uri and hands it to whichever app handles ACTION_VIEW, usually a
     * browser; this activity is not finished, so Back returns to it.
     */
    private void goToUrl(String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

}
