/*
 * Oldest format: stream 0 holds three entries per word, a packed int of position and two flags,
 * the multiplier, and the word text. decode does not read an ORP or locale from the data; it
 * recomputes each word's ORP through the engine with a fixed US locale and sets a fixed engine
 * version string.
 */
package com.obnebex.engine.codec;

import com.obnebex.engine.SpritzEngine;
import com.obnebex.engine.SpritzText;
import com.obnebex.engine.TimedWord;
import com.obnebex.engine.factory.SpritzEngineFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpritzTextCodecV1 implements SpritzTextCodec {

    /**
     * Largest position that still fits in an int after the two-bit shift below, that is 2^30-1.
     */
    public static final int MAX_POSITION = (1 << 30) - 1;
    public static final int FLAG_BOLD = 0x2;
    public static final int FLAG_SENTENCE_START = 0x1;

    @Override
    public SpritzTextContainer encode(SpritzText spritzText) {
        List<TimedWord> words = spritzText.getWords();
        List<Object> compact = new ArrayList<Object>(words.size() * 3);
        for (int i = 0; i < words.size(); i++) {
            TimedWord timedWord = words.get(i);
            int positionAndFlags = timedWord.getPosition();
            // A larger position would lose its top bits in the shift, so it is rejected here.
            if (positionAndFlags > MAX_POSITION) {
                throw new RuntimeException("Position exceeds 30-bit limit");
            }
            // Position in the upper 30 bits, flags in the lower 2 bits
            positionAndFlags <<= 2;
            if (timedWord.isSentenceStart()) {
                positionAndFlags |= FLAG_SENTENCE_START;
            }
            if (timedWord.isBold()) {
                positionAndFlags |= FLAG_BOLD;
            }
            // Example: position 5 with sentence start and bold packs as (5<<2)|1|2 = 23.
            compact.add(positionAndFlags);
            compact.add(timedWord.getMultiplier());
            compact.add(timedWord.getWord());
        }
        // Only stream 0 is set; stream 1 of the container stays null.
        SpritzTextContainerV2 container = new SpritzTextContainerV2();
        container.setSd0(compact);
        return container;
    }


    @Override
    public SpritzText decode(SpritzTextContainer container) {
        // Elements are cast directly to Integer and String, so a mismatched element throws
        // ClassCastException; canDecode checks only the first triple.
        List<Object> encoded = container.getStream(0);
        if (encoded.size() % 3 != 0) {
            throw new IllegalArgumentException("Invalid list length");
        }
        Locale locale = Locale.US;
        SpritzEngine spritzEngine = SpritzEngineFactory.getInstance();
        List<TimedWord> words = new ArrayList<TimedWord>(encoded.size() / 3);
        int rawWordCount = 0;
        for (int i = 0; i < encoded.size(); i += 3) {
            int positionAndFlags = (Integer) encoded.get(i);
            int multiplier = (Integer) encoded.get(i + 1);
            String word = (String) encoded.get(i + 2);
            // Example: 23 splits into flags 3 and position 5; the unsigned shift keeps the
            // position non-negative, and the two flag bits go to TimedWord as they are.
            int flags = positionAndFlags & 0x3;
            int position = positionAndFlags >>> 2;
            // ORP is not stored in this format, so it is recalculated for every word.
            int orp = spritzEngine.calculateORP(word, locale);
            // Empty words stay in the list but are not counted, and this one count fills both word
            // totals.
            if (!word.isEmpty()) {
                rawWordCount++;
            }
            words.add(new TimedWord(word, orp, multiplier, position, flags));
        }
        return new SpritzText(words, locale, rawWordCount, rawWordCount, "1.0.3");
    }

    @Override
    public boolean canDecode(SpritzTextContainer container) {
        boolean canDecode = true;
        if (container.getStreamCount() == 0) {
            canDecode = false;
        } else {
            List<Object> encoded = container.getStream(0);
            if (encoded == null
                    || encoded.isEmpty()
                    || encoded.size() % 3 != 0
                    || !(encoded.get(0) instanceof Integer)
                    || !(encoded.get(1) instanceof Integer)
                    || !(encoded.get(2) instanceof String)) {
                canDecode = false;
            }
        }
        return canDecode;
    }
}
