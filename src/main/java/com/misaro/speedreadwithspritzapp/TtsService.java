package com.misaro.speedreadwithspritzapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.view.accessibility.AccessibilityManager;

import com.misaro.speedreadwithspritzapp.Interfaces.SpritzViewInterface;

/**
 * TTS engine that shows text in a speed-reading overlay instead of producing audio. Each synthesis
 * request blocks until the overlay lets it go.
 */
public class TtsService extends TextToSpeechService {

    private TtsService myService;
    private Handler uiHandler;
    private SharedPreferences prefs;
    private SpritzViewInterface spritz;
    private boolean offline;
    private static final String SHARED_PREFS_NAME = "com.misaro.speedreadwithspritzapp_preferences";
    private static final String PREFS_OFFLINE = "prefOffline";
    /**
     * Guards waiting. The synthesis thread waits on it and unpause wakes it.
     */
    private final Object mPauseLock = new Object();
    private boolean waiting = false;
    private boolean pause;

    @Override
    public void onCreate() {
        super.onCreate();
        if (prefs == null) {
            prefs = getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
        }
        uiHandler = new Handler(Looper.getMainLooper()); //Use the MAIN Looper, not TTS one!
        myService = this;
        pause = false;
    }

    @Override
    protected String[] onGetLanguage() {
        return new String[]{"en", "us", ""};
    }

    @Override
    protected int onIsLanguageAvailable(String lang, String country, String variant) {
        // Every language is reported as available at country level, whatever is asked.
        return TextToSpeech.LANG_COUNTRY_AVAILABLE;
    }

    @Override
    protected int onLoadLanguage(String lang, String country, String variant) {
        return onIsLanguageAvailable(lang, country, variant);
    }

    @Override
    protected void onStop() {
        // Stop destroys the overlay and releases any blocked synthesis thread.
        if (spritz != null) {
            spritz.destroyView();
        }
        unpause();
    }

    /**
     * synchronized lets only one request at a time wait on mPauseLock.
     */
    @Override
    protected synchronized void onSynthesizeText(SynthesisRequest request,
                                                 SynthesisCallback callback) {
        AccessibilityManager am;
        boolean isExploreByTouchEnabled;

        //THIS SECTION MUST NOT BE RUN EVERY WRITE!
        if (spritz == null) {
            // Blocks the first request until the view is ready.
            pause = true;

            //---------------------------- CHECK IF ALL PERMISSIONS WERE GIVEN
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(this)) {
                //If not, start the Activity asking for the overlay permission
                Intent intent = new Intent(getBaseContext(), Overlay.class);
                //FLAG_ACTIVITY_NEW_TASK needed to start new activity from a non-activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // In this branch, and when explore by touch is on, no view is created. The wait
                // below then ends only through onStop.
                getApplication().startActivity(intent);
            } else {
                //================================== CHECK IF EXPLORE BY TOUCH IS RUNNING
                am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
                isExploreByTouchEnabled = am.isTouchExplorationEnabled();
                if (!isExploreByTouchEnabled) {
                    //Uses a runnable in order to run it in the UI Thread,
                    //since otherwise things would get screwed up
                    //Keep in mind that there is only ONE UI thread per process!
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Mode is read when the view is created, so a switch takes effect with
                            // the next view.
                            offline = prefs.getBoolean(PREFS_OFFLINE, false);
                            if (offline) {
                                spritz = new OfflineSpritzView(myService);
                            } else {
                                spritz = new OfficialSpritzView(myService);
                            }
                            // The listener is set after initializeView, which does not call it.
                            spritz.initializeView();
                            spritz.setOnSpritzListener(new SpritzViewInterface.OnSpritzListener() {
                                @Override
                                public void endWait() {
                                    unpause();
                                }

                                @Override
                                public void destroyed() {
                                    spritz = null;
                                }
                            });
                            // Releases the first-request wait once the view is on screen.
                            unpause();
                        }
                    });
                }
            }
        }

        // unpause also clears pause, so if the view is already up by this point the wait is
        // skipped.
        if (pause) {
            synchronized (mPauseLock) {
                // Read again under the lock, so an unpause that ran after the check above is not
                // lost.
                waiting = pause;
                pause = false;
                // The loop guards against spurious wakeups. An interrupt does not end the wait.
                while (waiting) {
                    try {
                        mPauseLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        final String text = request.getText();
        synchronized (mPauseLock) {
            // waiting is set and the post is made while holding the lock. The UI thread's unpause
            // needs the same lock, so it cannot run before wait() releases it, and the wake-up is
            // not lost.
            waiting = true;

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // If the view was destroyed in the meantime, or none was made, the text is not
                    // shown and the request is let go.
                    if (spritz != null) {
                        spritz.sendText(text);
                    } else {
                        unpause();
                    }
                }
            });

            while (waiting) {
                try {
                    mPauseLock.wait();
                } catch (InterruptedException e) {
                }
            }

        }

        // Reports a finished synthesis with no audio bytes written, so the framework moves on to
        // the next request.
        callback.start(8500, AudioFormat.ENCODING_PCM_16BIT, 1);
        callback.done();
    }

    private void unpause() {
        synchronized (mPauseLock) {
            waiting = false;
            // Clearing pause also skips a first-request wait that has not been entered yet.
            pause = false;
            mPauseLock.notifyAll();
        }
    }

}
