/*
 * A reading view that inflates its own layout holding a reading panel, playback buttons, a speed
 * spinner and a login status label, and drives a SpritzController created with LOGIN_NOT_REQUIRED.
 * Playback callbacks set the screen-on flag and swap the play button icon through
 * updatePausedState. The spinner's choices run from the minimum to the maximum speed in fixed
 * steps, capped at the SDK's guest limit when nobody is logged in. While the view is attached, a
 * login listener rebuilds the spinner and clamps the speed whenever login state changes. A shared
 * speedUpdateInProgress flag keeps spinner selections and programmatic speed changes from echoing
 * into each other.
 */
package com.brirevik.android.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.brirevik.android.sdk.R;
import com.brirevik.android.sdk.SpritzController;
import com.brirevik.android.sdk.SpritzSDK;
import com.brirevik.android.sdk.SpritzUser;
import com.brirevik.android.spritzdisplay.view.SpritzReadingPanel;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpritzFullControlView extends SpritzControlView {
    private static final Logger logger = LoggerFactory.getLogger(SpritzFullControlView.class);
    /**
     * Set to true in processAttributes and then overridden by the speedPicker attribute when it is
     * present; it is reapplied on every rebuildButtons call.
     */
    private boolean showSpeedPicker;
    private Spinner sSpeed;
    /**
     * Set only for the length of a setSpeed or setSelection call, so that onSpeedItemSelected and
     * updateDisplayedSpeed each ignore work triggered while the other is running.
     */
    private boolean speedUpdateInProgress;
    private PopupMenu popupMenu;
    private AuthPopupMenuItemClickListener authPopupMenuItemClickListener;
    /**
     * Created once, so the same instance is added on attach and removed on detach.
     */
    private LocalLoginStatusChangeListener localLoginStatusListener = new LocalLoginStatusChangeListener();
    private TextView tvAuthStatus;

    /**
     * The superclass gets false and onConstruct runs here instead, after this class's field
     * initializers have run, which Java only does once the super constructor returns; subclasses
     * can pass false to defer it further.
     */
    protected SpritzFullControlView(Context context, AttributeSet attrs, int defStyle, boolean callOnConstruct) {
        super(context, attrs, defStyle, false);

        if (callOnConstruct) {
            onConstruct(context, attrs, defStyle);
        }
    }

    protected SpritzFullControlView(Context context, boolean callOnConstruct) {
        super(context, false);

        if (callOnConstruct) {
            onConstruct(context);
        }
    }

    public SpritzFullControlView(Context context) {
        this(context, true);
    }

    public SpritzFullControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpritzFullControlView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, true);
    }

    /**
     * sSpeed is assigned in initView, so this must run after the view is built; rebuild is false
     * when called from rebuildButtons to avoid calling back into it.
     */
    public void setShowSpeedPicker(boolean showSpeedPicker, boolean rebuild) {
        this.showSpeedPicker = showSpeedPicker;

        if (showSpeedPicker) {
            sSpeed.setVisibility(VISIBLE);
        } else {
            sSpeed.setVisibility(GONE);
        }

        if (rebuild) {
            rebuildButtons();
        }
    }

    protected boolean getShowOptionsButton() {
        return false;
    }

    @Override
    protected ImageButton createButton(int drawableResource) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(drawableResource);
        button.setBackgroundColor(getContext().getResources().getColor(R.color.view_full_control_view_button_background));
        return button;
    }

    @Override
    protected SpritzController createController() {
        return new SpritzController(getContext(), SpritzController.LOGIN_NOT_REQUIRED);
    }

    /**
     * Completion and reset both release the screen-on flag and show the play icon; start keeps the
     * screen on and shows pause.
     */
    @Override
    protected void handleOnComplete(int wordPosition, int characterPosition, float timePosition, int speed) {
        setKeepScreenOn(false);

        updatePausedState(true);
    }

    @Override
    protected void handleOnReset(int wordPosition, int characterPosition, float timePosition, int speed) {
        setKeepScreenOn(false);

        updatePausedState(true);
    }

    @Override
    protected void handleOnStart(int wordPosition, int characterPosition, float timePosition, int speed) {
        setKeepScreenOn(true);

        updatePausedState(false);
    }

    @Override
    protected void initView(Context context) {
        // Marks the view as paused up front so updatePausedState only swaps the icon when the
        // state actually changes.
        pausedState = true;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.spritz_full_control_view, this, true);

        SpritzReadingPanel readingPanel = findViewById(R.id.sprReadingPanel);
        setReadingPanel(readingPanel);
        // The same panel serves as both the reading panel and the redicle panel.
        setRediclePanel(readingPanel);
        setControlPanel(findViewById(R.id.llControlPanel));
        setLoadingIndicator(findViewById(R.id.llLoadingIndicator));

        sSpeed = findViewById(R.id.sSpeed);
        // The first adapter reflects whoever is logged in at inflation time; updateAuthStatus
        // replaces it later if that changes.
        sSpeed.setAdapter(getSpeedAdapter());
        sSpeed.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSpeedItemSelected(view, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        tvAuthStatus = findViewById(R.id.tvAuthStatus);
        tvAuthStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onAuthStatusClick(view);
            }
        });

        rebuildButtons();

        // White is used only when neither XML nor a style supplied a background.
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void rebuildButtons() {
        super.rebuildButtons();

        // Re-applies the picker visibility after the superclass rebuilds, passing false so this
        // override is not re-entered.
        setShowSpeedPicker(showSpeedPicker, false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The status is refreshed on attach because login events are only heard while the listener
        // is registered.
        updateAuthStatus();
        SpritzSDK.getInstance().addLoginStatusChangeListener(localLoginStatusListener);
    }

    /**
     * A logged-out user starts the SDK login, which needs a FragmentManager; a logged-in user gets
     * the popup menu with its logout item.
     */
    protected void onAuthStatusClick(View view) {
        if (SpritzSDK.getInstance().getLoggedInUser() == null) {
            if (getFragmentManager() == null) {
                logger.warn("Unable to launch login, FragmentManager not available");
            } else {
                SpritzSDK.getInstance().loginUser(getFragmentManager());
            }
        } else {
            getAuthPopupMenu().show();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        SpritzSDK.getInstance().removeLoginStatusChangeListener(localLoginStatusListener);

        super.onDetachedFromWindow();
    }

    /**
     * Sentence navigation and rewind leave the reader showing the play icon.
     */
    @Override
    protected void onBackBtnClick() {
        goBackSentence();
        updatePausedState(true);
    }

    @Override
    protected void onForwardBtnClick() {
        goForwardSentence();
        updatePausedState(true);
    }

    /**
     * Does nothing until playback has started; a paused reader that is at the end is not resumed
     * here.
     */
    @Override
    protected void onPlayBtnClick() {
        SpritzController controller = getController();

        if (controller.isStarted()) {
            if (controller.isPaused()) {
                if (!controller.isAtEnd()) {
                    controller.resume(this);
                }
            } else {
                controller.pause(this);
            }
        }
    }

    /**
     * Tapping the panel at the end while paused restarts from the beginning; otherwise it toggles
     * play and pause.
     */
    @Override
    protected void onRediclePanelClick() {
        SpritzController controller = getController();

        if (controller.isStarted()) {
            if (controller.isPaused() && controller.isAtEnd()) {
                controller.rewind(this);
                controller.resume(this);
            } else {
                controller.togglePlayPause(this);
            }
        }
    }

    @Override
    protected void onRewindBtnClick() {
        rewind();
        updatePausedState(true);
    }

    @Override
    protected void processAttributes(Context context, AttributeSet attrs, int defStyle) {
        super.processAttributes(context, attrs, defStyle);

        // Default used when the attribute is absent; the loop visits only the attributes actually
        // set.
        showSpeedPicker = true;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpritzFullControlView, defStyle, 0);
        int indexCount = a.getIndexCount();

        for (int i = 0; i < indexCount; i++) {
            int index = a.getIndex(i);

            if (index == R.styleable.SpritzFullControlView_speedPicker) {
                showSpeedPicker = a.getBoolean(index, showSpeedPicker);
            }
        }

        a.recycle();
    }

    /**
     * For a guest the controller speed is clamped to the guest limit, e.g. a limit of 500 with a
     * speed of 700 sets 500. The adapter is replaced only when its registered-user flag no longer
     * matches, and the speed is read first so it can be reselected in the new adapter.
     */
    protected void updateAuthStatus() {
        SpritzUser user = SpritzSDK.getInstance().getLoggedInUser();

        Integer currentSpeed = null;

        if (user == null) {
            tvAuthStatus.setText(R.string.view_full_control_view_auth_status_label_text_logged_out);

            SpritzController controller = getController();

            if (controller.getSpeed() >= SpritzSDK.getInstance().getGuestSpeedLimit()) {
                controller.setSpeed(SpritzSDK.getInstance().getGuestSpeedLimit());
            }

            if (((SpeedAdapter)sSpeed.getAdapter()).isForRegisteredUser()) {
                currentSpeed = spritzController.getSpeed();
                sSpeed.setAdapter(getSpeedAdapter());
            }
        } else {
            tvAuthStatus.setText(user.getNickname());

            if (!((SpeedAdapter)sSpeed.getAdapter()).isForRegisteredUser()) {
                currentSpeed = spritzController.getSpeed();
                sSpeed.setAdapter(getSpeedAdapter());
            }
        }

        if (currentSpeed != null) {
            updateDisplayedSpeed(currentSpeed);
        }
    }

    @Override
    protected void updateDisplayedSpeed(int speed) {
        // The spinner stays where it is when speed matches no choice, e.g. 325 with choices
        // stepping 100, 150, 200.
        if (!speedUpdateInProgress) {
            SpinnerAdapter adapter = sSpeed.getAdapter();

            for (int i = 0; i < adapter.getCount(); i++) {
                SpeedChoice speedChoice = (SpeedChoice) adapter.getItem(i);
                if (speedChoice.getSpeed() == speed) {
                    // The flag is held around setSelection so onSpeedItemSelected ignores any
                    // selection made while it is set.
                    speedUpdateInProgress = true;
                    sSpeed.setSelection(i, false);
                    speedUpdateInProgress = false;
                    return;
                }
            }
        }
    }

    @Override
    protected void updatePausedState(boolean paused) {
        // Only a real transition changes the icon, so repeated calls with the same value are
        // cheap.
        if (pausedState != paused) {
            if (paused) {
                getBtnPlay().setImageResource(R.drawable.btn_spritzer_play);
            } else {
                getBtnPlay().setImageResource(R.drawable.btn_spritzer_pause);
            }

            pausedState = paused;
        }
    }

    /**
     * Built once on first use, anchored to the status label, and reused after that.
     */
    private PopupMenu getAuthPopupMenu() {
        if (popupMenu == null) {
            popupMenu = new PopupMenu(getContext(), tvAuthStatus);
            popupMenu.inflate(R.menu.view_spritz_full_control_view_auth_menu);

            if (authPopupMenuItemClickListener == null) {
                authPopupMenuItemClickListener = new AuthPopupMenuItemClickListener();
            }

            popupMenu.setOnMenuItemClickListener(authPopupMenuItemClickListener);
        }

        return popupMenu;
    }

    /**
     * Example: min 100, max 1000, step 100 and guest limit 400 give a guest four choices, 100wpm
     * to 400wpm, while a logged-in user gets ten; if the maximum is below the minimum the list is
     * empty.
     */
    private SpeedAdapter getSpeedAdapter() {
        List<SpeedChoice> choices = new ArrayList<>();

        boolean forRegisteredUser = (SpritzSDK.getInstance().getLoggedInUser() != null);

        int maxSpeed;

        if (forRegisteredUser) {
            maxSpeed = getMaxSpeed();
        } else {
            maxSpeed = Math.min(SpritzSDK.getInstance().getGuestSpeedLimit(), getMaxSpeed());
        }

        for (int speedValue = getMinSpeed(); speedValue <= maxSpeed; speedValue += getSpeedStep()) {
            choices.add(new SpeedChoice(speedValue, String.valueOf(speedValue) + "wpm", true));
        }

        return new SpeedAdapter(getContext(), choices.toArray(new SpeedChoice[choices.size()]), forRegisteredUser);
    }

    private void onSpeedItemSelected(View view, int position) {
        if (!speedUpdateInProgress) {
            SpeedChoice choice = (SpeedChoice) sSpeed.getAdapter().getItem(position);
            int speed = choice.getSpeed();

            // Only positive speeds are applied; the flag stops the resulting displayed-speed
            // update from reselecting the spinner.
            if (speed > 0) {
                speedUpdateInProgress = true;
                setSpeed(speed);
                speedUpdateInProgress = false;
            }
        }
    }

    /**
     * Remembers whether it was built for a logged-in user, which updateAuthStatus checks to decide
     * whether a rebuild is needed.
     */
    private static class SpeedAdapter extends ArrayAdapter<SpeedChoice> {
        private final boolean forRegisteredUser;

        public SpeedAdapter(Context context, SpeedChoice[] choices, boolean forRegisteredUser) {
            super(context, R.layout.spritz_full_control_view_speed_item, choices);

            this.forRegisteredUser = forRegisteredUser;
        }

        public boolean isForRegisteredUser() {
            return forRegisteredUser;
        }
    }

    /**
     * toString returns the label because ArrayAdapter shows each item's toString text in the item
     * layout.
     */
    private static class SpeedChoice {
        private final int speed;
        private final String label;
        private final boolean enabled;

        public SpeedChoice(int speed, String label, boolean enabled) {
            this.speed = speed;
            this.label = label;
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getLabel() {
            return label;
        }

        public int getSpeed() {
            return speed;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The loggedIn argument is ignored; updateAuthStatus reads the current user from the SDK
     * itself.
     */
    private class LocalLoginStatusChangeListener implements SpritzSDK.LoginStatusChangeListener {
        @Override
        public void onUserLoginStatusChanged(boolean loggedIn) {
            updateAuthStatus();
        }
    }

    /**
     * Only the logout item is handled; any other item returns false so it is left to other
     * handlers.
     */
    private class AuthPopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            boolean handled = false;

            int itemId = menuItem.getItemId();

            if (itemId == R.id.mi_logout) {
                SpritzSDK.getInstance().logoutUser();
                handled = true;
            }

            return handled;
        }
    }
}
