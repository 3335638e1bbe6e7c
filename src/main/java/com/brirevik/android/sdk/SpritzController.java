/*
 * Drives one reading session at a time for a connected reader view. A public start or load resets
 * any previous SpritzAction, creates a new one, and logs in a user or fetches a guest as needed.
 * It then either prepares plain text locally, or fetches a container through a cache-backed task
 * and prepares that. When preparation finishes, the action gets a SpritzReader whose events
 * ReaderListener forwards to the tracker and to the view's listener. Each asynchronous completion
 * is checked against the current action or its registered task, so results from a reset or
 * replaced load are dropped; without a connected view, a requested start is deferred until
 * connect.
 */
package com.brirevik.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.brirevik.android.SimpleSpritzSource;
import com.brirevik.android.SpritzSource;
import com.brirevik.android.sdk.caching.ContentCacheEntry;
import com.brirevik.android.sdk.caching.ContentCacheLoader;
import com.brirevik.android.sdk.caching.ContentLoadFailedException;
import com.brirevik.android.sdk.task.ContentPrepTask;
import com.brirevik.android.sdk.task.GetCurrentGuestTask;
import com.brirevik.android.sdk.tracking.TrackingSpritzViewListener;
import com.brirevik.android.sdk.tracking.service.FlushEventsTask;
import com.brirevik.android.sdk.view.SpritzBaseView;
import com.brirevik.android.spritzdisplay.SpritzReader;
import com.brirevik.android.spritzdisplay.view.SpritzReadingPanel;
import com.brirevik.api.client.model.AndroidSpritzText;
import com.brirevik.api.client.model.AndroidSpritzTextContainerWrapper;
import com.obnebex.engine.SpritzText;

