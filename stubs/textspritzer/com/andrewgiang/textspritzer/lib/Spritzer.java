// Stand-in for the text-view library com.andrewgiang.textspritzer.lib (not served by a registry):
// a small working replacement written from this project's callers.
package com.andrewgiang.textspritzer.lib;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * Shows a text one word at a time in a TextView, a word every 60000 / wpm milliseconds, and reports
 * when the last word has had its time.
 */
public class Spritzer {

    public interface OnCompletionListener {
        void onComplete();
    }

    private final TextView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String[] words = new String[0];
    private int next;
    private int wpm = 250;
    private boolean playing;
    private OnCompletionListener onCompletionListener;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (next < words.length) {
                view.setText(words[next++]);
                handler.postDelayed(this, 60000L / wpm);
            } else {
                playing = false;
                if (onCompletionListener != null) {
                    onCompletionListener.onComplete();
                }
            }
        }
    };

    public Spritzer(TextView view) {
        this.view = view;
    }

    /**
     * Stops playback and shows the first word of the new text.
     */
    public void setText(String text) {
        pause();
        String trimmed = text.trim();
        words = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
        next = 0;
        view.setText(words.length > 0 ? words[0] : "");
    }

    public void setWpm(int wpm) {
        this.wpm = wpm;
    }

    public int getWpm() {
        return wpm;
    }

    public void start() {
        if (!playing) {
            playing = true;
            handler.post(step);
        }
    }

    public void pause() {
        playing = false;
        handler.removeCallbacks(step);
    }

    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }
}
