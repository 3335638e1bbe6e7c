/*
 * Shows each text handed to sendText one word at a time in a full-screen overlay window, and calls
 * the listener's endWait when the caller may send the next text. Texts go into a cache of at most
 * 100, newest at index 0, and textIndex marks the one shown; playback runs from textIndex down to
 * 0, so older texts play first. Until lines reaches 0, each text is only collected and endWait is
 * called at once; after that, endWait waits until playback passes index 0 or forward skips past
 * it. The constructor builds the views, initializeView must run before sendText or destroyView,
 * and destroyView saves the speed and reports destroyed.
 */
package com.misaro.speedreadwithspritzapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.speech.tts.TextToSpeechService;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andrewgiang.textspritzer.lib.Spritzer;
import com.andrewgiang.textspritzer.lib.SpritzerTextView;
import com.misaro.speedreadwithspritzapp.Interfaces.SpritzViewInterface;

import java.util.ArrayList;

public class OfflineSpritzView implements SpritzViewInterface {

    private TextToSpeechService service;
    private RelativeLayout spritzView;
    private LinearLayout buttonsBackground;
    private TextView wpmText;
    private SpritzerTextView spritz;
    private RelativeLayout offlineInfo;
    private LinearLayout error;
    private TextView errorText;
    private Button errorOkButton;
    private Button errorCancelButton;
    private ImageView play;
    private ImageView pause;
    private WindowManager windowManager;
    private WindowManager.LayoutParams spritzParams;
    private SharedPreferences prefs;
    /**
     * The package name followed by "_preferences" is the default SharedPreferences file, the one a
     * PreferenceActivity such as Settings edits, so these keys hold what the user chose there.
     */
    private static final String SHARED_PREFS_NAME = "com.misaro.speedreadwithspritzapp_preferences";
    private static final String PREFS_THEME = "prefTheme";
    private static final String PREFS_SPEED = "prefSpeed";
    private static final String PREFS_SPEED_CONTROL = "prefSpeedControl";
    private static final String PREFS_OFFLINE = "prefOffline";
    /**
     * Gets endWait when the caller may send another text and destroyed after the window is
     * removed.
     */
    private OnSpritzListener spritzListener;
    /**
     * Words per minute shown on screen and saved on destroy. The up and down buttons change it
     * together with the reader's own rate.
     */
    private int speed;
    /**
     * Step in words per minute for the up and down buttons, read again each time initializeView
     * runs.
     */
    private int speedControl;
    /**
     * Warm-up texts joined with spaces. contains is a substring test, so a text like "on" that
     * arrives after "turn on" counts as seen and is dropped.
     */
    private String textToSpritz;
    private ArrayList<String> textCache = new ArrayList<>();
    /**
     * Counts up from -5 for each new text. Playback starts once it reaches 0, i.e. after five
     * distinct texts, or through warmUpEnd after fewer.
     */
    private int lines;
    /**
     * True once the view holds back endWait until a text has played; while false, sendText calls
     * endWait at once.
     */
    private boolean manualWait;
    /**
     * Index into textCache of the text shown; -1 when no text is left to show.
     */
    private int textIndex;

    /**
     * Starts playback when no further text came within a second of the last one, so fewer than
     * five distinct texts are shown too.
     */
    private final Runnable warmUpEnd = new Runnable() {
        @Override
        public void run() {
            // Needs at least one cached text. Setting lines to 0 also sends later texts down the
            // path that plays each one.
            if (textIndex >= 0) {
                lines = 0;
                startSpritz();
            }
        }
    };

