/*
 * Lays out the welcome screen. Only when canDrawOverlays is false, it swaps the tips for
 * instructions and points the next button at the system permission page; TtsService opens this
 * screen when it needs an overlay and lacks that permission.
 */
package com.misaro.speedreadwithspritzapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Welcome screen that, on API 23 and later without the overlay permission, asks the user to grant
 * it.
 */
public class Overlay extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        TextView welcomeText = findViewById(R.id.welcome_text);
        Button nextButton = findViewById(R.id.welcome_next_button);
        LinearLayout tipView = findViewById(R.id.tips_layout);
        // Checked from API 23 on. Below it the welcome layout is left as inflated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the permission is already granted, the screen and its button keep the layout's
            // own text, and no click handler is set here.
            if (!android.provider.Settings.canDrawOverlays(this)) {
                tipView.setVisibility(View.GONE);
                welcomeText.setVisibility(View.VISIBLE);
                welcomeText.setText(R.string.overlay_instructions);
                nextButton.setText(R.string.allow_overlay);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The package: URI opens the system screen straight at this app's
                            // entry rather than at the full list.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 1234);
                        }
                    }
                });
            }
        }
    }
}
