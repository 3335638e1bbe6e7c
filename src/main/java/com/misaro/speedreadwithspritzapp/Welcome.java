/*
 * Runs a first-launch setup flow through persisted stages: 0 asks for login, 1 asks for this app
 * to be set as the default text-to-speech engine, 2 asks for overlay permission, and 3 or more
 * shows three tips before opening MainActivity. The stage is saved to shared preferences each time
 * it rises, so a later launch resumes at the saved stage. onCreate and onResume both call
 * checkAndChangeStage, and the resume call re-checks a stage after the user returns from a
 * settings screen. Login results arrive through the SDK listener, which is registered only between
 * onResume and onPause.
 */
package com.misaro.speedreadwithspritzapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirevik.android.sdk.SpritzSDK;
import com.brirevik.android.sdk.SpritzUser;

/**
 * small class to handle welcome page to show user how to use the app.
 * Also handles initial login to Spritz.
 */
public class Welcome extends Activity implements SpritzSDK.LoginEventListener {
    /**
     * Key for the saved stage number that lets the flow resume across launches.
     */
    private static final String PREFS_WELCOME = "prefWelcome";
    /**
     * Set to true only when the user skips login.
     */
    private static final String PREFS_OFFLINE = "prefOffline";
    private static final String SHARED_PREFS_NAME = "com.misaro.speedreadwithspritzapp_preferences";
    /**
     * Request code for the TTS settings screen; no result handler exists, and progress is checked
     * again in onResume instead.
     */
    private static final int REQUEST_DEFAULT = 3;
    private static final String ACTION_TTS_SETTINGS = "com.android.settings.TTS_SETTINGS";
    private Button skipButton;
    private Button nextButton;
    private TextView welcomeText;
    private ImageView instructionsImage;
    private TextView instructionsText;
    private LinearLayout tipView;
    private Animation fadeIn;
    private Animation fadeOut;
    private SharedPreferences.Editor editor;

    /**
     * 0 login, 1 TTS, 2 overlay, 3 or more tips; kept equal to the saved value by incrementStage.
     */
    private int welcomeStage;

    /**
     * Index of the tip being shown, from 0 to 2; the third click at index 2 ends the flow.
     */
    private int currentTip;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        welcomeText = findViewById(R.id.welcome_text);
        nextButton = findViewById(R.id.welcome_next_button);
        skipButton = findViewById(R.id.skip_button);
        instructionsImage = findViewById(R.id.instructions_image);
        instructionsText = findViewById(R.id.instructions_text);
        tipView = findViewById(R.id.tips_layout);

