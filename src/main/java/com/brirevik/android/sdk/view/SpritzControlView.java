package com.brirevik.android.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.brirevik.android.sdk.R;
import com.brirevik.android.sdk.SpritzController;

import java.util.ArrayList;
import java.util.List;

/**
 * An inline Spritzer view that displays content, control buttons and options. The control buttons can be
 * individually set to visible or invisible and the options offered by default include speed control only
 * (see {@link #setOptionsMenu(int)} for setting a resource containing a custom options menu).
 *
 */
public class SpritzControlView extends SpritzBaseView {

    /**
     * Half of the horizontal/vertical margin around any given button in dp.
     */
    private static final int BUTTON_MARGIN_DP = 1;
    /**
     * Together with the minimum and step, this gives 39 selectable speeds by default.
     */
    private static final int DEFAULT_MAX_SPEED = 1000;
    private static final int DEFAULT_MIN_SPEED = 50;
    private static final int DEFAULT_SPEED_STEP = 25;

    /**
     * Buttons are created lazily, on the first rebuild that shows them, and then kept for reuse.
     */
    private ImageButton btnBack;
    private ImageButton btnForward;
    private ImageButton btnOptions;
    private ImageButton btnPlay;
    private ImageButton btnRewind;
    /**
     * Cache of the density of the existing screen for conversion of dp to pixels in the context of this class. A value
     * of zero is an indication that it has not yet been calculated.
     */
    private float screenDensity = 0;
    private PopupMenu.OnMenuItemClickListener internalPopupMenuItemClickListener;
    /**
     * When true it indicates that the control panel is visible and the reticle panel is hidden since the state of the
     * controller is paused; otherwise it indicates that the reticle panel is visible and the control panel is hidden.
     * It is essentially a cache variable for whether or not to update the visibility of either panel after a
     * state change in the SpritzController.
     */
    protected boolean pausedState;
    /**
     * -1 means no custom menu is merged into the options popup.
     */
    private int optionsMenu = -1;
    private int minSpeed = DEFAULT_MIN_SPEED;
    private int maxSpeed = DEFAULT_MAX_SPEED;
    private int speedStep = DEFAULT_SPEED_STEP;
    private MenuItem.OnMenuItemClickListener popupMenuItemClickListener;
    private PopupMenu popupMenu;
    protected ViewGroup llControlPanel;
    // control panel state ivars
    private boolean showBackButton;
    private boolean showForwardButton;
    private boolean showPlayButton;
    private boolean showRewindButton;

    /**
     * Constructor that should be used to bypass {@link #onConstruct(Context, AttributeSet, int)} so a subclass can
     * initialize and override aspects of the base class.
     *
     * @param context
     *          the view's context.
     * @param attrs
     *          the XML attributes set for this view.
     * @param defStyle
     *          the base style to use by default.
     * @param callOnConstruct
     *          false implies the call to {@link #onConstruct(Context, AttributeSet, int)} should be bypassed; otherwise
     *          it is called. A subclass must set this to false and subsequently call
     *          {@link #onConstruct(Context, AttributeSet, int)} to replace that bypass behavior.
     */
    protected SpritzControlView(final Context context, final AttributeSet attrs, final int defStyle, final boolean
            callOnConstruct) {
        // Passes false so the base skips its own onConstruct call. This class's field initializers
        // (optionsMenu, minSpeed, maxSpeed, speedStep) run only after super returns, so running
        // onConstruct inside super would let them overwrite what processAttributes sets.
        super(context, attrs, defStyle, false);
        if (callOnConstruct) {
            this.onConstruct(context, attrs, defStyle);
        }
    }

    /**
     * Constructor that should be used to bypass
     * {@link #onConstruct(Context)} so a subclass can initialize and override aspects
     * of the base class.
     *
     * @param context
     *          the view's context.
     * @param callOnConstruct
     *          false implies the call to {@link #onConstruct(Context)} should be bypassed; otherwise
     *          it is called. A subclass must set this to false and subsequently call
     *          {@link #onConstruct(Context)} to replace that bypass behavior.
     */
    protected SpritzControlView(final Context context, final boolean callOnConstruct) {
        super(context, false);
        if (callOnConstruct) {
            this.onConstruct(context);
        }
    }

