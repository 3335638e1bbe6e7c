package com.brirevik.android.sdk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brirevik.android.SpritzSource;
import com.brirevik.android.sdk.R;
import com.brirevik.android.sdk.SeekMode;
import com.brirevik.android.sdk.SpritzController;
import com.brirevik.android.sdk.SpritzStateManagerFragment;
import com.brirevik.android.sdk.SpritzViewListener;
import com.brirevik.android.spritzdisplay.view.SpritzReadingPanel;

/**
 * <p>
 * <b>This is the base view class that can be used "as-is" or extended.</b> It features a built in
 * reading panel, speed info label, loading 'splash' indicator and reticle pressable panel (for
 * triggering play/pause). All of the visual components can be hidden from view or replaced with
 * custom components.
 * 
 */
public class SpritzBaseView extends FrameLayout {

    // Static Nested Classes
    ///////////////////////

    private static class SpritzBaseViewState extends BaseSavedState {
        /**
         * Filled only from a parcel. The parcel constructor and writeToParcel must read and write
         * this field in the same order.
         */
        private String spritzControllerTicket;

        // Constructors
        ///////////////

        public SpritzBaseViewState(Parcel source) {
            super(source);
            // Must mirror writeToParcel, which writes this string as its only field.
            spritzControllerTicket = source.readString();
        }

        /**
         * Used when building a fresh state. The ticket stays null until set.
         */
        public SpritzBaseViewState(Parcelable superState) {
            super(superState);
        }

        // Public Static Fields
        ///////////////////////

        public static Parcelable.Creator<SpritzBaseViewState> CREATOR = new Parcelable.Creator<SpritzBaseViewState>() {

            // Rebuilds the state from a parcel through the reading constructor, so the read order
            // above applies.
            public SpritzBaseViewState createFromParcel(Parcel source) {
                return new SpritzBaseViewState(source);
            }

            public SpritzBaseViewState[] newArray(int size) {
                return new SpritzBaseViewState[size];
            }
        };

        // Public Methods
        /////////////////

        /**
         * <p>
         * {@inheritDoc}
         */
        @Override
        public int describeContents() {
            // The state holds no file descriptors.
            return 0;
        }

        /**
         * <p>
         * {@inheritDoc}
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(spritzControllerTicket);
        }
    }

    // Private Fields
    /////////////////

    private LocalSpritzViewListener localSpritzViewListener;

    /**
     * Each replacement is unhooked in setRediclePanel before the new one is wired.
     */
    private View llRediclePanel;

    private View loadingIndicator;

    private SpritzReadingPanel spritzReadingPanel;

    /**
     * Written by updateDisplayedSpeed on attach and on every speed change, so it must be set
     * before the view is attached.
     */
    private TextView tvSpritzSpeed;

    // Public Constructors
    //////////////////////

    public SpritzBaseView(Context context) {
        this(context, true);
    }

