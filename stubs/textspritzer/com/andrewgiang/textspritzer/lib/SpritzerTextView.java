// Stand-in for the text-view library com.andrewgiang.textspritzer.lib (not served by a registry):
// a small working replacement written from this project's callers.
package com.andrewgiang.textspritzer.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that plays a text word by word through a Spritzer, between two reticle lines.
 */
public class SpritzerTextView extends TextView {

    private final Spritzer spritzer = new Spritzer(this);
    private final Paint reticlePaint = new Paint();

    public SpritzerTextView(Context context) {
        super(context);
    }

    public SpritzerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpritzText(String text) {
        spritzer.setText(text);
    }

    public void setWpm(int wpm) {
        spritzer.setWpm(wpm);
    }

    public int getWpm() {
        return spritzer.getWpm();
    }

    public void play() {
        spritzer.start();
    }

    public void pause() {
        spritzer.pause();
    }

    public void setOnCompletionListener(Spritzer.OnCompletionListener listener) {
        spritzer.setOnCompletionListener(listener);
    }

    public void setReticleLineColor(int color) {
        reticlePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = getPaddingTop() / 2f;
        float bottom = getHeight() - getPaddingBottom() / 2f;
        float middle = getWidth() / 2f;
        canvas.drawLine(0, top, getWidth(), top, reticlePaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, reticlePaint);
        canvas.drawLine(middle, top, middle, top + getPaddingTop() / 2f, reticlePaint);
        canvas.drawLine(middle, bottom, middle, bottom - getPaddingBottom() / 2f, reticlePaint);
    }
}
