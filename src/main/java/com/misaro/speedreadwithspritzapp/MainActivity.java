/*
 * Reads an integer onboarding stage from the app's private preferences on creation; below
 * WELCOME_FINISHED it opens Welcome and closes at once, otherwise it shows the main layout and
 * wires its two buttons.
 */
package com.misaro.speedreadwithspritzapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher: sends the user to Welcome until onboarding is finished, otherwise leads to Settings
 * and FAQs.
 */
public class MainActivity extends Activity {
    private static final String PREFS_WELCOME = "prefWelcome";
    private static final String SHARED_PREFS_NAME = "com.misaro.speedreadwithspritzapp_preferences";
    /**
     * Welcome's stage once the last tip has been passed.
     */
    private static final int WELCOME_FINISHED = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing value reads as 0, so a first launch always goes to Welcome; any stored stage
        // of 4 or more shows this screen.
        if (getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getInt(PREFS_WELCOME, 0) < WELCOME_FINISHED) {
            startActivity(new Intent(this, Welcome.class));
            // finish keeps this activity out of the back stack, and the return skips the layout
            // that would never be shown.
            finish();
            return;
        }
        setContentView(R.layout.main);
        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Settings.class));
            }
        });
        findViewById(R.id.faqs_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, FAQs.class));
            }
        });
    }
}
