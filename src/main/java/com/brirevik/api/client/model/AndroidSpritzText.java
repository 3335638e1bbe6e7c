package com.brirevik.api.client.model;

import com.obnebex.engine.SpritzText;
import com.obnebex.engine.TimedWord;

import java.io.Reader;
import java.util.List;
import java.util.Locale;

public class AndroidSpritzText extends SpritzText {

    private static final int MILLIS_PER_MINUTE = 1000 * 60;

    private float duration;

    private String plainText;

    public float getDuration() {
        return duration;
    }

    public String getPlainText() {
        return plainText;
    }

    /**
     * Duration and plain text are copied from the container, not recomputed from the words as the
     * Reader overload does.
     */
    public void load(AndroidSpritzTextContainerV2 container) {
        // This sets super properties
        super.load(container);

        this.duration = container.getDuration();
        this.plainText = container.getPlainText();
    }

    @Override
    public void load(Reader reader, Locale locale) {
        super.load(reader, locale);

        this.duration = 0.0f;

        // Duration is counted in standard delays: each word adds 1 plus multiplier/100. For
        // example, a word with multiplier 50 adds 1.5.
        final List<TimedWord> words = getWords();

        for (int i = 0; i < words.size(); i++) {

            // Every word has a one "standard" WPM delay.
            this.duration += 1.0f;
            // Multiplier words have an additional "standard" WPM delay multiplied by the
            // multiplier
            // value. (base 100)
            this.duration += (words.get(i).getMultiplier() / 100.0f);
        }
    }

    /**
     * Milliseconds per standard delay, so the whole text takes as long as rawWordCount plain words
     * at wpm. For example, wpm 300 gives 200 ms, and 100 raw words over duration 125 gives 160.
     */
    public long getStandardDelay(int wpm) {
        // according to WPM rate
        double delay = (double) MILLIS_PER_MINUTE / wpm;

        delay *= getRawWordCount();
        delay /= getDuration();

        return (long) delay;
    }
}
