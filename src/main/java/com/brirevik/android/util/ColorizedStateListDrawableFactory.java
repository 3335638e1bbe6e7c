/*
 * Builds a StateListDrawable from one source drawable, adding for each registered state set a
 * bitmap copy tinted with that state's color. Entries keep registration order, and the untinted
 * source is added last under a wildcard state so it shows when no registered set matches.
 */
package com.brirevik.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import java.util.ArrayList;
import java.util.List;

public class ColorizedStateListDrawableFactory {

    /**
     * Order matters because StateListDrawable uses the first entry whose state set matches, so
     * earlier registrations win.
     */
    private List<StateConfig> configs = new ArrayList<StateConfig>();


    public ColorizedStateListDrawableFactory addStateColor(int[] state, int color) {
        StateConfig config = new StateConfig(state, color);
        configs.add(config);
        return this;
    }


    public StateListDrawable build(Drawable drawable) {
        StateListDrawable sld = new StateListDrawable();

        for (StateConfig config : configs) {
            Drawable colored = createDrawable(drawable, config.color);
            sld.addState(config.states, colored);
        }

        sld.addState(StateSet.WILD_CARD, drawable);

        return sld;
    }


    private Drawable createDrawable(Drawable drawable, int color) {
        // Needs a positive intrinsic width and height, because createBitmap throws for the -1 that
        // some drawables report.
        Bitmap bm = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        // SRC_ATOP paints the color only over the drawable's non-transparent pixels. The filter is
        // cleared afterwards because the same instance becomes the wildcard entry, though its
        // bounds stay changed.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        drawable.clearColorFilter();

        return new BitmapDrawable(bm);
    }


    private static class StateConfig {

        public int[] states;
        public int color;


        public StateConfig(int[] states, int color) {
            this.states = states;
            this.color = color;
        }

    }

}