    /**
     * Builds the views and their handlers only; nothing is on screen until initializeView adds the
     * window.
     */
    public OfflineSpritzView(TextToSpeechService service) {
        this.service = service;
        if (prefs == null) {
            prefs = service.getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
        }

        LayoutInflater inflater = (LayoutInflater) service.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the view.
        spritzView = (RelativeLayout) inflater.inflate(R.layout.offline_spritz, null);
        offlineInfo = spritzView.findViewById(R.id.offline_info);
        error = spritzView.findViewById(R.id.error_layout);
        spritz = spritzView.findViewById(R.id.spritz);
        wpmText = spritzView.findViewById(R.id.offline_wpm);
        errorText = spritzView.findViewById(R.id.error);
        errorOkButton = spritzView.findViewById(R.id.ok_button);
        errorCancelButton = spritzView.findViewById(R.id.cancel_button);
        ImageView switchOnline = spritzView.findViewById(R.id.switch_online);
        ImageView rewind = spritzView.findViewById(R.id.rewind);
        ImageView back = spritzView.findViewById(R.id.back);
        play = spritzView.findViewById(R.id.play);
        pause = spritzView.findViewById(R.id.pause);
        ImageView forward = spritzView.findViewById(R.id.forward);
        ImageView up = spritzView.findViewById(R.id.up);
        ImageView down = spritzView.findViewById(R.id.down);
        buttonsBackground = spritzView.findViewById(R.id.buttons_background);

        switchOnline.setVisibility(View.VISIBLE);
        // Replaces the reader with a confirm panel. OK stores prefOffline as false and closes the
        // overlay, and Cancel brings the reader back.
        switchOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ALERT LAYOUT WITH BUTTONS!!!
                spritz.setVisibility(View.GONE);
                buttonsBackground.setVisibility(View.GONE);
                offlineInfo.setVisibility(View.GONE);
                errorText.setText(R.string.offline_switch_question);
                error.setVisibility(View.VISIBLE);
                errorOkButton.setText(R.string.ok_button);
                errorOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With prefOffline false, TtsService builds the official view for its next
                        // request, once destroyed has cleared its reference.
                        prefs.edit().putBoolean(PREFS_OFFLINE, false).apply();
                        destroyView();
                    }
                });
                errorCancelButton.setVisibility(View.VISIBLE);
                errorCancelButton.setText(R.string.cancel_button);
                errorCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        error.setVisibility(View.GONE);
                        errorCancelButton.setVisibility(View.GONE);
                        spritz.setVisibility(View.VISIBLE);
                        buttonsBackground.setVisibility(View.VISIBLE);
                        offlineInfo.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        rewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves five texts toward older ones, clamped to the oldest. With 10 cached texts,
                // index 3 goes to 8 and index 4 goes to 9. With no text cached yet it does nothing.
                if (textCache.isEmpty()) {
                    return;
                }
                if (textIndex < (textCache.size() - 6)) {
                    textIndex += 5;
                } else {
                    textIndex = textCache.size() - 1;
                }
                // Pausing stops playback and shows the play button, so the chosen text waits until
                // play is pressed; back does the same.
                pause();
                spritz.setSpritzText(textCache.get(textIndex));
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One text older, clamped to the oldest. With no text cached yet it does nothing.
                if (textCache.isEmpty()) {
                    return;
                }
                if (textIndex < (textCache.size() - 1)) {
                    textIndex++;
                } else {
                    textIndex = textCache.size() - 1;
                }
                pause();
                spritz.setSpritzText(textCache.get(textIndex));
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });

        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One text newer. Stepping past index 0 sets -1 and calls endWait, which releases
                // the caller just as the end of playback does.
                textIndex--;
                pause();
                if (textIndex < 0) {
                    textIndex = -1;
                    manualWait = false;
                    spritzListener.endWait();
                } else {
                    spritz.setSpritzText(textCache.get(textIndex));
                }
            }
        });

        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no upper bound; each press adds one step to both the reader's rate and
                // speed.
                spritz.setWpm(spritz.getWpm() + speedControl);
                speed = speed + speedControl;
                wpmText.setText(service.getString(R.string.offline_wpm, speed));
            }
        });

        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // speed can't drop below one step. With a step of 50, 100 goes to 50, and at 50
                // nothing changes.
                if (speed <= speedControl) {
                    speed = speedControl;
                } else {
                    spritz.setWpm(spritz.getWpm() - speedControl);
                    speed = speed - speedControl;
                    wpmText.setText(service.getString(R.string.offline_wpm, speed));
                }
            }
        });

        // Layout parameters of the overlay window.
        spritzParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Clicks that reach the root layout, not a child with its own handler, close the overlay.
        spritzView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destroyView();
            }
        });
    }

    @Override
    public void initializeView() {
        // Settings stores both values as strings; a value that is not a whole number makes
        // Integer.valueOf throw.
        speed = Integer.valueOf(prefs.getString(PREFS_SPEED, "250"));
        speedControl = Integer.valueOf(prefs.getString(PREFS_SPEED_CONTROL, "50"));
        // Cleared for each session, so the duplicate test in sendText starts afresh.
        textToSpritz = "";
        // Five distinct texts must arrive before playback starts, or a second must pass after
        // fewer.
        lines = -5;
        manualWait = false;
        textIndex = -1;
        // Plays the next newer text after each one ends. With five cached texts, textIndex starts
        // at 4, so 4, 3, 2, 1 and 0 play in turn; then it becomes -1, manualWait is cleared and
        // endWait lets the caller go on.
        spritz.setOnCompletionListener(new Spritzer.OnCompletionListener() {
            @Override
            public void onComplete() {
                textIndex--;
                if (textIndex < 0) {
                    textIndex = -1;
                    manualWait = false;
                    spritzListener.endWait();
                } else {
                    startSpritz();
                }
            }
        });
        setTheme();
        spritz.setWpm(speed);
        wpmText.setText(service.getString(R.string.offline_wpm, speed));
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // Shows the overlay. A TYPE_PHONE window that fills the screen above other apps needs the
        // overlay permission on API 23 and later. windowManager is set only here, so destroyView
        // depends on this call having run.
        windowManager.addView(spritzView, spritzParams);
    }

    @Override
    public void destroyView() {
        // Drops a pending warm-up start, so playback can't begin after the window is gone.
        spritzView.removeCallbacks(warmUpEnd);
        windowManager.removeView(spritzView);
        // Stored as a string because initializeView reads it back with getString.
        prefs.edit().putString(PREFS_SPEED, String.valueOf(speed)).apply();
        spritzListener.destroyed();
    }

    @Override
    public void sendText(String text) {
        // During warm-up, only texts not seen before are counted and cached; afterwards every text
        // is cached. Example: texts A, B and C arrive less than a second apart, lines goes from -5
        // to -2 and textIndex to 2, and one second after C, warmUpEnd plays A, then B, then C.
        if (lines < 0) {
            //NOT FULL SCREEN YET!!
            if (!textToSpritz.contains(text)) {
                lines++;
                addTextToCache(text);
                textToSpritz += " " + text;
            }
        } else {
            //FULL SCREEN!!
            addTextToCache(text);
        }
        //Start from Offline
        if (lines >= 0) {
            // From here on, the caller stays blocked until the completion listener or forward
            // calls endWait.
            manualWait = true;
            startSpritz();
        }

        // Each warm-up text restarts the one-second timer, so a short run starts one second after
        // its last text.
        spritzView.removeCallbacks(warmUpEnd);
        if (lines < 0) {
            spritzView.postDelayed(warmUpEnd, 1000);
        }

        // While warming up, the caller is released at once so the next text can come in.
        if (!manualWait) {
            spritzListener.endWait();
        }
    }

    /**
     * Any value other than sepia or dark, including a missing one, gives the white theme.
     */
    private void setTheme() {
        String theme = prefs.getString(PREFS_THEME, "normal");
        switch (theme) {
            case "sepia":
                spritz.setBackgroundResource(R.color.sepia);
                spritz.setTextColor(service.getResources().getColor(R.color.black));
                spritz.setReticleLineColor(service.getResources().getColor(R.color.black));
                buttonsBackground.setBackgroundResource(R.color.sepia);
                break;
            case "dark":
                spritz.setBackgroundResource(R.color.black);
                spritz.setTextColor(service.getResources().getColor(R.color.white));
                spritz.setReticleLineColor(service.getResources().getColor(R.color.white));
                buttonsBackground.setBackgroundResource(R.color.black);
                break;
            default:
                spritz.setBackgroundResource(R.color.white);
                spritz.setTextColor(service.getResources().getColor(R.color.black));
                spritz.setReticleLineColor(service.getResources().getColor(R.color.black));
                buttonsBackground.setBackgroundResource(R.color.white);
        }
    }

    @Override
    public void setOnSpritzListener(OnSpritzListener spritzListener) {
        this.spritzListener = spritzListener;
    }

    /**
     * Only one of the play and pause buttons is visible at a time, and it shows the action a press
     * would take.
     */
    private void play() {
        spritz.play();
        play.setVisibility(View.GONE);
        pause.setVisibility(View.VISIBLE);
    }

    private void pause() {
        spritz.pause();
        pause.setVisibility(View.GONE);
        play.setVisibility(View.VISIBLE);
    }

    private void addTextToCache(String text) {
        // Inserting at the front shifts every entry, and the increment below keeps textIndex on the
        // same text. Past 100 entries the oldest is dropped, and an index on it moves to the new
        // oldest.
        textCache.add(0, text);
        if (textCache.size() > 100) {
            textCache.remove(100);
        }
        textIndex = Math.min(textIndex + 1, textCache.size() - 1);
    }

    /**
     * Needs textIndex to be within the cache. Each caller either checks that it is at least 0 or
     * has just cached a text.
     */
    private void startSpritz() {
        spritz.setSpritzText(textCache.get(textIndex));
        play();
    }
}