    /**
     * @param context
     *          the view's context.
     */
    public SpritzControlView(final Context context) {
        this(context, true);
    }

    /**
     * @param context
     *          the view's context.
     * @param attrs
     *          the XML attributes set for this view.
     */
    public SpritzControlView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context
     *          the view's context.
     * @param attrs
     *          the XML attributes set for this view.
     * @param defStyle
     *          the base style to use by default.
     */
    public SpritzControlView(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, true);
    }

    /**
     * Get the listener to be informed upon menu items being clicked; this will not fire if an internal menu item
     * is clicked--currently only the speed option.
     *
     * @return the listener or null if there isn't one.
     */
    public MenuItem.OnMenuItemClickListener getPopupMenuItemClickListener() {
        return this.popupMenuItemClickListener;
    }

    /**
     * Sets the listener to be informed upon menu items being clicked; this will not fire if an internal menu item
     * is clicked--currently only the speed option.
     *
     * @param listener
     *          the listener, or null to use no listener.
     */
    public void setPopupMenuItemClickListener(final MenuItem.OnMenuItemClickListener listener) {
        this.popupMenuItemClickListener = listener;
    }

    /**
     * <p>
     * Sets a custom options menu resource file to add to the options menu; the popup menu is rebuilt the next time
     * it is shown. Default is none, which will show just the speed options. Upon the options menu being clicked, the
     * {@linkplain MenuItem.OnMenuItemClickListener} listener will be called for {@linkplain MenuItem}s that have
     * different IDs from {@linkplain R.id.mi_speed} and {@linkplain R.id.mi_speed_option}; for the latter two IDs, an
     * internal processor will handle the click event.
     * </p><p>
     * Note that the custom menu (if any) is added to the default menu and is not a replacement for it.
     * </p>
     *
     * @param menuResource
     *          the custom menu resource or -1 to clear any custom menu.
     */
    public void setOptionsMenu(final int menuResource) {
        // Setting the same resource again does nothing. A different one drops the cached popup, so
        // getPopupMenu inflates the new resource the next time it is shown.
        if (menuResource != this.optionsMenu) {
            if (this.popupMenu != null) {
                this.popupMenu = null;
            }
            this.optionsMenu = menuResource;
        }
    }

    /**
     * Sets the display state of the button that goes back one sentence.
     *
     * @param show
     *          true to show the back button; otherwise false.
     * @param reupdate
     *          true to re-position all the buttons into the appropriate locations in the panel; otherwise they aren't.
     */
    public void setShowBackButton(final boolean show, final boolean reupdate) {
        this.showBackButton = show;

        if (reupdate) {
            this.rebuildButtons();
        }
    }

    /**
     * Sets the display state of the button that goes forward one sentence.
     *
     * @param show
     *          true to show the forward button; otherwise false.
     * @param reupdate
     *          true to re-position all the buttons into the appropriate locations in the panel; otherwise they aren't.
     */
    public void setShowForwardButton(final boolean show, final boolean reupdate) {
        this.showForwardButton = show;

        if (reupdate) {
            this.rebuildButtons();
        }
    }

    /**
     * Sets the display state of the button that starts the Spritzer.
     *
     * @param show
     *          true to show the play button; otherwise false.
     * @param reupdate
     *          true to re-position all the buttons into the appropriate locations in the panel; otherwise they aren't.
     */
    public void setShowPlayButton(final boolean show, final boolean reupdate) {
        this.showPlayButton = show;

        if (reupdate) {
            this.rebuildButtons();
        }
    }

    /**
     * Sets the display state of the button that rewinds the Spritzer to the beginning of content.
     *
     * @param show
     *          true to show the rewind button; otherwise false.
     * @param reupdate
     *          true to re-position all the buttons into the appropriate locations in the panel; otherwise they aren't.
     */
    public void setShowRewindButton(final boolean show, final boolean reupdate) {
        this.showRewindButton = show;

        if (reupdate) {
            this.rebuildButtons();
        }
    }

    /**
     * Gets the play button.
     *
     * @return the play button.
     */
    protected ImageButton getBtnPlay() {
        return this.btnPlay;
    }

    /**
     * Gets the panel holding the control buttons.
     *
     * @return the panel holding the control buttons.
     */
    protected ViewGroup getControlPanel() {
        return this.llControlPanel;
    }

    /**
     * Sets the panel holding the control buttons.
     *
     *  @param controlPanel
     *          the control panel.
     */
    protected void setControlPanel(final ViewGroup controlPanel) {
        this.llControlPanel = controlPanel;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.spritz_control_view;
    }

    /**
     * Gets the maximum speed that the speed option is allowed to select.
     *
     * @return the maximum speed that the speed option is allowed to select.
     */
    protected int getMaxSpeed() {
        return this.maxSpeed;
    }

    /**
     * Gets the minimum speed that the speed option is allowed to select.
     *
     * @return the minimum speed that the speed option is allowed to select.
     */
    protected int getMinSpeed() {
        return this.minSpeed;
    }

    /**
     * Gets whether or not to display the options button (always for the base class)...meant to be overriden by
     * subclasses.
     *
     * @return true to show the options button; otherwise false, but the base will always return true.
     */
    protected boolean getShowOptionsButton() {
        return true;
    }

    /**
     * Gets the speed step used to split the range between the minimum
     * {@link #getMinSpeed()} and the maximum {@link #getMaxSpeed()}
     * speeds.
     *
     * @return the speed step used to split the min/max speed range.
     */
    protected int getSpeedStep() {
        return this.speedStep;
    }

    /**
     * Rebuilds the buttons. If any modifications are made to the list of visible buttons, a call to this must be
     * made before the changes are displayed on the UI.
     */
    public void rebuildButtons() {
        // This has to be called after any change to the visibility flags for the change to show.
        // It needs the control panel to be set.
        final List<ImageButton> visibleButtons = new ArrayList<ImageButton>();

        this.rebuildButtons(visibleButtons);

        final ViewGroup.LayoutParams layout = this.createButtonLayoutParams(visibleButtons);

        // The same cached button instances are added again each time. A view that still has a
        // parent cannot be added to another group, so the panel must be emptied first.
        this.llControlPanel.removeAllViews();

        for (final ImageButton ib : visibleButtons) {
            this.llControlPanel.addView(ib, layout);
        }
    }

    /**
     * Creates a new image button with a specified drawable.
     *
     * @param drawable
     *          its resource ID that points to the drawable.
     * @return the created button.
     */
    protected ImageButton createButton(final int drawable) {
        final ImageButton btn = new ImageButton(this.getContext());

        btn.setImageResource(drawable);
        btn.setBackgroundColor(this.getContext().getResources().getColor(R.color.view_inline_spritzer_background));

        return btn;
    }

    /**
     * Creates the layout parameters used for the buttons in the control panel.
     *
     * @param buttons
     *          the list of visible buttons.
     * @return the layout parameters for the buttons in the control panel.
     */
    protected ViewGroup.LayoutParams createButtonLayoutParams(final List<ImageButton> buttons) {
        final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        // Applied on all four sides of every button, so adjacent buttons end up 2dp apart.
        final int md = this.dpToPx(BUTTON_MARGIN_DP);

        layout.setMargins(md, md, md, md);
        // Width is 0 with equal weights, so the buttons share the panel width evenly. With 4
        // visible buttons each weight is 0.25. One params object is shared by every button. An
        // empty list gives a weight of Infinity rather than an exception, and no button is added
        // then anyway.
        layout.weight = 1F / buttons.size();

        return layout;
    }

    /**
     * Converts DPI units to pixels.
     *
     * @param dp
     *          a length in DPI units.
     * @return the length in pixels.
     */
    protected int dpToPx(final int dp) {
        // Zero means the density has not been read yet. It is read once and cached for later
        // calls.
        if (this.screenDensity == 0) {
            final DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
            this.screenDensity = metrics.density;
        }

        // Rounds to the nearest pixel. For example, 1dp is 2px at a density of 2.0, and round(1.5)
        // = 2px at 1.5.
        return java.lang.Math.round(dp * this.screenDensity);
    }

    /**
     * Overrides the base to update the UI components based on the {@code pause} action.
     *
     * @see com.brirevik.android.sdk.view.SpritzBaseView#handleOnPause(int, int, float, int)
     */
    @Override
    protected void handleOnPause(final int wordPosition, final int characterPosition, final float timePosition, final int
            speed) {
        // The screen is held on only while playing, so pause and reset release it and resume sets
        // it.
        this.setKeepScreenOn(false);
        this.updatePausedState(true);
    }

    /**
     * Overrides the base to update the UI components based on the {@code reset} action.
     *
     * @see com.brirevik.android.sdk.view.SpritzBaseView#handleOnReset(int, int, float, int)
     */
    @Override
    protected void handleOnReset(final int wordPosition, final int characterPosition, final float timePosition, final int
            speed) {
        this.setKeepScreenOn(false);
        // A reset shows the reticle panel, not the control panel.
        this.updatePausedState(false);
    }

    /**
     * Overrides the base to update the UI components based on the {@code play} action.
     *
     * @see com.brirevik.android.sdk.view.SpritzBaseView#handleOnResume(int, int, float, int)
     */
    @Override
    protected void handleOnResume(final int wordPosition, final int characterPosition, final float timePosition, final int
            speed) {
        this.setKeepScreenOn(true);
        this.updatePausedState(false);
    }

    /**
     * Overrides and calls base to find view references and to update the UI components.
     * {@inheritDoc}
     */
    @Override
    protected void initView(final Context context) {
        super.initView(context);

        // The control panel must be set before rebuildButtons, which adds the buttons to it.
        this.setControlPanel(this.findViewById(R.id.llControlPanel));
        // Starts hidden to match the initial pausedState of false (reticle shown, controls
        // hidden), since updatePausedState(false) will not touch the panels.
        this.getControlPanel().setVisibility(INVISIBLE);

        this.rebuildButtons();
    }

    /**
     * Overrides and calls the base to update the UI components of the view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Brings the panels in line with the controller's actual paused state whenever the view is
        // attached.
        this.updatePausedState(this.getController().isPaused());
    }

    /**
     * Handles the back button's click for moving back a sentence.
     */
    protected void onBackBtnClick() {
        // The sentence navigation buttons always resume playback after moving.
        this.goBackSentence();
        this.resume();
    }

    /**
     * Handles the forward button's click for moving forward a sentence.
     */
    protected void onForwardBtnClick() {
        this.goForwardSentence();
        this.resume();
    }

    /**
     * Handles the play button's click for resuming the Spritzer.
     */
    protected void onPlayBtnClick() {
        this.resume();
    }

    /**
     *
     * Handles clicking on the Spritzer reticle to restart playback from the beginning (if paused at the end), or
     * otherwise pause playback.
     * @see com.brirevik.android.sdk.view.SpritzBaseView#onRediclePanelClick()
     */
    @Override
    protected void onRediclePanelClick() {
        final SpritzController controller = this.getController();

        // Clicking the reticle only restarts when paused at the end. In every other case,
        // including paused mid-content, it calls pause.
        if (controller.isPaused() && controller.isAtEnd()) {
            this.rewind();
            this.resume();
        } else {
            this.pause();
        }
    }

    /**
     * Handles the rewind button's click for moving back to the first word.
     */
    protected void onRewindBtnClick() {
        // Rewinding also resumes, so playback restarts from the first word.
        this.rewind();
        this.resume();
    }

    /**
     * Overrides and calls base to process the XML attributes for the view.
     * <p>
     * The following attributes are supported in addition to those supported by the base implementation:
     * </p><div style="margin-left:40px;border:solid black 1px;">
     *      <code><strong>{@code app:backButton}</strong></code><blockquote>Whether or not to display the back button.
     * </blockquote><code><strong>{@code app:forwardButton}</strong></code><blockquote>Whether or not to display the
     * forward button.</blockquote><code><strong>{@code app:rewindButton}</strong></code><blockquote>Whether or not to
     * display the rewind button.</blockquote><code><strong>{@code app:playButton}</strong></code><blockquote>Whether or
     * not to display the play button.</blockquote><code><strong>{@code app:optionsMenu}</strong></code><blockquote>
     * The resource for any existing options menu to merge into the current set of options for the view.</blockquote>
     * </div>{@inheritDoc}
     */
    @Override
    protected void processAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        super.processAttributes(context, attrs, defStyle);

        // These are the defaults when no attribute is given: forward is hidden, and back, rewind
        // and play are shown. The options button is not an attribute. It follows
        // getShowOptionsButton.
        boolean showBack = true;
        boolean showForward = false;
        boolean showRewind = true;
        boolean showPlay = true;
        // -1 means no custom options menu. It stays -1 when the attribute is absent.
        int menu = -1;

        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SpritzControlView, defStyle, 0);

        final int count = ta.getIndexCount();
        for (int i = 0; i < count; i++) {
            final int attr = ta.getIndex(i);

            if (attr == R.styleable.SpritzControlView_backButton) {
                showBack = ta.getBoolean(attr, showBack);
            } else if (attr == R.styleable.SpritzControlView_forwardButton) {
                showForward = ta.getBoolean(attr, showForward);
            } else if (attr == R.styleable.SpritzControlView_rewindButton) {
                showRewind = ta.getBoolean(attr, showRewind);
            } else if (attr == R.styleable.SpritzControlView_playButton) {
                showPlay = ta.getBoolean(attr, showPlay);
            } else if (attr == R.styleable.SpritzControlView_optionsMenu) {
                menu = ta.getResourceId(attr, menu);
            }
        }

        // The TypedArray has to be recycled once the values are read, and it must not be used
        // after this.
        ta.recycle();

        // False avoids rebuilding the panel for each flag. The buttons are laid out in one pass by
        // rebuildButtons, for example from initView.
        this.setShowBackButton(showBack, false);
        this.setShowForwardButton(showForward, false);
        this.setShowPlayButton(showPlay, false);
        this.setShowRewindButton(showRewind, false);
        this.setOptionsMenu(menu);
    }

    /**
     * Rebuilds the list of visible buttons with no actual effect in the UI for creating layout parameters, etc.
     *
     * @param buttons
     *          the list of buttons to add too so it contains the new set of buttons required for the current display
     *          options.
     */
    protected void rebuildButtons(final List<ImageButton> buttons) {
        // The order of the adds sets the order in the panel: rewind, back, play, forward, options.
        // Each button is created once and reused, so its click listener is attached only once.
        if (this.showRewindButton) {
            if (this.btnRewind == null) {
                this.btnRewind = this.createButton(R.drawable.btn_spritzer_rewind);
                this.btnRewind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        SpritzControlView.this.onRewindBtnClick();
                    }
                });
            }
            buttons.add(this.btnRewind);
        }
        if (this.showBackButton) {
            if (this.btnBack == null) {
                this.btnBack = this.createButton(R.drawable.btn_spritzer_back);
                this.btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        SpritzControlView.this.onBackBtnClick();
                    }
                });
            }
            buttons.add(this.btnBack);
        }
        // The play button is created even when it is hidden, so getBtnPlay returns a button after
        // the first rebuild, whatever the display options are.
        if (this.btnPlay == null) {
            this.btnPlay = this.createButton(R.drawable.btn_spritzer_play);
            this.btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    SpritzControlView.this.onPlayBtnClick();
                }
            });
        }
        if (this.showPlayButton) {
            buttons.add(this.btnPlay);
        }
        if (this.showForwardButton) {
            if (this.btnForward == null) {
                this.btnForward = this.createButton(R.drawable.btn_spritzer_forward);
                this.btnForward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        SpritzControlView.this.onForwardBtnClick();
                    }
                });
            }
            buttons.add(this.btnForward);
        }
        if (this.getShowOptionsButton()) {
            if (this.btnOptions == null) {
                this.btnOptions = this.createButton(R.drawable.btn_spritzer_options);
                this.btnOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        SpritzControlView.this.onOptionsBtnClick();
                    }
                });
            }
            buttons.add(this.btnOptions);
        }
    }

    /**
     * Updates the flag for whether the current state is paused and also updates the visibility of the reticle and
     * control panels according to that state. Must be called on the UI thread if the visibility of panels needs
     * to be updated.
     *
     * @param paused
     *          if the controller has been paused or not.
     */
    protected void updatePausedState(final boolean paused) {
        // Acts only on a change of state. pausedState starts false, so a first call with false
        // changes nothing, and the panels keep the visibility set in initView.
        if (this.pausedState != paused) {
            if (paused) {
                this.getRediclePanel().setVisibility(INVISIBLE);
                this.getControlPanel().setVisibility(VISIBLE);
            } else {
                this.getRediclePanel().setVisibility(VISIBLE);
                this.getControlPanel().setVisibility(INVISIBLE);
            }

            this.pausedState = paused;
        }
    }

    private void onOptionsBtnClick() {
        this.getPopupMenu().show();
    }

    /**
     * Gets the popup menu for the view, creating it first if needed.
     */
    private PopupMenu getPopupMenu() {
        if (this.popupMenu == null) {
            // The popup is anchored to the options button.
            this.popupMenu = new PopupMenu(this.getContext(), this.btnOptions);
            // The default menu is inflated first and the custom one is appended to it, so custom
            // items add to the speed option and never replace it.
            this.popupMenu.inflate(R.menu.view_inline_spitzer_menu);
            if (this.optionsMenu != -1) {
                this.popupMenu.inflate(this.optionsMenu);
            }

            final MenuItem speed = this.popupMenu.getMenu().findItem(R.id.mi_speed);
            final SubMenu speedSub = speed.getSubMenu();

            // Removes any items the menu resource declares under the speed item, so only the
            // generated rates are shown.
            speedSub.clear();

            int order = 0;
            // Builds one entry per step from minSpeed up to and including maxSpeed. With the
            // defaults 50, 1000 and 25 this gives 50, 75, …, 1000, which is (1000 - 50) / 25 + 1 =
            // 39 entries. If the step does not divide the range evenly, the last entry is the
            // largest value not above maxSpeed. order keeps the entries in ascending speed.
            for (int i = this.minSpeed; i <= this.maxSpeed; i += this.speedStep, order++) {
                speedSub.add(SubMenu.NONE, R.id.mi_speed_option, order, String.valueOf(i));
            }

            // One listener instance is kept and reused for every popup rebuilt after
            // setOptionsMenu.
            if (this.internalPopupMenuItemClickListener == null) {
                this.internalPopupMenuItemClickListener = new PopupMenuItemClickListener();
            }
            this.popupMenu.setOnMenuItemClickListener(this.internalPopupMenuItemClickListener);
        }

        return this.popupMenu;
    }

    /**
     * Sends speed item clicks to internal handling and every other item to
     * popupMenuItemClickListener. With no listener, other items are reported as unhandled.
     */
    private class PopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            boolean ret = false;

            // Returning false lets the PopupMenu open the speed submenu as it normally would.
            if (item.getItemId() == R.id.mi_speed) {
                // the parent speed menu item was clicked, so leave it unhandled to open the submenu.
                ret = false;
            } else if (item.getItemId() == R.id.mi_speed_option) {
                // a rate was clicked for the  speed option, so eat the event.
                try {
                    // The title is always a String.valueOf of an int built above, so the parse
                    // succeeds and gives back the chosen rate.
                    final int rate = Integer.parseInt(item.getTitle().toString());

                    SpritzControlView.this.setSpeed(rate);
                    // Goes through onPlayBtnClick instead of resume directly, so a subclass
                    // override of the play action also runs after a speed change.
                    SpritzControlView.this.onPlayBtnClick();
                } catch (final NumberFormatException ex) {
                    // nothing to do here...the speed option titles are generated from integers.
                }

                // A speed option is always consumed, even if parsing fails, so the external
                // listener never sees mi_speed_option.
                ret = true;
            } else if (SpritzControlView.this.popupMenuItemClickListener == null) {
                // listener is null, so return false.
                ret = false;
            } else {
                // listener not null, so return its response.
                ret = SpritzControlView.this.popupMenuItemClickListener.onMenuItemClick(item);
            }

            return ret;
        }

    }

}
