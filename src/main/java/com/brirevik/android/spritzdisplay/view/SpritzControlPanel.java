/*
 * Builds a panel that inflates its own layout holding a SpritzControls button strip and a
 * SpritzReadingPanel, and passes the strip's button events on to one external Listener. Every
 * constructor calls init, so the child views and the forwarding callbacks exist once the panel is
 * constructed. setMediaCount and setState hand their values straight to the strip. Each relay
 * method logs and then calls the listener only if one is set, so any button press made before
 * setSpritzControlPanelListener is simply dropped.
 */
package com.brirevik.android.spritzdisplay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.brirevik.android.sdk.R;

public class SpritzControlPanel extends RelativeLayout {
    private static final String TAG = SpritzControlPanel.class.getName();

    /**
     * Looked up by id in init. setMediaCount and setState dereference it, so both depend on the
     * inflated layout containing scControls.
     */
    private SpritzControls controls;
    private SpritzReadingPanel readingPanel;
    /**
     * Stays null until a listener is set, and every relay method checks it at call time, so the
     * listener can be replaced or cleared at any point.
     */
    private Listener listener;

    /**
     * Receives the actions requested through the control panel's buttons.
     */
    public static interface Listener {
        void onExit();

        void onPausePlay();

        void onShowMedia();

        void onRewind();

        void onBackup();

        void onForward();
    }

    public SpritzControlPanel(Context context) {
        super(context);
        init();
    }

    public SpritzControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpritzControlPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setMediaCount(int mediaCount) {
        this.controls.setMediaCount(mediaCount);
    }
    
    public SpritzReadingPanel getReadingPanel() {
        return this.readingPanel;
    }
    
    public Listener getSpritzControlPanelListener() {
        return this.listener;
    }
    
    public void setSpritzControlPanelListener(Listener listener) {
        this.listener = listener;
    }

    public void setState(SpritzControls.State state) {
        this.controls.setState(state);
    }
    
    /**
     * The layout must be inflated into this view before findViewById runs, because the child views
     * only exist as descendants after inflation.
     */
    protected void init() {
        setBackgroundColor(getResources().getColor(R.color.view_spritz_control_panel_background));

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_spritz_control_panel, this);

        this.controls = findViewById(R.id.scControls);
        // Each strip callback forwards to a private method below. The sender argument is passed
        // along but never used, because the outward Listener methods take no parameters.
        this.controls.setSpritzControlsListener(new SpritzControls.SpritzControlsListener() {
            @Override
            public void onBack(SpritzControls controls) {
                onSpritzControlsBack(controls);
            }

            @Override
            public void onExit(SpritzControls controls) {
                onSpritzControlsExit(controls);
            }

            @Override
            public void onForward(SpritzControls controls) {
                onSpritzControlsForward(controls);
            }

            @Override
            public void onPausePlay(SpritzControls controls) {
                onSpritzControlsPausePlay(controls);
            }

            @Override
            public void onRewind(SpritzControls controls) {
                onSpritzControlsRewind(controls);
            }

            @Override
            public void onShowMedia(SpritzControls controls) {
                onSpritzControlsShowMedia(controls);
            }

        });

        // Exposed through getReadingPanel. It is only looked up here and never configured by this
        // class.
        this.readingPanel = findViewById(R.id.sprReadingPanel);
    }

    /**
     * The strip's onBack is surfaced as Listener.onBackup. This is the only callback whose name
     * changes on the way through.
     */
    private void onSpritzControlsBack(SpritzControls controls) {
        Log.i(TAG, "onSpritzControlsBack");

        if (this.listener != null) {
            this.listener.onBackup();
        }
    }
    
    private void onSpritzControlsExit(SpritzControls controls) {
        Log.i(TAG, "onSpritzControlsExit");

        if (this.listener != null) {
            this.listener.onExit();
        }
    }

    private void onSpritzControlsForward(SpritzControls controls) {
        Log.i(TAG, "onSpritzControlsForward");

        if (this.listener != null) {
            this.listener.onForward();
        }
    }

    /**
     * The center button reaches here. The panel does not flip the play/pause icon itself, so the
     * listener must call setState to update it.
     */
    private void onSpritzControlsPausePlay(SpritzControls controls) {
        Log.i(TAG, "onSpritzControlsPause");

        if (this.listener != null) {
            this.listener.onPausePlay();
        }
    }

    private void onSpritzControlsRewind(SpritzControls controls) {
        Log.i(TAG, "onSpritzControlsRewind");

        if (this.listener != null) {
            this.listener.onRewind();
        }
    }

    private void onSpritzControlsShowMedia(SpritzControls controls) {
        Log.i(TAG, "onSpritzControlsShowMedia: Not implemented");

        if (this.listener != null) {
            this.listener.onShowMedia();
        }
    }
}
