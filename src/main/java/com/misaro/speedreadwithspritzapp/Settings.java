/*
 * Settings screen that shows each list preference's current entry as its summary. It retitles the
 * login entry from the Spritz SDK's logged-in user and the TTS entry by whether this package is
 * the default engine. Listeners are added in onResume and removed in onPause, so summaries and
 * login state update only while the screen is in front. Tapping login toggles between logging in
 * and logging out, and tapping TTS opens the system speech settings.
 */
package com.misaro.speedreadwithspritzapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech;

import com.brirevik.android.sdk.SpritzSDK;
import com.brirevik.android.sdk.SpritzUser;

public class Settings extends PreferenceActivity
        implements SpritzSDK.LoginEventListener, SpritzSDK.LoginStatusChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference languagePref, speedPref, speedControlPref, loadingPref, themePref;
    private Preference ttsPref, loginPref;
    /**
     * Intent action for the system text-to-speech settings screen.
     */
    private static final String ACTION_TTS_SETTINGS =
            "com.android.settings.TTS_SETTINGS";
    private static final int REQUEST_DEFAULT = 3;
    private SpritzUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.layout.settings);
        loginPref = findPreference("prefLoggedIn");
        ttsPref = findPreference("prefTTS");
        languagePref = (ListPreference) findPreference("prefLanguage");
        speedPref = (ListPreference) findPreference("prefSpeed");
        speedControlPref = (ListPreference) findPreference("prefSpeedControl");
        loadingPref = (ListPreference) findPreference("prefLoading");
        themePref = (ListPreference) findPreference("prefTheme");
        // Show the current entries as summaries
        languagePref.setSummary(languagePref.getEntry());
        speedPref.setSummary(speedPref.getEntry());
        speedControlPref.setSummary(speedControlPref.getEntry());
        loadingPref.setSummary(loadingPref.getEntry());
        themePref.setSummary(themePref.getEntry());

        // Sets titles and summaries before the first draw; onResume and login status changes
        // refresh them later.
        CheckTTS();
        CheckLogin();

        loginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override

            public boolean onPreferenceClick(Preference preference) {
                SpritzSDK sdk = SpritzSDK.getInstance();
                // Starts the SDK login when no user is logged in, and logs out otherwise. The
                // entry is retitled by CheckLogin when the SDK reports the status change.
                if (sdk.getLoggedInUser() == null) {
                    sdk.loginUser(getFragmentManager());
                } else {
                    sdk.logoutUser();
                }
                // Returning false marks the click as not handled, so the preference's own click
                // handling still runs.
                return false;
            }
        });

        ttsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override

            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(ACTION_TTS_SETTINGS);
                // Coming back from that screen resumes this activity, and onResume calls CheckTTS,
                // so a changed default engine shows at once.
                startActivityForResult(intent, REQUEST_DEFAULT);
                return false;
            }
        });
    }

    @Override
    public void onLoginStart() {

    }

    @Override
    public void onLoginFail(String message, Throwable cause) {
        // Shows the SDK message, with the cause's message added after a colon when a cause is
        // given.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Login Failed");
        StringBuilder sb = new StringBuilder();
        sb.append(message);
        if (cause != null) {
            sb.append(": ");
            sb.append(cause.getMessage());
        }
        alertDialog.setMessage(sb.toString());
        // The empty handler only lets OK dismiss the dialog.
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    @Override
    public void onLoginSuccess() {

    }

    @Override
    public void onUserLoginStatusChanged(boolean loggedIn) {
        CheckLogin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Undoes what onResume adds, so callbacks arrive only while the screen is in front.
        SpritzSDK.getInstance().removeLoginStatusChangeListener(this);
        SpritzSDK.getInstance().removeLoginEventListener(this);
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SpritzSDK.getInstance().addLoginEventListener(this);
        SpritzSDK.getInstance().addLoginStatusChangeListener(this);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        CheckTTS();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key with no preference on this screen gives null, which fails the instanceof test, as
        // a non-list preference does; neither summary changes.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

    private void CheckLogin() {
        // Kept in a field; a null user means logged out.
        user = SpritzSDK.getInstance().getLoggedInUser();
        if (user != null) {
            loginPref.setTitle(R.string.logout);
            loginPref.setSummary(getResources().getString(R.string.logged_in) + " " + user.getNickname());
        } else {
            loginPref.setTitle(R.string.login);
            loginPref.setSummary(R.string.not_logged);
        }
    }

    private void CheckTTS() {
        // Created only to read the default engine's package name and shut down right after; no
        // init listener is passed, since no speech is made.
        TextToSpeech tts = new TextToSpeech(this, null);
        // The entry says set when this app's own package is the default engine.
        if (getPackageName().equals(tts.getDefaultEngine())) {
            ttsPref.setTitle(R.string.tts_set);
            ttsPref.setSummary(R.string.tts_change_away);
        } else {
            ttsPref.setTitle(R.string.tts_not_set);
            ttsPref.setSummary(R.string.tts_change_to);
        }
        tts.shutdown();
    }
}
