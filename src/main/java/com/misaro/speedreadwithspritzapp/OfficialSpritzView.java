/*
 * Shows text from a TextToSpeechService word by word in a full-screen overlay window built around
 * a SpritzBaseView. The owner must call setOnSpritzListener and initializeView before sendText or
 * destroyView, because those methods use the listener and the window manager set there. sendText
 * gathers incoming chunks in textToSpritz. The first distinct chunks start playback, later chunks
 * are batched and cached, and onSpritzComplete plays whatever has gathered and then calls endWait
 * on the listener. The view's callbacks switch the play and pause icons and raise error panels,
 * and errorShowing stops a second panel from replacing the first.
 */
package com.misaro.speedreadwithspritzapp;

import android.content.Context;
import android.content.Intent;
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

import com.misaro.speedreadwithspritzapp.Interfaces.SpritzViewInterface;
import com.brirevik.android.SimpleSpritzSource;
import com.brirevik.android.sdk.CacheSourceCompletionTask;
import com.brirevik.android.sdk.SeekMode;
import com.brirevik.android.sdk.SpritzContentCache;
import com.brirevik.android.sdk.SpritzSDK;
import com.brirevik.android.sdk.SpritzViewListener;
import com.brirevik.android.sdk.caching.ContentCacheEntry;
import com.brirevik.android.sdk.view.SpritzBaseView;

import java.util.Locale;

public class OfficialSpritzView implements SpritzViewInterface, SpritzViewListener {

    /**
     * Preference keys; the numeric settings are stored as strings and parsed in initializeView,
     * while the offline flag is a boolean.
     */
    private final static String PREFS_SPEED = "prefSpeed";
    private final static String PREFS_SPEED_CONTROL = "prefSpeedControl";
    private final static String PREFS_LANGUAGE = "prefLanguage";
    private final static String PREFS_THEME = "prefTheme";
    private final static String PREFS_OFFLINE = "prefOffline";
    private final static String PREFS_LOADING = "prefLoading";

    /**
     * Matches the default preferences file name for this package (package name plus _preferences),
     * so values written through the default preferences are read here.
     */
    private final static String SHARED_PREFS_NAME = "com.misaro.speedreadwithspritzapp_preferences";

    /**
     * Serves as the Context for preferences, resources, system services and starting activities.
     */
    private TextToSpeechService service;

    private WindowManager windowManager;

    private RelativeLayout spritzView;
    private SharedPreferences prefs;
    private LinearLayout error;
    private SpritzBaseView spritz;
    private SpritzContentCache cache;
    private TextView errorText;
    private Button errorOkButton;
    private Button errorCancelButton;
    private LinearLayout buttonsBackground;
    private ImageView play;
    private ImageView pause;

    /**
     * Full-screen phone-type overlay; FLAG_NOT_FOCUSABLE keeps it from taking key input focus, and
     * TRANSLUCENT lets transparent parts of the layout show what lies beneath.
     */
    private WindowManager.LayoutParams spritzParams;

    /**
     * True while an error panel is up; each panel checks it, so the first panel stays until it is
     * dismissed.
     */
    private boolean errorShowing;

    /**
     * Reading speed handed to every start; the up and down buttons keep it in step, and
     * destroyView saves it.
     */
    private int speed;
    /**
     * Step added or removed by each tap on up or down.
     */
    private int speedControl;
    /**
     * Number of chunks per cached batch after warm-up, taken from the loading preference.
     */
    private int lineLimit;
    /**
     * Negative while warming up and counting toward 0; after that, the number of chunks since the
     * last batch.
     */
    private int lines;

    /**
     * Text gathered but not yet started; each chunk is added with a leading space.
     */
    private String textToSpritz;

    private OnSpritzListener spritzListener;

    private Locale language;

    /**
     * True from the moment a batch is cached until the next onSpritzComplete; while it is true,
     * sendText does not call endWait.
     */
    private boolean manualWait;

    /**
     * Plays what the warm-up gathered when no further chunk came within a second, so a text of
     * fewer than five distinct chunks is shown too.
     */
    private final Runnable warmUpEnd = new Runnable() {
        @Override
        public void run() {
            // Ends warm-up so that later chunks count toward a batch.
            lines = 0;
            spritz.setSweeperEnabled(true);
            startSpritz(textToSpritz);
            textToSpritz = "";
        }
    };