import java.io.Reader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpritzController {

    private final static Logger logger = LoggerFactory.getLogger(SpritzController.class);

    /**
     * These flags are meant as the loginRequired constructor argument: with true, a load opens the
     * SDK login flow when no user is logged in; with false it falls back to guest access.
     */
    public static boolean LOGIN_NOT_REQUIRED = false;
    public static boolean LOGIN_REQUIRED = true;

    private static final boolean FIRE_ONLOADSTART = true;
    /**
     * The public start passes this value to the private load as is, while the public load passes
     * its negation, so only start begins playback once loading ends.
     */
    public static boolean START_ON_LOAD_COMPLTE = true;
    /**
     * Initial speed in words per minute, the unit used by the guest speed limit message and by
     * SpritzReader.setWordsPerMinute.
     */
    private static final int DEFAULT_SPEED = 250;

    /**
     * The single unit of work in progress, or null when nothing is loaded; the getters that read
     * it fall back to false, 0, -1 or an empty string in that case.
     */
    private SpritzAction currentAction;
    private final Context context;
    /**
     * Kept on the controller rather than the action so it survives resets and seeds the speed of
     * each new SpritzAction.
     */
    private int currentSpeed = DEFAULT_SPEED;
    private final boolean loginRequired;
    /**
     * Only set when the context is an Activity; without it, a login-required load with no
     * logged-in user fails instead of showing the login flow.
     */
    private final FragmentManager fragmentManager;
    private final ReaderListener readerListener;
    private SpritzReadingPanel spritzReadingPanel;
    private SpritzBaseView spritzView;
    private SpritzViewListener spritzViewListener;
    /**
     * Filled by updateCurrentUser inside doLoad and read by setSpritzText when the reader is
     * built, so doLoad must run before content preparation completes.
     */
    private SpritzUserSettings userSettings;
    /**
     * Set at each load and consumed once when preparation succeeds, together with startPosition
     * and startSeekMode.
     */
    private boolean startOnLoadComplete;
    private int startPosition;
    private SeekMode startSeekMode;
    /**
     * Set when playback should begin but no view is connected; only connect and startSpritzing
     * change it, and connect performs the deferred resume.
     */
    private boolean startReaderOnUIResume;
    /**
     * Receives analytics events for loads, playback and speed changes; its user info is refreshed
     * on every doLoad.
     */
    private TrackingSpritzViewListener tracker;

    public SpritzController(Context context, boolean loginRequired) {
        this.context = context;
        this.loginRequired = loginRequired;
        if (context instanceof Activity) {
            fragmentManager = ((Activity) context).getFragmentManager();
        } else {
            fragmentManager = null;
        }
        readerListener = new ReaderListener();
        // One tracker per controller, tied to the SDK's application session id and reused across
        // actions.
        tracker = new TrackingSpritzViewListener(context, SpritzSDK.getInstance().getApplicationSessionId());
    }

    public boolean isAtEnd() {
        return currentAction == null ? false : currentAction.isAtEnd();
    }

    public int getCharacterPosition() {
        return currentAction == null ? -1 : currentAction.getCharacterPosition();
    }

    public boolean isLoading() {
        return currentAction == null ? false : currentAction.isLoading();
    }

    public boolean isPaused() {
        return currentAction == null ? false : currentAction.getSpritzReader().getState() == SpritzReader.State.stopped;
    }

    /**
     * Ratio of the current word index to the word count, clamped to the range 0 to 1; for example
     * word 50 of a 200-word text gives 0.25, and an index past the end gives 1.
     */
    public float getProgress() {
        float progress = 0;
        if (currentAction == null) {
            progress = 0;
        } else {
            final SpritzText text = currentAction.getSpritzText();
            if (text == null) {
                progress = 0;
            } else {
                int textSize = text.getWords().size();
                int currentWord = currentAction.getWordPosition();
                progress = (float)currentWord / (float)textSize;
                if (progress > 1) {
                    progress = 1;
                }
                if (progress < 0) {
                    progress = 0;
                }
            }
        }
        return progress;
    }

    public int getSpeed() {
        return currentSpeed;
    }

    /**
     * Counts the words of the prepared text, so it stays 0 while the content is still loading.
     */
    public int getSegmentCount() {
        int segmentCount;

        if (currentAction == null) {
            segmentCount = 0;
        } else {
            SpritzText spritzText = currentAction.getSpritzText();
            if (spritzText == null) {
                segmentCount = 0;
            } else {
                segmentCount = spritzText.getWords().size();
            }
        }
        return segmentCount;
    }

    public void setSpeed(int speed) {
        setSpeed(speed, true);
    }

    /**
     * The cast holds because setSpritzText only accepts an AndroidSpritzText.
     */
    public String getText() {
        String plainText;
        if (currentAction == null) {
            plainText = "";
        } else {
            final SpritzText spritzText = currentAction.getSpritzText();
            if (spritzText == null) {
                plainText = "";
            } else {
                final AndroidSpritzText androidSpritzText = (AndroidSpritzText)spritzText;
                plainText = androidSpritzText.getPlainText();
            }
        }// else
        return plainText;
    }

    /**
     * Loaded means preparation succeeded. isStarted becomes true at the same moment, because
     * setSpritzText creates the reader together with the text, not when playback begins.
     */
    public boolean isLoaded() {
        return currentAction != null && currentAction.getSpritzText() != null;
    }

    public boolean isStarted() {
        return currentAction == null ? false : currentAction.isStarted();
    }

    public long getTimePosition() {
        return currentAction == null ? -1 : currentAction.getTimePosition();
    }

    public int getWordPosition() {
        return currentAction == null ? -1 : currentAction.getWordPosition();
    }

    /**
     * Guests are capped at the SDK's guest limit: with a limit of 400 and no logged-in user, a
     * request for 500 shows an error and leaves currentSpeed unchanged. A request equal to the
     * current speed does nothing and fires no event. setOnReader is false when the caller is about
     * to build a new action that picks up currentSpeed itself.
     */
    private void setSpeed(int speed, boolean setOnReader) {
        if (speed != currentSpeed) {
            if (SpritzSDK.getInstance().getLoggedInUser() == null && speed > SpritzSDK.getInstance().getGuestSpeedLimit()) {
                String message = String.format("You must be logged in to go faster than %1dwpm", SpritzSDK.getInstance().getGuestSpeedLimit());
                IllegalStateException ex = new IllegalStateException(message);
                fireOnError("Unable to set speed", ex);
                return;
            }
            int oldSpeed = currentSpeed;
            currentSpeed = speed;
            if (setOnReader && currentAction != null) {
                currentAction.setSpeed(speed);
            }
            fireOnSpeedChange(oldSpeed, speed);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // start public reader control methods /////////////////////////////////////

    public void connect(SpritzBaseView spritzView, SpritzReadingPanel spritzReadingPanel, SpritzViewListener spritzViewListener) {
        // Only one view, panel and listener may be attached at a time; disconnect must be called
        // with the same three before another connect. If content is already prepared, the reader
        // is attached to the new panel and any start deferred by startSpritzing is carried out
        // now.
        if (this.spritzView != null || this.spritzReadingPanel != null || this.spritzViewListener != null) {
            throw new IllegalStateException("Invalid state, already connected");
        }
        this.spritzView = spritzView;
        this.spritzReadingPanel = spritzReadingPanel;
        this.spritzViewListener = spritzViewListener;
        if (currentAction != null && currentAction.getSpritzReader() != null) {
            final SpritzReader spritzReader = currentAction.getSpritzReader();
            spritzReader.connect(spritzReadingPanel);
            if (startReaderOnUIResume) {
                startReaderOnUIResume = false;
                resume(spritzView);
            }
        }
    }

    /**
     * The arguments are matched by identity against the connected three. A running reader is
     * paused and detached from the panel, but the action and its content are kept so a later
     * connect can reattach them.
     */
    public void disconnect(SpritzBaseView spritzView, SpritzReadingPanel spritzReadingPanel, SpritzViewListener spritzViewListener) {
        if (this.spritzView != spritzView || this.spritzReadingPanel != spritzReadingPanel || this.spritzViewListener != spritzViewListener) {
            throw new IllegalStateException("Invalid state, not connected to the specified instance");
        }
        if (currentAction != null) {
            final SpritzReader spritzReader = currentAction.getSpritzReader();
            if (spritzReader != null) {
                // this needs to happen before we disconnect
                if (spritzReader.getState() == SpritzReader.State.running){
                    pause(this.spritzView);
                }
                spritzReader.disconnect(spritzReadingPanel);
            }
        }
        this.spritzView = null;
        this.spritzReadingPanel = null;
        this.spritzViewListener = null;
    }

    /**
     * Like the other control methods that need a reader, this returns false and only logs a
     * warning when the sender is not the connected view or no reader exists yet.
     */
    public boolean goBackSentences(SpritzBaseView sender, int sentenceCount) {
        boolean result;
        if (validateSenderAndReader(sender, "goBackSentences")) {
            currentAction.getSpritzReader().goBackSentences(sentenceCount);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public boolean goForwardSentences(SpritzBaseView sender, int sentenceCount) {
        boolean result;
        if (validateSenderAndReader(sender, "goForwardSentences")) {
            currentAction.getSpritzReader().goForwardSentences(sentenceCount);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Any previous action is reset first because the private load throws while an action exists.
     * The new content is loaded without starting playback afterwards.
     */
    public boolean load(SpritzBaseView sender, SpritzSource content) {
        boolean result;
        if (validateSender(sender, "load")) {
            // reset if necessary
            if (currentAction != null) {
                reset(sender);
            }
            // start loading process without starting the reader afterwards
            SpritzController.this.load(content, !START_ON_LOAD_COMPLTE);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns false when the reader is not running, so a second pause has no effect.
     */
    public boolean pause(SpritzBaseView sender) {
        boolean result;
        if (validateSenderAndReader(sender, "pause")) {
            SpritzReader spritzReader = currentAction.getSpritzReader();
            if (spritzReader.getState() == SpritzReader.State.running) {
                spritzReader.pause();
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Positions are read before finishAction because it clears currentAction, after which the
     * getters return -1. With no action, the listener still gets onReset with -1 positions and the
     * current speed. Returns true whenever the sender matches.
     */
    public boolean reset(SpritzBaseView sender) {
        boolean result;
        if (validateSender(sender, "reset")) {
            // save off position and speed
            int charPos = getCharacterPosition();
            int wordPos = getWordPosition();
            float timePos = getTimePosition();
            int speed = getSpeed();
            // cleanup currentAction
            if (currentAction != null) {
                finishAction();
            }
            fireOnReset(wordPos, charPos, timePos, speed);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Only a stopped reader that is not at the end is started. Going through SpritzAction.start
     * bumps the start count that ReaderListener uses to choose between onStart and onResume.
     */
    public boolean resume(SpritzBaseView sender) {
        boolean result;
        if (validateSenderAndReader(sender, "resume")) {
            SpritzReader spritzReader = currentAction.getSpritzReader();
            SpritzReader.State readerState = spritzReader.getState();
            if (readerState == SpritzReader.State.stopped && !spritzReader.isAtEnd()) {
                currentAction.start();
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    public boolean rewind(SpritzBaseView sender) {
        boolean result;
        if (validateSenderAndReader(sender, "rewind")) {
            SpritzReader spritzReader = currentAction.getSpritzReader();
            spritzReader.rewind();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The SDK's SeekMode is mapped value for value onto the reader's own enum; any other value
     * throws IllegalArgumentException instead of returning false.
     */
    public boolean seek(SpritzBaseView sender, int position, SeekMode seekMode) {
        boolean result;
        if (validateSenderAndReader(sender, "seek")) {
            SpritzReader.SeekMode srSeekMode;
            switch (seekMode) {
                case AbsoluteCharacter:
                    srSeekMode = SpritzReader.SeekMode.AbsoluteCharacter;
                    break;
                case AbsoluteWord:
                    srSeekMode = SpritzReader.SeekMode.AbsoluteWord;
                    break;
                case SentenceStartByWord:
                    srSeekMode = SpritzReader.SeekMode.SentenceStartByWord;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported SeekMode: " + seekMode);
            }
            SpritzReader reader = currentAction.getSpritzReader();
            reader.seek(srSeekMode, position);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Uses the current speed and begins at word 0.
     */
    public boolean start(SpritzBaseView sender, SpritzSource content) {
        return start(sender, content, currentSpeed, 0, SeekMode.AbsoluteWord);
    }

    public boolean start(SpritzBaseView sender, SpritzSource spritzSource, int speed) {
        return start(sender, spritzSource, speed, 0, SeekMode.AbsoluteWord);
    }

    /**
     * The speed is stored without touching a reader because the old action has just been reset and
     * the new action is built with currentSpeed. The position and seek mode wait until loading
     * ends, and a position of 0 or less skips the seek. If the guest speed limit rejects the
     * speed, loading still proceeds at the previous speed.
     */
    public boolean start(SpritzBaseView sender, SpritzSource spritzSource, int speed, int position, SeekMode seekMode) {
        boolean result;
        if (validateSender(sender, "start")) {
            // reset if necessary
            if (currentAction != null) {
                reset(sender);
            }
            setSpeed(speed, false);
            startPosition = position;
            startSeekMode = seekMode;
            // start loading process
            SpritzController.this.load(spritzSource, START_ON_LOAD_COMPLTE);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Unlike resume, this does not check whether the reader is at the end before starting.
     */
    public boolean togglePlayPause(SpritzBaseView sender) {
        boolean result;
        if (validateSenderAndReader(sender, "togglePlayPause")) {
            currentAction.togglePlayPause();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    // end public reader control methods ///////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    protected void prepareContent(AndroidSpritzTextContainerWrapper preppedContent) {
        // The task is registered as the action's current task so onContentPrepTaskCompleted can
        // tell it from stale tasks. Both normal completion and cancellation report there. This
        // overload prepares a container fetched by GetSpritzTextTask.
        ContentPrepTask contentPrepTask = new ContentPrepTask(preppedContent) {

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                SpritzController.this.onContentPrepTaskCompleted(this);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                SpritzController.this.onContentPrepTaskCompleted(this);
            }
        };
        currentAction.setCurrentTask(contentPrepTask);
        contentPrepTask.execute();
    }

    /**
     * Same flow as the other overload, but prepares plain text locally for the given locale.
     */
    protected void prepareContent(Reader content, Locale locale) {
        ContentPrepTask contentPrepTask = new ContentPrepTask(content, locale) {

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                SpritzController.this.onContentPrepTaskCompleted(this);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                SpritzController.this.onContentPrepTaskCompleted(this);
            }
        };
        currentAction.setCurrentTask(contentPrepTask);
        contentPrepTask.execute();
    }

    /**
     * Ends the action without an error, so a load still in progress reports onLoadEnd.
     */
    protected void finishAction() {
        finishAction(null, null);
    }

    /**
     * loading is read before cancel because cancel clears it. An error during loading goes to
     * onLoadFail, and an error after loading goes to fireOnError, so each failure is reported
     * once. For example, a fetch failure while loading triggers only onLoadFail.
     */
    protected void finishAction(String errorMessage, Throwable throwable) {
        boolean loading = currentAction.isLoading();
        currentAction.cancel();
        if (loading) {
            if (errorMessage == null) {
                fireOnLoadEnd();
            } else {
                fireOnLoadFail(errorMessage, throwable);
            }
        }
        // The reader is stopped, detached only if it drives the connected panel, and its listener
        // is cleared so ReaderListener hears nothing more from this action.
        SpritzReader spritzReader = currentAction.getSpritzReader();
        if (spritzReader != null) {
            if (spritzReader.getState() != SpritzReader.State.stopped) {
                spritzReader.stop();
            }
            if (spritzReadingPanel != null) {
                if (spritzReadingPanel == spritzReader.getTextReaderUI()) {
                    // disconnect the reader
                    spritzReader.disconnect(spritzReadingPanel);
                }
            }
            spritzReader.setSpritzReaderListener(null);
        }
        if (!loading && errorMessage != null) {
            fireOnError(errorMessage, throwable);
        }
        // Clearing the action is what makes later completions of its tasks get ignored.
        currentAction = null;
    }

    /**
     * The listener can claim the error by returning true. Otherwise an AlertDialog built on the
     * controller's context shows the message as title, with the throwable's message as body, or
     * "Reason: unknown" when there is no throwable.
     */
    protected void fireOnError(String errorMessage, Throwable throwable) {
        boolean result = false;
        if (spritzViewListener != null) {
            result = spritzViewListener.onError(errorMessage, throwable);
        }
        if (!result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(errorMessage);
            // Add the buttons
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                    dialog.cancel();
                }
            });
            // set the content
            if (throwable == null) {
                builder.setMessage("Reason: unknown");
            } else {
                builder.setMessage(throwable.getMessage());
            }
            // create and show the AlertDialog
            builder.show();
        }
    }

    protected void fireOnLoadEnd() {
        if (spritzViewListener != null) {
            spritzViewListener.onLoadEnd();
        }
    }

    /**
     * Returning true from onLoadFail suppresses the log entry; unlike fireOnError, no dialog is
     * shown.
     */
    protected void fireOnLoadFail(String errorMessage, Throwable throwable) {
        boolean result = false;
        if (spritzViewListener != null) {
            result = spritzViewListener.onLoadFail(errorMessage, throwable);
        }
        if (!result) {
            logger.error("Load failed: " + errorMessage, throwable);
        }
    }

    protected void fireOnLoadStart() {
        if (spritzViewListener != null) {
            spritzViewListener.onLoadStart();
        }
    }

    protected void fireOnReset(int wordPosition, int characterPosition, float timePosition, int speed) {
        if (spritzViewListener != null) {
            spritzViewListener.onReset(wordPosition, characterPosition, timePosition, speed);
        }
    }

    /**
     * Positions are -1 when no action exists. With a running reader, the tracker gets
     * onSpeedChange followed by onStart at the new speed; with any other reader state, it gets
     * only onSpeedChange. The view listener is told in every case.
     */
    protected void fireOnSpeedChange(int oldSpeed, int newSpeed) {
        int wordPosition;
        int characterPosition;
        long timePosition;
        if (currentAction == null) {
            wordPosition = -1;
            characterPosition = -1;
            timePosition = -1;
        } else {
            wordPosition = currentAction.getWordPosition();
            characterPosition = currentAction.getCharacterPosition();
            timePosition = currentAction.getTimePosition();
            SpritzReader reader = currentAction.getSpritzReader();
            if (reader != null) {
                if (reader.getState() == SpritzReader.State.running) {
                    tracker.onSpeedChange(wordPosition, characterPosition, oldSpeed, newSpeed);
                    tracker.onStart(wordPosition, characterPosition, newSpeed);
                } else {
                    tracker.onSpeedChange(wordPosition, characterPosition, oldSpeed, newSpeed);
                }
            }// if (reader ...
        }
        if (spritzViewListener != null) {
            spritzViewListener.onSpeedChange(wordPosition, characterPosition, timePosition, oldSpeed, newSpeed);
        }
    }

    /**
     * onLoadStart fires here, before the guest request. That is why onGetCurrentGuestTaskCompleted
     * later calls doLoad(false), so the event fires only once.
     */
    protected void loginGuest() {
        GetCurrentGuestTask getCurrentGuestTask = new GetCurrentGuestTask(context, SpritzSDK.getInstance().getApiExecutor()) {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                SpritzController.this.onGetCurrentGuestTaskCompleted(this);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                SpritzController.this.onGetCurrentGuestTaskCompleted(this);
            }
        };
        fireOnLoadStart();
        currentAction.setCurrentTask(getCurrentGuestTask);
        getCurrentGuestTask.execute();
    }

    /**
     * Only the task registered on the current action is handled; a task from a reset action is
     * only logged. Cancelled tasks are dropped silently after being unregistered.
     */
    protected void onContentPrepTaskCompleted(ContentPrepTask task) {
        if (currentAction != null && currentAction.getCurrentTask() == task) {
            currentAction.clearCurrentTask();
            if (!task.isCancelled()) {
                // Loading is marked done and onLoadEnd fires before the task's error is checked. A
                // processing error then goes through fireOnError, and the finishAction() call
                // below reports nothing further.
                currentAction.setContentVersionId(task.getContentVersionId());
                currentAction.setLoadingDone();
                fireOnLoadEnd();
                if (task.getThrowable() == null) {
                    tracker.onLoadEnd(currentAction.getContentVersionId());
                    // Builds the reader from the prepared text, the action's speed and the
                    // userSettings set in doLoad.
                    currentAction.setSpritzText(task.getSpritzText(), readerListener, userSettings);
                    if (spritzReadingPanel != null) {
                        // We need to connect in order to trigger first word event which will size
                        // the spritz controls without having to wait for the user to hit play.
                        SpritzReader spritzReader = currentAction.getSpritzReader();
                        spritzReader.connect(spritzReadingPanel);
                    }
                    // The flag is cleared first so the start happens once. The seek passes
                    // spritzView as sender so it passes validation; with no view connected, both
                    // are null, so the seek still runs and startSpritzing defers playback.
                    if (startOnLoadComplete) {
                        startOnLoadComplete = false;
                        if (startPosition > 0) {
                            seek(spritzView, startPosition, startSeekMode);
                        }
                        startSpritzing();
                    }

                    // Pending tracking events are flushed after each successful preparation.
                    flushEvents();
                } else {
                    logger.error("SpritzController.onContentPrepTaskCompleted(), task.getThrowable() = " + task.getThrowable());
                    fireOnError("Processing failed", task.getThrowable());
                    finishAction();
                }
            }// else ignore cancelled tasks
        } else {
            logger.info("ContentPrepTask " + task.getId() + " is not the current task, ignoring");
        }
    }

    /**
     * A failed guest lookup is only logged, and loading continues with whatever guest id the SDK
     * holds. onLoadStart already fired in loginGuest, so doLoad is told not to fire it again.
     */
    protected void onGetCurrentGuestTaskCompleted(GetCurrentGuestTask task) {
        if (currentAction != null && currentAction.getCurrentTask() == task) {
            currentAction.clearCurrentTask();
            if (!task.isCancelled()) {
                if (task.getThrowable() != null) {
                    logger.info("Unable to obtain current guest information, but continuing load process: {}", task.getThrowable().getMessage());
                }
                doLoad(false);
            }
        } else {
            logger.info("GetCurrentGuestTask " + task.getId() + " is not the current task, ignoring");
        }
    }

    /**
     * Without a connected view the start is remembered and performed by connect; reset and new
     * loads leave the flag as it is.
     */
    protected void startSpritzing() {
        if (spritzView == null) {
            startReaderOnUIResume = true;
        } else {
            startReaderOnUIResume = false;
            currentAction.start();
        }
    }

    /**
     * Runs once the user or guest is settled. It starts a new tracking session and refreshes user
     * info and userSettings before any content is prepared, since the reader built later reads
     * userSettings.
     */
    private void doLoad(boolean fireOnLoadStart) {

        if (currentAction == null) {
            throw new IllegalStateException("doLoad called when currentAction == null");
        }

        tracker.newViewingSession();

        // sanity check - assign user
        updateCurrentUser();

        if (fireOnLoadStart) {
            fireOnLoadStart();
        }

        // kick off async load
        SpritzSource source = currentAction.getSource();

        // if we are dealing with cleartext and a local engine is available,
        // we can process the content locally
        if (source instanceof SimpleSpritzSource && isLocalEngineAvailable()) {
            // process text
            prepareContent(new StringReader((String)source.getContent()), source.getLocale());
        } else {

            // Sources other than plain text with a local engine are fetched through
            // SpritzContentLoader. A source that is also a ContentCacheEntry goes through the SDK
            // content cache. The action is captured because this task is never registered as the
            // current task, so cancel does not stop it; the comparison in onPostExecute drops
            // results that belong to a replaced action.
            SpritzContentLoader spritzContentLoader = new SpritzContentLoader(context, currentAction.getSource());
            ContentCacheEntry entry = source instanceof ContentCacheEntry ? (ContentCacheEntry)source : null;
            final SpritzAction action = currentAction;

            GetSpritzTextTask task = new GetSpritzTextTask(entry, spritzContentLoader) {
                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // A load that was reset or replaced while it ran must not touch the current action.
                    if (action != currentAction) {
                        // just ignore
                    } else if (getException() == null) {
                        // kick off the task to prepare the spritzText
                        SpritzController.this.prepareContent(getSpritzTextWrapper());
                    } else {
                        // The failure arrives while the action is still loading, so finishAction
                        // routes the exception's message and cause to onLoadFail.
                        SpritzController.this.finishAction(getException().getMessage(), getException().getCause());
                    }
                }
            };
            task.execute();
        }
    }

    /**
     * Flushing needs an identity. The logged-in user id and the guest id are passed as available,
     * and with neither the flush is skipped.
     */
    private void flushEvents() {
        SpritzSDK sdk = SpritzSDK.getInstance();
        SpritzClient spritzClient = sdk.getApiExecutor();
        SpritzUser user = sdk.getLoggedInUser();
        String userId = user == null ? null : user.getUserId();
        String guestId = sdk.getGuestId();
        if (userId != null || guestId != null) {
            FlushEventsTask eventsTask = new FlushEventsTask(spritzClient, context, userId, guestId);
            eventsTask.flush();
        } else {
            logger.info("Skipping event flush, no user or guest id available");
        }

    }

    /**
     * Is the local engine available
     *
     * @return TRUE if available, FALSE otherwise
     */
    private boolean isLocalEngineAvailable() {
        return SpritzSDK.getInstance().isLocalEngineAvailable();
    }

    /**
     * Refuses to replace an existing action, which is why the public start and load reset first.
     * With login required and no user, the action fails through finishAction when there is no
     * FragmentManager, reporting onLoadFail because it is still loading. Otherwise the SDK login
     * flow runs, and success continues in onLoginSuccess. Without login required, a missing guest
     * id triggers loginGuest first.
     */
    private void load(SpritzSource source, boolean startOnLoadComplete) {

        if (currentAction != null) {
            throw new IllegalStateException("load called when currentAction != null");
        }

        // init
        this.startOnLoadComplete = startOnLoadComplete;

        currentAction = new SpritzAction(this, source, currentSpeed);

        SpritzSDK sdk = SpritzSDK.getInstance();

        // ensure that we are properly logged in
        final SpritzUser loggedInUser = sdk.getLoggedInUser();

        if (loginRequired) {
            if (loggedInUser == null) {
                if (fragmentManager == null) {
                    finishAction("Unable to load", new IllegalStateException("Login required, but no fragmentManager available to start login process"));
                } else {
                    // need to login
                    currentAction.loginUser(sdk, fragmentManager);
                }
            } else {
                // we are ready to load content
                doLoad(true);
            }
        } else {
            // possible guest access
            String guestId = sdk.getGuestId();
            if (guestId == null) {
                // we'll have to make the call to get a guest
                loginGuest();
            } else {
                // we are ready to load content
                doLoad(true);
            }
        }// else
    }

    /**
     * Reached through LoginEventListener and SpritzAction.onLoginSuccess. A login that completes
     * after its action was reset or replaced loads nothing.
     */
    private void onLoginSuccess(SpritzAction onAction) {
        if (onAction != currentAction) {
            // just ignore
        } else {
            doLoad(true);
        }// else
    }

    /**
     * The tracker gets either the user id or the guest id, never both. Settings come from the SDK
     * client when one exists, and from SpritzClient defaults otherwise.
     */
    private void updateCurrentUser() {
        SpritzSDK sdk = SpritzSDK.getInstance();
        SpritzUser spritzUser = sdk.getLoggedInUser();
        String guestId = sdk.getGuestId();
        if(spritzUser == null) {
            tracker.setUserInfo(null, guestId);
        } else {// we have a logged in user, that's all we need
            tracker.setUserInfo(spritzUser.getUserId(), null);
        }
        // get the user settings
        SpritzClient apiClient = sdk.getClient();
        if (apiClient == null) {
            userSettings = SpritzClient.defaultUserSettings();
        } else {
            userSettings = apiClient.getUserSettings();
        }
    }

    /**
     * Identity check against the connected view; while nothing is connected, only a null sender
     * passes.
     */
    private boolean validateSender(SpritzBaseView sender, String actionLabel) {
        boolean result;
        if (sender == spritzView) {
            result = true;
        } else {
            result = false;
            logger.warn("{}, but source != spritzUI, ignoring", actionLabel);
        }
        return result;
    }

    /**
     * Also requires prepared content, since the reader exists only after setSpritzText.
     */
    private boolean validateSenderAndReader(SpritzBaseView sender, String actionLabel) {
        boolean result = validateSender(sender, actionLabel);
        if (result) {
            // need a current action with a reader
            if (currentAction == null) {
                result = false;
                logger.warn("{}, but currentAction == null, ignoring", actionLabel);
            } else {
                SpritzReader spritzReader = currentAction.getSpritzReader();
                if (spritzReader == null) {
                    result = false;
                    logger.warn("{}, but reader == null, ignoring", actionLabel);
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Passes each reader event first to the tracker, then to the view listener when one is
     * connected.
     */
    private class ReaderListener implements SpritzReader.Listener {

        ////////////////////////////////////////////////////////////////////////
        // start implementation of SpritzReader.Listener //

        @Override
        public void onSpritzingSeek(SpritzReader spritzReader, int speed, int characterPosition, int wordPosition, float timePosition, SpritzReader.SeekMode srSeekMode,
                                    int seekPosition) {
            // Reader seek modes are mapped one to one onto the SDK's SeekMode for the listener; an
            // unknown mode throws.
            tracker.onSeek(wordPosition, characterPosition, speed);
            if (spritzViewListener != null) {
                SeekMode seekMode;
                switch (srSeekMode) {
                    case AbsoluteCharacter:
                        seekMode = SeekMode.AbsoluteCharacter;
                        break;
                    case AbsoluteWord:
                        seekMode = SeekMode.AbsoluteWord;
                        break;
                    case SentenceStartByWord:
                        seekMode = SeekMode.SentenceStartByWord;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid SpritzReader.SeekMode: " + srSeekMode);
                }
                spritzViewListener.onSeek(wordPosition, characterPosition, timePosition, speed, seekPosition, seekMode);
            }
        }

        /**
         * A stop resets the start count, so the next start is reported as onStart rather than
         * onResume. The listener gets onSpritzComplete for every stop, while textCompleted and the
         * at-end state reach only the tracker.
         */
        @Override
        public void onSpritzingStop(SpritzReader spritzReader, int speed, int characterPosition, int wordPosition, float timePosition, boolean textCompleted) {
            tracker.onStop(wordPosition, characterPosition, speed, textCompleted, spritzReader.isAtEnd());
            // reset our start count when we stop the reader
            currentAction.resetStartCount();
            if (spritzViewListener != null) {
                spritzViewListener.onSpritzComplete(wordPosition, characterPosition, timePosition, speed);
            }
        }

        /**
         * A start count of zero means no start has been counted since the action began or last
         * stopped. Pauses leave the count alone, so playback after a pause is reported as
         * onResume.
         */
        @Override
        public void onSpritzingStart(SpritzReader spritzReader, int speed, int characterPosition, int wordPosition, float timePosition) {
            tracker.onStart(wordPosition, characterPosition, speed);
            if (spritzViewListener != null) {
                if (currentAction.getStartCount() == 0) {
                    spritzViewListener.onStart(wordPosition, characterPosition, timePosition, speed);
                } else {
                    spritzViewListener.onResume(wordPosition, characterPosition, timePosition, speed);
                }
            }
        }

        /**
         * A rewind reaches the listener as a seek to word 0 in AbsoluteWord mode.
         */
        @Override
        public void onSpritzingRewind(SpritzReader spritzReader, int speed, int characterPosition, int wordPosition, float timePosition) {
            tracker.onRewind(wordPosition, characterPosition, speed);
            if (spritzViewListener != null) {
                spritzViewListener.onSeek(wordPosition, characterPosition, timePosition, speed, 0, SeekMode.AbsoluteWord);
            }
        }

        @Override
        public void onSpritzingPause(SpritzReader spritzReader, int speed, int characterPosition, int wordPosition, float timePosition) {
            tracker.onPause(wordPosition, characterPosition, speed);
            if (spritzViewListener != null) {
                spritzViewListener.onPause(wordPosition, characterPosition, timePosition, speed);
            }
        }

        @Override
        public void onSpritzingGoBackSentences(SpritzReader spritzReader, int speed, int characterPosition, int wordPosition, float timePosition, int sentenceCount) {
            // Fire our custom tracking event.
            tracker.onGoBack(wordPosition, characterPosition, timePosition, speed, sentenceCount);
            if (spritzViewListener != null) {
                spritzViewListener.onGoBackSentence(wordPosition, characterPosition, timePosition, speed, sentenceCount);
            }
        }

        @Override
        public void onSpritzingGoForwardSentences(SpritzReader spritzReader, int speed, int characterPosition, int wordPosition, float timePosition, int sentenceCount) {
            // Fire our custom tracking event.
            tracker.onGoForward(wordPosition, characterPosition, timePosition, speed, sentenceCount);
            if (spritzViewListener != null) {
                spritzViewListener.onGoForwardSentence(wordPosition, characterPosition, timePosition, speed, sentenceCount);
            }
        }

        // end implementation of SpritzReader.Listener ////////////////////////
        ///////////////////////////////////////////////////////////////////////
    }

    /**
     * Encapsulated the concept of a unit of work controlled by the SpritzController. We need this concept to ensure that the controller doesn't
     * accidentally start our older work after it has been cancelled.
     */
    private static class SpritzAction {

        /**
         * Shared by all actions so each instance gets its own id.
         */
        private static AtomicInteger instanceCounter = new AtomicInteger();

        /**
         * Makes cancel run its cleanup only once.
         */
        private boolean cancelled;
        private String contentVersionId;
        /**
         * The async step whose completion is still expected; GetSpritzTextTask is never stored
         * here.
         */
        private AsyncTask<?, ?, ?> currentTask;
        private LoginEventListener loginEventListener;
        private boolean loading;
        private int speed;
        private SpritzReader spritzReader;
        private SpritzText spritzText;
        private int startCount;
        /**
         * Weak, like the login listener's reference to its action, so a pending login registered
         * with the SDK keeps neither the action nor the controller reachable.
         */
        private final WeakReference<SpritzController> ownerRef;
        private final SpritzSource source;

        private final int id;

        /**
         * A new action counts as loading until setLoadingDone or cancel.
         */
        public SpritzAction(SpritzController owner, SpritzSource source, int speed) {
            this.loading = true;
            this.ownerRef = new WeakReference<SpritzController>(owner);
            this.source = source;
            this.speed = speed;
            this.id = instanceCounter.getAndIncrement();
        }

        public boolean isAtEnd() {
            return spritzReader == null ? false : spritzReader.isAtEnd();
        }

        /**
         * -1 until the reader exists.
         */
        public int getCharacterPosition() {
            return spritzReader == null ? -1 : spritzReader.getCurrentWordPosition();
        }

        public String getContentVersionId() {
            return contentVersionId;
        }

        public void setContentVersionId(String contentVersionId) {
            this.contentVersionId = contentVersionId;
        }

        public boolean isLoading() {
            return loading;
        }

        public void setLoadingDone() {
            loading = false;
        }

        public int getStartCount() {
            return startCount;
        }

        /**
         * True once the reader exists, which happens when preparation succeeds, not when playback
         * begins.
         */
        public boolean isStarted() {
            return spritzReader != null;
        }

        public long getTimePosition() {
            return spritzReader == null ? -1 : spritzReader.getCurrentTimePosition();
        }

        public int getWordPosition() {
            return spritzReader == null ? -1 : spritzReader.getCurrentWordIndex();
        }

        /**
         * Unregisters any pending login listener and cancels the registered task with
         * interruption. The task's onCancelled still reports to the controller, where the
         * completion handlers ignore it. Later calls do nothing.
         */
        public void cancel() {
            if (!cancelled) {
                // ensure that we remove the login event listener
                if (loginEventListener != null) {
                    SpritzSDK.getInstance().removeLoginEventListener(loginEventListener);
                    loginEventListener = null;
                }
                if (currentTask != null) {
                    currentTask.cancel(true);
                    currentTask = null;
                }
                loading = false;
                cancelled = true;
            }
        }

        public void clearCurrentTask() {
            currentTask = null;
        }

        /**
         * The listener is registered before the SDK login starts, so a success reported during
         * loginUser still reaches this action.
         */
        public void loginUser(SpritzSDK spritzSDK, FragmentManager fragmentManager) {
            loginEventListener = new LoginEventListener(this);
            spritzSDK.addLoginEventListener(loginEventListener);
            spritzSDK.loginUser(fragmentManager);
        }

        /**
         * The listener is removed so success is handled once. The controller is called only if it
         * has not been collected.
         */
        public void onLoginSuccess() {
            if (loginEventListener != null) {
                SpritzSDK.getInstance().removeLoginEventListener(loginEventListener);
                loginEventListener = null;
            }
            SpritzController owner = ownerRef.get();
            if (owner != null) {
                owner.onLoginSuccess(this);
            }
        }

        public void resetStartCount() {
            startCount = 0;
        }

        /**
         * Requires the reader. The count feeds ReaderListener's choice between onStart and
         * onResume.
         */
        public void start() {
            spritzReader.start();
            startCount++;
        }

        public AsyncTask<?, ?, ?> getCurrentTask() {
            return currentTask;
        }

        public void setCurrentTask(AsyncTask<?, ?, ?> currentTask) {
            this.currentTask = currentTask;
        }

        /**
         * Any state other than running is treated as paused and started, which also increments
         * startCount.
         */
        public void togglePlayPause() {
            if (spritzReader.getState() == SpritzReader.State.running) {
                spritzReader.pause();
            } else {
                start();
            }
        }

        public SpritzSource getSource() {
            return source;
        }

        public int getSpeed() {
            return speed;
        }

        /**
         * Stored so a reader created later starts at this speed, and applied at once to an
         * existing reader.
         */
        public void setSpeed(int speed) {
            this.speed = speed;
            if (spritzReader != null) {
                spritzReader.setWordsPerMinute(speed);
            }
        }

        public SpritzReader getSpritzReader() {
            return spritzReader;
        }

        public SpritzText getSpritzText() {
            return spritzText;
        }

        /**
         * Text and reader are replaced together. The reader starts at the action's speed, uses the
         * user's ramp-up setting and reports to the given listener.
         */
        public void setSpritzText(AndroidSpritzText androidSpritzText, ReaderListener readerListener, SpritzUserSettings userSettings) {
            this.spritzText = androidSpritzText;
            spritzReader = new SpritzReader(speed, androidSpritzText);
            spritzReader.setSpritzReaderListener(readerListener);
            spritzReader.setRampUp(userSettings.getRampUp());
        }
    }

    /**
     * Bridges SDK login events to one SpritzAction through a weak reference, and removes itself
     * from the SDK once that action has been collected.
     */
    private static class LoginEventListener implements SpritzSDK.LoginEventListener {


        WeakReference<SpritzAction> ownerRef;

        public LoginEventListener(SpritzAction owner) {
            ownerRef = new WeakReference<SpritzAction>(owner);
        }

        @Override
        public void onLoginStart() {
            validateOwnerRef();
        }

        @Override
        public void onLoginSuccess() {
            SpritzAction owner = validateOwnerRef();
            if (owner != null) {
                owner.onLoginSuccess();
            }
        }

        /**
         * A failed login only runs the owner check, so the action stays in the loading state and
         * this controller reports no error.
         */
        @Override
        public void onLoginFail(String errorMessage, Throwable throwable) {
            validateOwnerRef();
        }

        /**
         * Ensure that our owner is still around, and if not remove ourselves as the listener.
         *
         * @return the owning action, or null if it is gone
         */
        private SpritzAction validateOwnerRef() {
            SpritzAction owner = ownerRef.get();
            if (owner == null) {
                SpritzSDK.getInstance().removeLoginEventListener(this);
            }
            return owner;
        }
    }

    /**
     * Fetches the prepared text container off the main thread. A ContentLoadFailedException is
     * stored instead of thrown, so onPostExecute on the main thread can handle it.
     */
    private class GetSpritzTextTask extends AsyncTask<Void, Void, Void> {

        private ContentLoadFailedException ex;
        private AndroidSpritzTextContainerWrapper wrapper;
        private ContentCacheEntry entry;
        private ContentCacheLoader loader;

        public GetSpritzTextTask(ContentCacheEntry entry, ContentCacheLoader loader) {
            this.entry = entry;
            this.loader = loader;
        }

        public ContentLoadFailedException getException() {
            return ex;
        }

        public AndroidSpritzTextContainerWrapper getSpritzTextWrapper() {
            return wrapper;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Without a cache entry the loader is used directly; with one, the SDK content
                // cache is asked and handed the loader.
                if (entry == null) {
                    wrapper = loader.loadContainer();
                } else {
                    wrapper = SpritzSDK.getInstance().getContentCache().getSpritzTextContainerWrapper(entry, loader);
                }
            } catch (ContentLoadFailedException e) {
                this.ex = e;
            }
            return null;
        }
    }
}