    public SpritzBaseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpritzBaseView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, true);
    }

    // Protected Constructors
    /////////////////////////

    protected SpritzBaseView(Context context, boolean doOnConstruct) {
        super(context);

        if (doOnConstruct) {
            onConstruct(context);
        }
    }

    /**
     * Subclasses pass false here and call onConstruct themselves at the end of their own
     * constructor. Java runs this constructor before a subclass's field initialisers, so
     * overridden hooks such as getLayoutResourceId or processAttributes would otherwise run
     * against unset subclass fields.
     */
    protected SpritzBaseView(Context context, AttributeSet attrs, int defStyle, boolean doOnConstruct) {
        super(context, attrs, defStyle);

        if (doOnConstruct) {
            onConstruct(context, attrs, defStyle);
        }
    }

    // Public Properties
    ////////////////////

    public int getCharacterPosition() {
        return getController().getCharacterPosition();
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    /**
     * Only takes effect if called before the controller is first created. getController caches the
     * first controller it resolves.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public boolean isLoaded() {
        return getController().isLoaded();
    }

    public boolean isLoading() {
        return getController().isLoading();
    }

    public boolean isPaused() {
        return getController().isPaused();
    }

    public float getProgress() {
        return getController().getProgress();
    }

    public int getReticleLineColor() {
        return getReadingPanel().getReticleLineColor();
    }

    public void setReticleLineColor(int reticleLineColor) {
        getReadingPanel().setReticleLineColor(reticleLineColor);
    }

    public int getSegmentCount() {
        return getController().getSegmentCount();
    }

    public int getSpeed() {
        return getController().getSpeed();
    }

    public void setSpeed(int speed) {
        getController().setSpeed(speed);
    }

    public void setSweeperEnabled(boolean enabled) {
        getReadingPanel().setSweeperEnabled(enabled);
    }

    public boolean isSweeperEnabled() {
        return getReadingPanel().isSweeperEnabled();
    }

    public String getText() {
        return getController().getText();
    }

    public int getTextColor() {
        return getReadingPanel().getTextPaintColor();
    }

    public void setTextColor(int textColor) {
        getReadingPanel().setTextPaintColor(textColor);
    }

    public int getTextHighlightColor() {
        return getReadingPanel().getTextHighlightPaintColor();
    }

    public void setTextHighlightColor(int textHighlightColor) {
        getReadingPanel().setTextHighlightPaintColor(textHighlightColor);
    }

    public SpritzViewListener getSpritzViewListener() {
        return externalSpritzViewListener;
    }

    public void setSpritzViewListener(SpritzViewListener spritzViewListener) {
        externalSpritzViewListener = spritzViewListener;
    }

    public boolean isStarted() {
        return getController().isStarted();
    }

    public long getTimePosition() {
        return getController().getTimePosition();
    }

    public int getWordPosition() {
        return getController().getWordPosition();
    }

    // Protected Properties
    ///////////////////////

    /**
     * <p>
     * Returns the controller kept by the state manager fragment for this view's id, or creates a
     * new one if none is kept.
     */
    protected SpritzController getController() {
        // The controller is resolved once and then cached. The fragment lookup only happens on
        // this first call, so a fragment manager set after any controller-backed getter or action
        // has been used is ignored for reuse.
        if (spritzController == null) {
            int id = getId();

            // A kept controller is keyed by view id, so reuse needs both a fragment manager and an
            // id other than View.NO_ID (-1). Without either, a fresh controller is built each time
            // the view is recreated.
            if (fragmentManager != null &&
                    id != View.NO_ID) {
                // With false the result may be null, which is checked before use.
                SpritzStateManagerFragment stateManagerFragment = SpritzStateManagerFragment.getInstance(fragmentManager, false);

                if (stateManagerFragment != null) {
                    spritzController = stateManagerFragment.get(id);
                }
            }

            if (spritzController == null) {
                spritzController = createController();
            }
        }

        return spritzController;
    }

    protected int getLayoutResourceId() {
        return R.layout.spritz_base_view;
    }

    protected View getLoadingIndicator() {
        return loadingIndicator;
    }

    protected void setLoadingIndicator(View loadingIndicator) {
        this.loadingIndicator = loadingIndicator;

        // Setting a click listener makes the indicator clickable. While it is visible it consumes
        // taps that would otherwise reach the reticle panel beneath it and toggle playback.
        loadingIndicator.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Do Nothing
            }
        });

        // Hidden until handleOnLoadStart shows it.
        loadingIndicator.setVisibility(View.INVISIBLE);
    }

    protected SpritzReadingPanel getReadingPanel() {
        return spritzReadingPanel;
    }

    protected void setReadingPanel(SpritzReadingPanel spritzReadingPanel) {
        this.spritzReadingPanel = spritzReadingPanel;
    }

    protected View getRediclePanel() {
        return llRediclePanel;
    }

    protected void setRediclePanel(View rediclePanel) {
        // The previous panel is unhooked so it no longer toggles playback after being replaced.
        if (llRediclePanel != null) {
            llRediclePanel.setOnClickListener(null);
        }

        llRediclePanel = rediclePanel;

        llRediclePanel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onRediclePanelClick();
            }
        });
    }

    protected TextView getSpeedLabel() {
        return tvSpritzSpeed;
    }

    protected void setSpeedLabel(TextView speedLabel) {
        this.tvSpritzSpeed = speedLabel;
    }

    // Public Methods
    /////////////////

    public boolean goBackSentence() {
        return goBackSentences(1);
    }

    public boolean goBackSentences(int numberOfSentences) {
        return getController().goBackSentences(this, numberOfSentences);
    }

    public boolean goForwardSentence() {
        return goForwardSentences(1);
    }

    public boolean goForwardSentences(int numberOfSentences) {
        return getController().goForwardSentences(this, numberOfSentences);
    }

    public void load(SpritzSource source) {
        getController().load(this, source);
    }

    public void pause() {
        getController().pause(this);
    }

    public void reset() {
        getController().reset(this);
    }

    public void resume() {
        getController().resume(this);
    }

    public void rewind() {
        getController().rewind(this);
    }

    public void seek(int position, SeekMode seekMode) {
        getController().seek(this, position, seekMode);
    }

    public void start(SpritzSource source) {
        getController().start(this, source);
    }

    public void start(SpritzSource source, int speed) {
        getController().start(this, source, speed);
    }

    public void start(SpritzSource source, int speed, int position, SeekMode seekMode) {
        getController().start(this, source, speed, position, seekMode);
    }

    public void togglePlayPause() {
        getController().togglePlayPause(this);
    }

    // Protected Methods
    ////////////////////

    protected SpritzController createController() {
        // Called only when no controller is kept in the state manager fragment. Override to build
        // a controller with other settings.
        return new SpritzController(getContext(), SpritzController.LOGIN_REQUIRED);
    }

    /**
     * <p>
     * This method is responsible for handling all errors. Override to provide custom error
     * handling. It is called from {@link SpritzViewListener#onError}.
     * <p>
     * The default implementation shows a general error modal.
     * 
     * @see SpritzViewListener#onError
     */
    protected boolean handleOnError(String title, Throwable throwable) {
        // AlertDialog needs a context that can host a window, so this default only works when the
        // view's context is an Activity.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // A null throwable still yields a message, so the dialog never shows a bare title.
        if (throwable == null) {
            alertDialogBuilder.setMessage("Reason: unknown");
        } else {
            alertDialogBuilder.setMessage(throwable.getMessage());
        }

        alertDialogBuilder.show();

        // Returning true tells the caller the error was handled.
        return true;
    }

    /**
     * <p>
     * This method is responsible for handling the case where the 'go back sentence(s)' callback
     * is received. The default implementation of this method will allow the screen to time out.
     * This method can be overriden to provide custom functionality. This method is called
     * from `go back sentence(s)` within {@link SpritzViewListener}.
     * 
     * @see SpritzViewListener#onGoBackSentence
     */
    protected void handleOnGoBackSentence(int wordPosition, int characterPosition, float timePosition, int speed,
            int numberOfSentences) {
        setKeepScreenOn(false);
    }

    /**
     * <p>
     * This method is responsible for handling the case where the 'go forward sentence(s)'
     * callback is received. The default implementation of this method will allow the screen
     * to time out. This method can be overriden to provide custom functionality. This method
     * is called from `go forward sentence(s)` within {@link SpritzViewListener}.
     * 
     * @see SpritzViewListener#onGoForwardSentence
     */
    protected void handleOnGoForwardSentence(int wordPosition, int characterPosition, float timePosition, int speed,
            int numberOfSentences) {
        setKeepScreenOn(false);
    }

    /**
     * <p>
     * This method is responsible for handling the case where the load end callback is received.
     * The default implementation of this method will hide the loading indicator. This method can
     * be overriden to provide custom functionality. This method is called from
     * {@link SpritzViewListener#onLoadEnd}.
     * 
     * @see SpritzViewListener#onLoadEnd
     */
    protected boolean handleOnLoadEnd() {
        // The indicator is null when initView never ran, such as a subclass constructed with
        // doOnConstruct false that set none.
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(INVISIBLE);
        }

        return true;
    }

    /**
     * <p>
     * This method is responsible for handling the case where the load fail callback is received.
     * The default implementation of this method will hide the loading indicator and generate a
     * general error modal. This method can be overriden to provide custom functionality. This
     * method is called from {@link SpritzViewListener#onLoadFail}.
     * 
     * @see SpritzViewListener#onLoadFail
     */
    protected boolean handleOnLoadFail(String title, Throwable throwable) {
        // The indicator is hidden before the dialog so it does not stay over the panel after a
        // failed load.
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(INVISIBLE);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        if (throwable == null) {
            alertDialogBuilder.setMessage("Reason: unknown");
        } else {
            alertDialogBuilder.setMessage(throwable.getMessage());
        }

        alertDialogBuilder.show();

        return true;
    }

    /**
     * <p>
     * This method is responsible for handling the case where the load start callback is received.
     * The default implementation of this method will show the loading indicator. This method can
     * be overriden to provide custom functionality. This method is called from
     * {@link SpritzViewListener#onLoadStart}.
     * 
     * @see SpritzViewListener#onLoadStart
     */
    protected boolean handleOnLoadStart() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(VISIBLE);
        }

        return true;
    }

    /**
     * <p>
     * This method is responsible for handling the case where the pause callback is received in
     * response to using any of the pause methods. The default implementation of this method will
     * allow the screen to time out. This method can be overriden to provide custom functionality.
     * This method is called from {@link SpritzViewListener#onPause}.
     * 
     * @see SpritzViewListener#onPause
     */
    protected void handleOnPause(int wordPosition, int characterPosition, float timePosition, int speed) {
        setKeepScreenOn(false);
    }

    /**
     * <p>
     * This method is responsible for handling the case where the reset callback is received. The
     * default implementation of this method will allow the screen to time out. This method can be
     * overriden to provide custom functionality. This method is called from
     * {@link SpritzViewListener#onReset}.
     * 
     * @see SpritzViewListener#onReset
     */
    protected void handleOnReset(int wordPosition, int characterPosition, float timePosition, int speed) {
        setKeepScreenOn(false);
    }

    /**
     * <p>
     * This method is responsible for handling the case where the seek callback is received. The
     * default implementation of this method will allow the screen to time out. This method can be
     * overriden to provide custom functionality. This method is called from
     * {@link SpritzViewListener#onSeek}.
     * 
     * @see SpritzViewListener#onSeek
     */
    protected void handleOnSeek(int wordPosition, int characterPosition, float timePosition, int speed, int seekPosition,
            SeekMode seekMode) {
        setKeepScreenOn(false);
    }

    /**
     * <p>
     * This method is responsible for handling the case where the resume callback is received in
     * response to using any of the resume methods. The default implementation of this method will
     * prevent the screen from timing out. This method can be overriden to provide custom
     * functionality. This method is called from {@link SpritzViewListener#onResume}.
     * 
     * @see SpritzViewListener#onResume
     */
    protected void handleOnResume(int wordPosition, int characterPosition, float timePosition, int speed) {
        // Only start and resume keep the screen on. Pause, reset, seek, sentence moves and
        // completion all release it, so each override of these must keep that pairing or the
        // screen stays lit.
        setKeepScreenOn(true);
    }

    /**
     * <p>
     * This method is responsible for updating the in-view 'speed label' when the speed changes.
     * The default implementation of this method will update the in-view speed label. This method
     * can be overriden to provide custom functionality. This method is called from
     * {@link SpritzViewListener#onSpeedChange}.
     * 
     * @see SpritzViewListener#onSpeedChange
     */
    protected void handleOnSpeedChange(int wordPosition, int characterPosition, float timePosition, int oldSpeed,
            int newSpeed) {
        // Only the new speed is displayed. The old speed is passed for overrides that need it.
        updateDisplayedSpeed(newSpeed);
    }

    /**
     * <p>
     * This method is responsible for handling the case where the start callback is received. The
     * default implementation of this method will prevent the screen from timing out. This method
     * can be overriden to provide custom functionality. This method is called from
     * {@link SpritzViewListener#onStart}.
     * 
     * @see SpritzViewListener#onStart
     */
    protected void handleOnStart(int wordPosition, int characterPosition, float timePosition, int speed) {
        // Keeps the screen on for the whole reading session until one of the releasing callbacks
        // runs.
        setKeepScreenOn(true);
    }

    /**
     * <p>
     * This method is responsible for handling the case where the complete callback is received. The
     * default implementation of this method will allow the screen to time out. This method can be
     * overriden to provide custom functionality. This method is called from
     * {@link SpritzViewListener#onSpritzComplete}.
     * 
     * @see SpritzViewListener#onSpritzComplete
     */
    protected void handleOnComplete(int wordPosition, int characterPosition, float timePosition, int speed) {
        setKeepScreenOn(false);
    }

    /**
     * The fragment manager is filled in only for an Activity context. With any other context it
     * stays null until setFragmentManager is called, and controller reuse is off. The listener
     * must exist before onAttachedToWindow, which hands it to the controller.
     */
    protected void init(Context context) {
        if (context instanceof Activity) {
            fragmentManager = ((Activity) context).getFragmentManager();
        }

        localSpritzViewListener = new LocalSpritzViewListener();
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this view. A
     * replacement layout from getLayoutResourceId must keep the llLoadingIndicator and
     * llRediclePanel ids, because their setters call setOnClickListener on what they receive. It
     * must also keep tvSpritzSpeed, which updateDisplayedSpeed writes on attach.
     */
    protected void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(getLayoutResourceId(), this, true);

        setLoadingIndicator(findViewById(R.id.llLoadingIndicator));
        setRediclePanel(findViewById(R.id.llRediclePanel));
        setReadingPanel(findViewById(R.id.sprReadingPanel));
        setSpeedLabel(findViewById(R.id.tvSpritzSpeed));

        // A background from XML or a style is already applied by the super constructor, so white
        // is only a fallback when none was given.
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * <p>
     * {@inheritDoc}
     */
    @Override
    protected void onAttachedToWindow() {
        // The speed label is filled from the controller before connecting. A kept controller's
        // speed then shows immediately rather than waiting for the next speed change callback.
        super.onAttachedToWindow();

        updateDisplayedSpeed(getController().getSpeed());

        getController().connect(this, spritzReadingPanel, localSpritzViewListener);
    }

    /**
     * Code-only construction has no attribute set, so no colour attributes are applied and the
     * reading panel keeps its own defaults.
     */
    protected void onConstruct(Context context) {
        init(context);
        initView(context);
    }

    /**
     * The order matters. processAttributes runs before any child view exists.
     * processVisualAttributes runs after initView because it writes to the reading panel, which is
     * null until the layout is inflated.
     */
    protected void onConstruct(Context context, AttributeSet attrs, int defStyle) {
        processAttributes(context, attrs, defStyle);
        init(context);
        initView(context);
        processVisualAttributes(context, attrs, defStyle);
    }

    /**
     * <p>
     * {@inheritDoc}
     */
    @Override
    protected void onDetachedFromWindow() {
        // Disconnect takes the same panel and listener that connect received, so replacing the
        // reading panel while attached leaves the controller holding the old one until the next
        // attach.
        getController().disconnect(this, spritzReadingPanel, localSpritzViewListener);

        super.onDetachedFromWindow();
    }

    /**
     * <p>
     * This method is responsible for the play/pause of the view based on the reticle 'button'.
     * This method can be overriden to provide custom functionality. If overriding, the overriding
     * method should call the super method unless specifically disabling starting/resuming/
     * pausing of the view when the reticle is pressed.
     */
    protected void onRediclePanelClick() {
        // Taps do nothing until playback has been started with a source. When playback is paused
        // at the end, a tap rewinds first and then resumes, so reading restarts from the beginning
        // instead of toggling at the end position.
        SpritzController controller = getController();

        if (controller.isStarted()) {
            if (controller.isPaused() &&
                    controller.isAtEnd()) {
                controller.rewind(this);
                controller.resume(this);
            } else {
                controller.togglePlayPause(this);
            }
        }
    }

    /**
     * <p>
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A controller that already exists is kept. The kept one is only adopted while
        // spritzController is still null.
        super.onRestoreInstanceState(state);

        int id = getId();

        if (fragmentManager != null &&
                spritzController == null &&
                id != View.NO_ID) {
            SpritzStateManagerFragment stateManager = SpritzStateManagerFragment.getInstance(fragmentManager, false);

            if (stateManager != null) {
                spritzController = stateManager.get(id);
            }
        }
    }

    /**
     * <p>
     * {@inheritDoc}
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        // The controller is not written into the returned Parcelable. It is handed to the state
        // manager fragment under this view's id, and getController or onRestoreInstanceState picks
        // it up again. Two views with the same id under one fragment manager share a single entry,
        // and the later put wins.
        Parcelable state = super.onSaveInstanceState();

        int id = getId();

        // Nothing is stored when no controller was ever created, so a restored view with no kept
        // entry simply builds a new one.
        if (fragmentManager != null &&
                spritzController != null &&
                id != View.NO_ID) {
            SpritzStateManagerFragment stateManager = SpritzStateManagerFragment.getInstance(fragmentManager);

            stateManager.put(id, spritzController);
        }

        return state;
    }

    /**
     * <p>
     * Called before the view is initialised to process non-visual attributes. The default
     * implementation does nothing.
     */
    protected void processAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Do Nothing
    }

    /**
     * <p>
     * Called after the view is initialised to apply the text, text highlight and reticle line
     * colours given in the attributes to the reading panel.
     */
    protected void processVisualAttributes(Context context, AttributeSet attrs, int defStyle) {
        // getIndexCount covers only attributes actually present in the set. A colour left out of
        // XML keeps the reading panel's current value.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpritzBaseView, defStyle, 0);
        final int n = a.getIndexCount();

        for (int i = 0; i < n; ++i) {
            int attr = a.getIndex(i);

            if (attr == R.styleable.SpritzBaseView_textColor) {
                int textColor = a.getColor(attr, defStyle);

                getReadingPanel().setTextPaintColor(textColor);

            } else if (attr == R.styleable.SpritzBaseView_textHighlightColor) {
                int textHighlightColor = a.getColor(attr, defStyle);

                getReadingPanel().setTextHighlightPaintColor(textHighlightColor);

            } else if (attr == R.styleable.SpritzBaseView_reticleLineColor) {
                int reticleLineColor = a.getColor(attr, defStyle);

                getReadingPanel().setReticleLineColor(reticleLineColor);
            }
        }

        // The TypedArray is recycled only after every index has been read. It must not be used
        // after this call.
        a.recycle();
    }

    /**
     * For example, a speed of 250 is shown as "250wpm", with no space.
     */
    protected void updateDisplayedSpeed(int speed) {
        tvSpritzSpeed.setText(String.valueOf(speed) + "wpm");
    }

    // Private Inner Classes
    ////////////////////////

    /**
     * <p>
     * Passes each callback to the external listener first and then to the view's own handlers.
     */
    private class LocalSpritzViewListener implements SpritzViewListener {

        @Override
        public boolean onError(String title, Throwable throwable) {
            // Stays false when no external listener is set, so the default handler runs.
            boolean handled = false;

            if (externalSpritzViewListener != null) {
                handled = externalSpritzViewListener.onError(title, throwable);
            }

            if (! handled) {
                handled = handleOnError(title, throwable);
            }

            return handled;
        }

        /**
         * <p>
         * {@inheritDoc}
         */
        @Override
        public boolean onLoadStart() {
            boolean handled = false;

            if (externalSpritzViewListener != null) {
                handled = externalSpritzViewListener.onLoadStart();
            }

            if (! handled) {
                handled = handleOnLoadStart();
            }

            return handled;
        }

        /**
         * <p>
         * {@inheritDoc}
         */
        @Override
        public boolean onLoadEnd() {
            boolean handled = false;

            if (externalSpritzViewListener != null) {
                handled = externalSpritzViewListener.onLoadEnd();
            }

            if (! handled) {
                handled = handleOnLoadEnd();
            }

            return handled;
        }

        /**
         * <p>
         * {@inheritDoc}
         */
        @Override
        public boolean onLoadFail(String title, Throwable throwable) {
            boolean handled = false;

            if (externalSpritzViewListener != null) {
                handled = externalSpritzViewListener.onLoadFail(title, throwable);
            }

            if (! handled) {
                handled = handleOnLoadFail(title, throwable);
            }

            return handled;
        }

        /**
         * <p>
         * {@inheritDoc}
         */
        @Override
        public void onStart(int wordPosition, int characterPosition, float timePosition, int speed) {
            // The external listener runs before the view's handler, so it sees keep-screen-on
            // still in its state before this event.
            if (externalSpritzViewListener != null) {
                externalSpritzViewListener.onStart(wordPosition, characterPosition, timePosition, speed);
            }

            handleOnStart(wordPosition, characterPosition, timePosition, speed);
        }

        /**
         * <p>
         * {@inheritDoc}
         */
        @Override
        public void onPause(int wordPosition, int characterPosition, float timePosition, int speed) {
            if (externalSpritzViewListener != null) {
                externalSpritzViewListener.onPause(wordPosition, characterPosition, timePosition, speed);
            }

            handleOnPause(wordPosition, characterPosition, timePosition, speed);
        }

        /**
         * <p>
         * {@inheritDoc}
         */
        @Override
        public void onResume(int wordPosition, int characterPosition, float timePosition, int speed) {
            if (externalSpritzViewListener != null) {
                externalSpritzViewListener.onResume(wordPosition, characterPosition, timePosition, speed);
            }

            handleOnResume(wordPosition, characterPosition, timePosition, speed);
        }

        /**
         * <p>
         * {@inheritDoc}
         */
        @Override
        public void onGoBackSentence(int wordPosition, int characterPosition, float timePosition, int speed,
                int numberOfSentences) {
            if (externalSpritzViewListener != null) {
                externalSpritzViewListener.onGoBackSentence(
                        wordPosition,
                        characterPosition,
                        timePosition,
                        speed,
                        numberOfSentences);
            }

            handleOnGoBackSentence(wordPosition, characterPosition, timePosition, speed, numberOfSentences);
        }

        /**
         * <p>
         * {@inheritDoc}
         */
        @Override
        public void onGoForwardSentence(int wordPosition, int characterPosition, float timePosition, int speed,
                int numberOfSentences) {
            if (externalSpritzViewListener != null) {
                externalSpritzViewListener.onGoForwardSentence(
                        wordPosition,
                        characterPosition,
                        timePosition,
                        speed,
                        numberOfSentences);
            }

            handleOnGoForwardSentence(wordPosition, characterPosition, timePosition, speed, numberOfSentences);
        }

        /**
         * <p>
         * {@inheritDoc}
         */
        @Override
        public void onSeek(int wordPosition, int characterPosition, float timePosition, int speed, int seekPosition,
                SeekMode seekMode) {
            if (externalSpritzViewListener != null) {
                externalSpritzViewListener.onSeek(
                        wordPosition,
                        characterPosition,
                        timePosition,
                        speed,
                        seekPosition,
                        seekMode);
            }

            handleOnSeek(wordPosition, characterPosition, timePosition, speed, seekPosition, seekMode);
        }

        /**
         * <p>
         * {@inheritDoc}
         */
        @Override
        public void onSpritzComplete(int wordPosition, int characterPosition, float timePosition, int speed) {
            if (externalSpritzViewListener != null) {
                externalSpritzViewListener.onSpritzComplete(wordPosition, characterPosition, timePosition, speed);
            }

            handleOnComplete(wordPosition, characterPosition, timePosition, speed);
        }

        /**
         * <p>
         * {@inheritDoc}
         */
        @Override
        public void onReset(int wordPosition, int characterPosition, float timePosition, int speed) {
            if (externalSpritzViewListener != null) {
                externalSpritzViewListener.onReset(wordPosition, characterPosition, timePosition, speed);
            }

            handleOnReset(wordPosition, characterPosition, timePosition, speed);
        }

        /**
         * <p>
         * {@inheritDoc}
         */
        @Override
        public void onSpeedChange(int wordPosition, int characterPosition, float timePosition, int oldSpeed,
                int newSpeed) {
            if (externalSpritzViewListener != null) {
                externalSpritzViewListener.onSpeedChange(
                        wordPosition,
                        characterPosition,
                        timePosition,
                        oldSpeed,
                        newSpeed);
            }

            handleOnSpeedChange(wordPosition, characterPosition, timePosition, oldSpeed, newSpeed);
        }
    }

    // Fields
    /////////

    private SpritzViewListener externalSpritzViewListener;

    /**
     * Null unless set by init from an Activity context or through setFragmentManager.
     */
    private FragmentManager fragmentManager;

    /**
     * Null until getController or onRestoreInstanceState fills it. Subclasses should go through
     * getController rather than reading this directly.
     */
    protected SpritzController spritzController;
}