        // Fades from transparent to opaque over 1000 ms, and fill-after keeps the view opaque once
        // it ends.
        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);
        fadeIn.setFillAfter(true);

        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        // Waits 1000 ms before fading, so the fade-out ends 2000 ms after it starts.
        fadeOut.setStartOffset(1000);
        fadeOut.setDuration(1000);
        fadeOut.setFillAfter(true);

        if (prefs == null) {
            prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            // The editor must exist before checkAndChangeStage, since every stage change writes
            // through it.
            editor = prefs.edit();
        }

        // Defaults to 0 on first launch, which starts at the login stage.
        welcomeStage = prefs.getInt(PREFS_WELCOME, 0);

        checkAndChangeStage();
    }

    @Override
    protected void onPause() {
        // Paired with the add in onResume so login events are not delivered while this screen is
        // paused.
        SpritzSDK.getInstance().removeLoginEventListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SpritzSDK.getInstance().addLoginEventListener(this);
        // Returning from the TTS or overlay settings lands here, so a granted setting passes its
        // stage; for example, once overlays are allowed, stage 2 moves to 3 and the tips show.
        checkAndChangeStage();
    }

    private void incrementStage() {
        welcomeStage += 1;
        // commit writes synchronously, so the new stage is stored before the next stage's UI is
        // built.
        editor.putInt(PREFS_WELCOME, welcomeStage).commit();
    }

    private void checkAndChangeStage() {
        // Each branch may advance on its own and call the next check, so one call can pass several
        // stages at once.
        if (welcomeStage == 0) {
            startLogin();
        } else if (welcomeStage == 1) {
            startTTSCheck();
        } else if (welcomeStage == 2) {
            startOverlayCheck();
        } else if (welcomeStage >= 3) {
            startWelcome();
        }
    }

    private void startLogin() {
        SpritzUser currentUser = SpritzSDK.getInstance().getLoggedInUser();
        // An already logged-in user passes stage 0 without seeing the prompt.
        if (currentUser != null) {
            incrementStage();
            startTTSCheck();
        } else {
            welcomeText.setVisibility(View.VISIBLE);
            welcomeText.setText(R.string.login_register_or_skip);
            tipView.setVisibility(View.GONE);
            nextButton.setText(R.string.login_or_register);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpritzSDK spritz = SpritzSDK.getInstance();
                    // The outcome arrives later through onLoginSuccess or onLoginFail.
                    spritz.loginUser(getFragmentManager());
                }
            });
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setText(R.string.skip_step);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipButton.setVisibility(View.GONE);
                    // Records the offline choice before the stage rises to 1.
                    editor.putBoolean(PREFS_OFFLINE, true).apply();
                    incrementStage();
                    startTTSCheck();
                }
            });
        }
    }

    private void startTTSCheck() {
        skipButton.setVisibility(View.GONE);
        // Built with no init listener only to query the default engine, and shut down at the end
        // of this method.
        TextToSpeech tts = new TextToSpeech(this, null);
        // The stage passes only when the default engine's package name equals this app's.
        if(getPackageName().equals(tts.getDefaultEngine())) {
            incrementStage();
            startOverlayCheck();
        } else {
            tipView.setVisibility(View.GONE);
            welcomeText.setVisibility(View.VISIBLE);
            welcomeText.setText(R.string.set_tts_instructions);
            nextButton.setText(R.string.set_tts);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result is not read here; onResume calls checkAndChangeStage to test the
                    // engine again.
                    startActivityForResult(new Intent(ACTION_TTS_SETTINGS), REQUEST_DEFAULT);

                }
            });
        }
        tts.shutdown();
    }

    /**
     * Stage 2. The prompt appears only from API level M on while drawing over other apps is not
     * allowed. In every other case the stage is passed.
     */
    private void startOverlayCheck() {
        // Below API level M, or once overlays are allowed, the stage passes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            tipView.setVisibility(View.GONE);
            welcomeText.setVisibility(View.VISIBLE);
            welcomeText.setText(R.string.overlay_instructions);
            nextButton.setText(R.string.allow_overlay);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The package: URI opens the overlay permission screen for this app;
                        // request code 1234 is not read back.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 1234);
                    }
                }
            });
        } else {
            incrementStage();
            startWelcome();
        }
    }

    private void startWelcome() {
        // Resetting the tip index means a re-entry, such as onResume, restarts the tips from the
        // first one.
        currentTip = 0;
        instructionsImage.setImageDrawable(null);
        tipView.setVisibility(View.VISIBLE);
        welcomeText.setText(getString(R.string.completed_instructions));
        instructionsText.setText(getString(R.string.completed_instructions1));
        nextButton.setText(getString(R.string.next));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click moves to the next tip; the second click also changes the button to
                // the start label.
                if (currentTip == 0) {
                    tipView.setAnimation(fadeOut);
                    instructionsImage.setImageResource(R.drawable.read_aloud);
                    instructionsText.setText(getString(R.string.completed_instructions2));
                    currentTip++;
                    tipView.setAnimation(fadeIn);
                } else  if (currentTip == 1) {
                    tipView.setAnimation(fadeOut);
                    instructionsImage.setImageResource(R.drawable.read_spritz);
                    instructionsText.setText(getString(R.string.completed_instructions3));
                    currentTip++;
                    tipView.setAnimation(fadeIn);
                    nextButton.setText(getString(R.string.start));
                } else if (currentTip == 2) {
                    // Moves the stage past 3; any value of 3 or more still maps to the tips in
                    // checkAndChangeStage.
                    incrementStage();
                    startActivity(new Intent(Welcome.this, MainActivity.class));
                    // Ends this activity so it is not left behind MainActivity.
                    finish();
                }
            }
        });

    }

    @Override
    public void onLoginStart() {
        // do nothing, no ui to change
    }

    @Override
    public void onLoginSuccess() {
        // Moves from stage 0 to 1 and goes straight to the TTS check.
        incrementStage();
        startTTSCheck();
    }

    @Override
    public void onLoginFail(String message, Throwable throwable) {
        AlertDialog.Builder alert = new AlertDialog.Builder(Welcome.this);
        alert.setTitle("Login Failed");
        // Joins the message and the throwable's message with ": ", so "Bad password" with a cause
        // of "timeout" shows "Bad password: timeout"; with no throwable only the message shows.
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(message);
        if (throwable != null) {
            messageBuilder.append(": ").append(throwable.getMessage());
        }
        alert.setMessage(messageBuilder.toString());
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The stage does not change, so the login prompt stays for another try.
        alert.show();
    }
}
