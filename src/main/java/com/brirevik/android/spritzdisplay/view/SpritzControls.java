/*
 * Builds a vertical strip of six image buttons, inflated from its own layout, and maps each
 * button's click to one SpritzControlsListener callback. In init, every button image is rebuilt
 * through a ColorizedStateListDrawableFactory, which gives the pressed and activated states one
 * highlight color. The center button shows a play or a pause image depending on the current State.
 * setState swaps that image only when the state actually changes, and clicks never change the
 * state themselves. The media button is enabled or disabled from a media count, and clicks are
 * dropped while no listener is set.
 */
package com.brirevik.android.spritzdisplay.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.brirevik.android.sdk.R;
import com.brirevik.android.util.ColorizedStateListDrawableFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpritzControls extends LinearLayout {
    /**
     * These fields are assigned in init by id. Clicks map as follows: center calls onPausePlay,
     * down calls onExit, left calls onBack, right calls onForward, rewind calls onRewind and media
     * calls onShowMedia.
     */
    private ImageButton btnCenter;
    private ImageButton btnDown;
    private ImageButton btnLeft;
    private ImageButton btnMedia;
    private ImageButton btnRewind;
    private ImageButton btnRight;
    /**
     * Built lazily on the first getButtons call and then reused.
     */
    private List<ImageButton> buttonList;

    /**
     * centerPause is shown while the state is Playing and centerPlay while it is Paused. Both are
     * built in init from drawable resources, not from the button's current image.
     */
    private Drawable centerPause;
    private Drawable centerPlay;

    /**
     * Starts as Paused, so the setState(State.Playing) at the end of init counts as a change and
     * installs centerPause. If it started as Playing, that call would be skipped and the layout's
     * own center image would stay.
     */
    private State state = State.Paused;
    
    private SpritzControlsListener spritzControlsListener;

    public static enum State {
        Playing,
        Paused
    };

    public static interface SpritzControlsListener {
        void onExit(SpritzControls sender);
        void onBack(SpritzControls sender);
        void onForward(SpritzControls sender);
        void onPausePlay(SpritzControls sender);
        void onShowMedia(SpritzControls sender);
        void onRewind(SpritzControls sender);
    }
    
    public SpritzControls(Context context) {
        super(context);
        init();
    }

    public SpritzControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpritzControls(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public SpritzControlsListener getSpritzControlsListener() {
        return this.spritzControlsListener;
    }
    
    /**
     * Returns the buttons in a fixed order: center, down, left, media, rewind, right. The list is
     * wrapped as unmodifiable, so callers cannot add or remove entries, but they can still change
     * the buttons themselves.
     */
    public List<ImageButton> getButtons() {
        if( this.buttonList == null ) {
            List<ImageButton> tempList = new ArrayList<ImageButton>();
            tempList.add(this.btnCenter);
            tempList.add(this.btnDown);
            tempList.add(this.btnLeft);
            tempList.add(this.btnMedia);
            tempList.add(this.btnRewind);
            tempList.add(this.btnRight);
            this.buttonList = Collections.unmodifiableList(tempList);
        }
        return this.buttonList;
    }
    
    /**
     * Only zero disables the media button. Any other value enables it, including a negative one: 0
     * disables, while 3 or -1 enables.
     */
    public void setMediaCount(int mediaCount) {
        if( mediaCount == 0 ) {
            this.btnMedia.setEnabled(false);
        }
        else {
            this.btnMedia.setEnabled(true);
        }
    }
    
    /**
     * If the state equals the current one, nothing happens. For example, with state Paused,
     * setState(Playing) installs centerPause, and a second setState(Playing) does nothing. A null
     * argument passes the inequality test and makes the switch throw NullPointerException.
     */
    public void setState(State state) {
        if (state != this.state) {
            switch(state) {
                case Paused:
                    this.btnCenter.setImageDrawable(this.centerPlay);
                    break;
                case Playing:
                    this.btnCenter.setImageDrawable(this.centerPause);
                    break;
                default:
                    break;
            }
            this.state = state;
        }
    }

    public void setSpritzControlsListener(SpritzControlsListener spritzControlsListener) {
        this.spritzControlsListener = spritzControlsListener;
    }
    
    /**
     * Inflation must come before the findViewById calls, since the buttons only exist once the
     * layout is inside this view.
     */
    protected void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_spritz_controls, this);

        // Give the controls layout
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // Build the colorizing factory for the button images
        ColorizedStateListDrawableFactory sldFactory = new ColorizedStateListDrawableFactory();
        // The same pressed-color resource is registered for both the pressed and the activated
        // states, so the two states look the same.
        sldFactory.addStateColor( new int[] {android.R.attr.state_pressed}, getResources().getColor(R.color.view_spritz_controls_state_pressed_color));
        sldFactory.addStateColor(new int[] {android.R.attr.state_activated}, getResources().getColor(R.color.view_spritz_controls_state_pressed_color));
        
        // The center button
        this.btnCenter = this.findViewById(R.id.btn_center);
        // The layout-supplied image is replaced with a factory-built drawable derived from it. The
        // other five buttons below get the same treatment.
        this.btnCenter.setImageDrawable(sldFactory.build(btnCenter.getDrawable()));
        this.btnCenter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonCenterClick(v);
            }
        });

        // The down button
        this.btnDown = this.findViewById(R.id.btn_down);
        this.btnDown.setImageDrawable(sldFactory.build(btnDown.getDrawable()));
        this.btnDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonDownClick(v);
            }
        });

        // The left button
        this.btnLeft = this.findViewById(R.id.btn_left);
        this.btnLeft.setImageDrawable(sldFactory.build(btnLeft.getDrawable()));
        this.btnLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonLeftClick(v);
            }
        });

        // The right button
        this.btnRight = this.findViewById(R.id.btn_right);
        this.btnRight.setImageDrawable(sldFactory.build(btnRight.getDrawable()));
        this.btnRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonRightClick(v);
            }
        });

        // The rewind button
        this.btnRewind = this.findViewById(R.id.btn_rewind);
        this.btnRewind.setImageDrawable(sldFactory.build(btnRewind.getDrawable()));
        this.btnRewind.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonRewindClick(v);
            }
        });

        // The media button
        this.btnMedia = this.findViewById(R.id.btn_media);
        this.btnMedia.setImageDrawable(sldFactory.build(btnMedia.getDrawable()));
        this.btnMedia.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonMediaClick(v);
            }
        });

        // Setup the colorized images needed swapped
        this.centerPause = sldFactory.build(getResources().getDrawable(R.drawable.controller_center_pause));
        this.centerPlay  = sldFactory.build(getResources().getDrawable(R.drawable.controller_center_play));

        // This must follow the two builds above. Otherwise the Playing branch would install
        // centerPause before it had been assigned.
        setState(State.Playing);
    }

    /**
     * This override and the next two only defer to LinearLayout and add no behavior.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw( canvas );
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Clicking does not toggle this.state or the icon. The owner has to call setState after
     * handling onPausePlay.
     */
    private void onButtonCenterClick(View v) {
        if( this.spritzControlsListener != null ) {
            this.spritzControlsListener.onPausePlay(this);
        }
    }

    private void onButtonDownClick(View v) {
        if( this.spritzControlsListener != null ) {
            this.spritzControlsListener.onExit(this);
        }
    }

    private void onButtonLeftClick(View v) {
        if( this.spritzControlsListener != null ) {
            this.spritzControlsListener.onBack(this);
        }
    }

    private void onButtonRightClick(View v) {
        if( this.spritzControlsListener != null ) {
            this.spritzControlsListener.onForward(this);
        }
    }

    private void onButtonRewindClick(View v) {
        if( this.spritzControlsListener != null ) {
            this.spritzControlsListener.onRewind(this);
        }
    }

    private void onButtonMediaClick(View v) {
        if( this.spritzControlsListener != null ) {
            this.spritzControlsListener.onShowMedia(this);
        }
    }
}