    public OfficialSpritzView(TextToSpeechService service) {

        this.service = service;

        if (prefs == null) {
            this.prefs = service.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        }

        LayoutInflater mInflater = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the root is attached later through
        // WindowManager.addView.
        spritzView = (RelativeLayout) mInflater.inflate(R.layout.official_spritz, null);

        error = spritzView.findViewById(R.id.error_layout);
        spritz = spritzView.findViewById(R.id.spritz);
        spritz.setSpritzViewListener(this);
        // One cache per overlay; destroyView empties it.
        cache = new SpritzContentCache(service);
        errorText = spritzView.findViewById(R.id.error);
        errorOkButton = spritzView.findViewById(R.id.ok_button);
        errorCancelButton = spritzView.findViewById(R.id.cancel_button);

        ImageView rewind = spritzView.findViewById(R.id.rewind);
        ImageView back = spritzView.findViewById(R.id.back);
        play = spritzView.findViewById(R.id.play);
        pause = spritzView.findViewById(R.id.pause);
        ImageView forward = spritzView.findViewById(R.id.forward);
        ImageView up = spritzView.findViewById(R.id.up);
        ImageView down = spritzView.findViewById(R.id.down);

        buttonsBackground = spritzView.findViewById(R.id.buttons_background);

        rewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OfficialSpritzView.this.spritz.rewind();
                play.setVisibility(View.VISIBLE);
                pause.setVisibility(View.GONE);
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OfficialSpritzView.this.spritz.goBackSentence();
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OfficialSpritzView.this.spritz.resume();
            }
        });

        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OfficialSpritzView.this.spritz.pause();
            }
        });

        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OfficialSpritzView.this.spritz.goForwardSentence();
            }
        });

        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes both the view and the speed field, so the next start and the saved
                // preference use the new value.
                OfficialSpritzView.this.spritz.setSpeed(OfficialSpritzView.this.spritz.getSpeed() + speedControl);
                speed = speed + speedControl;
            }
        });

        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamps at one step: with speed 250 and step 50, four taps reach 50, and further
                // taps keep 50 and leave the view's speed unchanged.
                if (speed <= speedControl) {
                    speed = speedControl;
                } else {
                    OfficialSpritzView.this.spritz.setSpeed(OfficialSpritzView.this.spritz.getSpeed() - speedControl);
                    speed = speed - speedControl;
                }
            }
        });

        spritzParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                0,
                0,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // A tap on the overlay root, outside the children that take clicks, closes the overlay.
        spritzView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destroyView();
            }
        });
    }

    @Override
    public void initializeView() {

        // A non-numeric stored string makes Integer.valueOf throw NumberFormatException here.
        speed = Integer.valueOf(prefs.getString(PREFS_SPEED, "250"));
        speedControl = Integer.valueOf(prefs.getString(PREFS_SPEED_CONTROL, "50"));
        // The stored language code builds the Locale used for every source this view creates.
        language = new Locale(prefs.getString(PREFS_LANGUAGE, "en"));
        lineLimit = Integer.valueOf(prefs.getString(PREFS_LOADING, "5"));
        // The first five distinct chunks are gathered before playback starts: the fifth increment
        // reaches 0, or warmUpEnd plays fewer. This count does not depend on lineLimit.
        lines = -5;
        textToSpritz = "";
        manualWait = false;
        errorShowing = false;

        // The theme is applied before the window is added, so the overlay appears with its colors
        // already set.
        setTheme();

        // With no logged-in user, the reading view is hidden and a panel offers login or offline
        // mode in its place.
        if (SpritzSDK.getInstance().getLoggedInUser() == null) {
            if (!errorShowing) {

                // While this panel shows, sendText drops all incoming text.
                errorShowing = true;
                spritz.setVisibility(View.GONE);
                buttonsBackground.setVisibility(View.GONE);
                errorText.setText(service.getString(R.string.error_logged));
                error.setVisibility(View.VISIBLE);
                errorOkButton.setText(R.string.login_button);

                errorOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent dialogIntent = new Intent(service.getBaseContext(), Settings.class);
                        // Starting an activity from a service context needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        service.getApplication().startActivity(dialogIntent);
                        destroyView();
                    }

                });

                errorCancelButton.setVisibility(View.VISIBLE);
                errorCancelButton.setText(R.string.go_offline);

                errorCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        error.setVisibility(View.GONE);
                        errorCancelButton.setVisibility(View.GONE);
                        // Sets the offline preference to true, then closes the overlay.
                        prefs.edit().putBoolean(PREFS_OFFLINE, true).apply();
                        destroyView();
                    }

                });
            }
        }

        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);

        // The window is added in every case, so after initializeView has run, destroyView always
        // has a view to remove.
        windowManager.addView(spritzView, spritzParams);
    }

    @Override
    public void destroyView() {
        // Cancels any pending warm-up end first, so it cannot start playback on a removed view.
        spritzView.removeCallbacks(warmUpEnd);
        windowManager.removeView(spritzView);

        // Drops every cached batch, so none outlives the overlay.
        cache.removeAllCachedSources();

        // Saved as a string to match how initializeView parses it, so speed changes from the
        // buttons carry over to the next session.
        prefs.edit().putString(PREFS_SPEED, String.valueOf(speed)).apply();

        // Tells the owner the overlay is gone; setOnSpritzListener must have run before this.
        spritzListener.destroyed();
    }

    @Override
    public void sendText(String text) {
        // Only the no-user panel drops text. Behind an error panel chunks gather as usual.
        if (!errorShowing || SpritzSDK.getInstance().getLoggedInUser() != null) {

            if (lines < 0) {
                // During warm-up, a chunk that already appears as a substring of the gathered text
                // is skipped and not counted; if "hello world" was gathered, a later "world" is
                // ignored.
                if (!textToSpritz.contains(text)) {
                    lines++;
                    textToSpritz += " " + text;
                }
            } else {
                // After warm-up, repeated chunks are kept and every chunk counts.
                lines++;
                textToSpritz += " " + text;
            }

            // Lines reaches 0 here only from the fifth distinct warm-up chunk, or from the first
            // chunk after onSpritzComplete set it to -1.
            if (lines == 0) {
                spritz.setSweeperEnabled(true);
                startSpritz(textToSpritz);
                textToSpritz = "";
            } else if (lines >= lineLimit) {
                // With lineLimit 5, the fifth chunk after warm-up caches all gathered text and
                // restarts the count; textToSpritz is not cleared, so onSpritzComplete plays every
                // chunk since the last start.
                manualWait = true;
                cacheSpritz(textToSpritz);
                lines = 0;
            }

            // Each chunk restarts the one-second quiet timer, which is armed only while warm-up
            // has text pending.
            spritzView.removeCallbacks(warmUpEnd);
            if (lines < 0 && !textToSpritz.equals("")) {
                spritzView.postDelayed(warmUpEnd, 1000);
            }

            // The owner gets endWait after each chunk, unless a cached batch is waiting for
            // playback to end.
            if (!manualWait) {
                spritzListener.endWait();
            }

        }
    }

    private void startSpritz(String texts) {
        // Starts a new source with the current language at the stored speed, not at the view's
        // current speed.
        spritz.start(new SimpleSpritzSource(texts, language), speed);
    }

    /**
     * Caches a source built from the text so later playback can load it; success does nothing, and
     * a failure shows the generic error panel unless a panel is already up.
     */
    public void cacheSpritz(String texts) {

        SimpleSpritzSource sourceToCache = new SimpleSpritzSource(texts, language);

        cache.cacheSource(sourceToCache, new CacheSourceCompletionTask() {

            @Override
            public void onCacheSourceComplete() {}

            @Override
            public void onCacheSourceError(Throwable e) {
                if (!errorShowing) {

                    spritz.setVisibility(View.GONE);
                    buttonsBackground.setVisibility(View.GONE);
                    errorText.setText(service.getString(R.string.error));
                    error.setVisibility(View.VISIBLE);
                    errorOkButton.setText(R.string.ok_button);
                    errorShowing = true;

                    errorOkButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            error.setVisibility(View.GONE);
                            spritz.setVisibility(View.VISIBLE);
                            buttonsBackground.setVisibility(View.VISIBLE);
                            errorShowing = false;
                        }

                    });
                }
            }

        });
    }

    /**
     * Picks colors from the theme preference: "sepia" and "dark" have their own palettes, and any
     * other value, including the default "normal", gives white with black text.
     */
    private void setTheme(){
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
                break;
        }
    }

    @Override
    public void setOnSpritzListener(OnSpritzListener listener) {
        spritzListener = listener;
    }

    /**
     * Shows the generic error panel, whose OK button hides it and returns to reading.
     */
    @Override
    public boolean onError(String message, Throwable throwable) {
        if (!errorShowing) {
            spritz.setVisibility(View.GONE);
            buttonsBackground.setVisibility(View.GONE);
            errorText.setText(service.getString(R.string.error));
            error.setVisibility(View.VISIBLE);
            errorOkButton.setText(R.string.ok_button);
            errorShowing = true;

            errorOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    error.setVisibility(View.GONE);
                    spritz.setVisibility(View.VISIBLE);
                    buttonsBackground.setVisibility(View.VISIBLE);
                    errorShowing = false;
                }

            });
        }

        return true;
    }

    @Override
    public boolean onLoadStart() {
        return false;
    }

    @Override
    public boolean onLoadEnd() {
        return false;
    }

    /**
     * Load failures get their own panel, whose button turns on offline mode and closes the
     * overlay.
     */
    @Override
    public boolean onLoadFail(String message, Throwable throwable) {
        if (!errorShowing) {
            spritz.setVisibility(View.GONE);
            buttonsBackground.setVisibility(View.GONE);
            errorText.setText(service.getString(R.string.error_internet));
            error.setVisibility(View.VISIBLE);
            errorOkButton.setText(R.string.offline_switch);
            errorShowing = true;

            errorOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().putBoolean(PREFS_OFFLINE, true).apply();
                    errorShowing = false;
                    destroyView();
                }

            });
        }

        return true;
    }

    /**
     * The pause icon shows while playing and the play icon while stopped; these callbacks keep the
     * two icons in step.
     */
    @Override
    public void onStart(int wordPosition, int characterPosition, float timePosition, int speed) {
        play.setVisibility(View.GONE);
        pause.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSeek(int wordPosition, int characterPosition, float timePosition, int speed, int seekPosition, SeekMode seekMode) {

    }

    @Override
    public void onPause(int wordPosition, int characterPosition, float timePosition, int speed) {
        play.setVisibility(View.VISIBLE);
        pause.setVisibility(View.GONE);
    }

    @Override
    public void onResume(int wordPosition, int characterPosition, float timePosition, int speed) {
        play.setVisibility(View.GONE);
        pause.setVisibility(View.VISIBLE);
    }

    /**
     * Sentence jumps show the play icon, as onPause does.
     */
    @Override
    public void onGoBackSentence(int wordPosition, int characterPosition, float timePosition, int speed, int numberOfSentences) {
        play.setVisibility(View.VISIBLE);
        pause.setVisibility(View.GONE);
    }

    @Override
    public void onGoForwardSentence(int wordPosition, int characterPosition, float timePosition, int speed, int numberOfSentences) {
        play.setVisibility(View.VISIBLE);
        pause.setVisibility(View.GONE);
    }

    @Override
    public void onSpritzComplete(int wordPosition, int characterPosition, float timePosition, int currentSpeed) {
        // Text that arrived during playback starts next with the sweeper off, unlike the first
        // starts from sendText and warmUpEnd, which turn it on.
        if (!textToSpritz.equals("")) {
            SimpleSpritzSource source = new SimpleSpritzSource(textToSpritz, language);
            source.setCachePolicy(ContentCacheEntry.CachePolicy.CACHE_FIRST);
            spritz.setSweeperEnabled(false);
            spritz.start(source, speed);
            textToSpritz = "";
        } else {
            // Nothing is left to play, so the next chunk starts playback at once.
            lines = -1;
        }

        // Playback has ended, so the wait is cleared and the owner is told, even when the next
        // text starts at once.
        manualWait = false;
        spritzListener.endWait();
    }

    @Override
    public void onReset(int wordPosition, int characterPosition, float timePosition, int speed) {
        play.setVisibility(View.VISIBLE);
        pause.setVisibility(View.GONE);
    }

    @Override
    public void onSpeedChange(int wordPosition, int characterPosition, float timePosition, int oldSpeed, int newSpeed) {}
}
