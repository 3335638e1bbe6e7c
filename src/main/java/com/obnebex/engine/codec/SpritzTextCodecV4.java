/*
 * Fourth format, laid out like V3 with segments in stream 0 and hex packed timing values in stream
 * 1 after a preamble, but the preamble carries ten comma-separated fields: magic number, segment
 * count, raw word count, word count, locale, engine version, word duration, pause duration,
 * display correction and default correction. decode reads the word totals and timing settings from
 * the preamble instead of deriving them and passes them to the nine-argument SpritzText
 * constructor. Per-word packing and flag bits are the same as in V2 and V3.
 */
package com.obnebex.engine.codec;

import com.obnebex.common.util.LocaleUtil;
import com.obnebex.engine.SpritzText;
import com.obnebex.engine.TimedWord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpritzTextCodecV4 implements SpritzTextCodec {

    public static final String MAGIC_NUMBER = "AAAD";
    /**
     * Same field widths and flag bits as V2 and V3, so one packed value reads the same under all
     * three.
     */
    public static final int MAX_POSITION = (1 << 30) - 1;
    public static final int MAX_ORP = (1 << 4) - 1;
    public static final int MAX_MULTIPLIER = (1 << 14) - 1;
    public static final long FLAG_SENTENCE_START = 0x2;
    public static final long FLAG_BOLD = 0x1;
    public static final long FLAG_PARAGRAPH_START = 0x4;
    public static final long FLAG_MASK = 0x7;

    @Override
    public boolean canDecode(SpritzTextContainer container) {
        boolean canDecode;
        if (container.getStreamCount() < 2) {
            canDecode = false;
        } else {
            List<Object> segments = container.getStream(0);
            List<Object> times = container.getStream(1);
            if (segments == null
                    || segments.size() == 0
                    || !(segments.get(0) instanceof String)
                    || times == null
                    || times.size() == 0
                    || !(times.get(0) instanceof String)) {
                canDecode = false;
            } else {
                // Only the magic prefix is checked here; decode demands exactly ten preamble
                // fields.
                canDecode = ((String) times.get(0)).startsWith(MAGIC_NUMBER + ',');
            }
        }
        return canDecode;
    }

    @Override
    public SpritzText decode(SpritzTextContainer container) {
        List<Object> segments = container.getStream(0);
        List<Object> times = container.getStream(1);
        if (segments.size() == 0) {
            throw new RuntimeException("There must be at least a single segment");
        }
        if (times.size() == 0) {
            throw new RuntimeException("There must be at least 2 times");
        }
        // Example: three segments need four entries in times, the preamble plus one per segment.
        if (segments.size() != times.size() - 1) {
            throw new RuntimeException("Stream format error");
        }
        String preamble = (String) times.get(0);
        String[] preambleParts = preamble.split(",");
        // Exactly ten fields are required, so a locale or engine version containing a comma shifts
        // the count and is rejected.
        if (preambleParts.length != 10) {
            throw new RuntimeException("Invalid preamble");
        }
        if (!preambleParts[0].equals(MAGIC_NUMBER)) {
            throw new RuntimeException("Unrecognized encoding");
        }
        int segmentCount = Integer.parseInt(preambleParts[1]);
        if (segments.size() != segmentCount || times.size() - 1 != segmentCount) {
            throw new RuntimeException("Invalid data length");
        }
        // Word totals are read as stored rather than counted from non-empty segments as in V2 and
        // V3.
        int rawWordCount = Integer.parseInt(preambleParts[2]);
        int wordCount = Integer.parseInt(preambleParts[3]);
        Locale locale;
        if ("null".equals(preambleParts[4])) {
            locale = null;
        } else {
            locale = LocaleUtil.parseLocale(preambleParts[4]);
        }
        String engineVersion = preambleParts[5];
        // Durations and corrections are parsed from text, so a non-numeric field throws
        // NumberFormatException.
        long wordDuration = Long.parseLong(preambleParts[6]);
        long pauseDuration = Long.parseLong(preambleParts[7]);
        float displayCorrection = Float.parseFloat(preambleParts[8]);
        float defaultCorrection = Float.parseFloat(preambleParts[9]);
        List<TimedWord> words = new ArrayList<TimedWord>(segmentCount);
        for (int i = 0; i < segments.size(); i++) {
            String segment = (String) segments.get(i);
            // Index i+1 skips the preamble in entry 0.
            String timeString = (String) times.get(i + 1);
            long data = Long.parseLong(timeString, 16);
            long sourceFlags = data & FLAG_MASK;
            int wordFlags = 0;
            if ((FLAG_BOLD & sourceFlags) != 0) {
                wordFlags |= TimedWord.FLAG_BOLD;
            }
            if ((FLAG_SENTENCE_START & sourceFlags) != 0) {
                wordFlags |= TimedWord.FLAG_SENTENCE_START;
            }
            if ((FLAG_PARAGRAPH_START & sourceFlags) != 0) {
                wordFlags |= TimedWord.FLAG_PARAGRAPH_START;
            }
            // Unpacking runs from the low bits up: flags, multiplier, ORP, then position.
            data >>= 3;
            int multiplier = (int) (data & MAX_MULTIPLIER);
            data >>= 14;
            int orp = (int) (data & MAX_ORP);
            data >>= 4;
            int position = (int) (data & MAX_POSITION);
            words.add(new TimedWord(segment, orp, multiplier, position, wordFlags));
        }
        return new SpritzText(words, locale, rawWordCount, wordCount, engineVersion, wordDuration, pauseDuration, displayCorrection, defaultCorrection);
    }

    @Override
    public SpritzTextContainer encode(SpritzText spritzText) {
        StringBuilder preamble = new StringBuilder();
        List<TimedWord> words = spritzText.getWords();
        preamble.append(MAGIC_NUMBER).append(',');
        // Field order must match the indices decode reads: 1 segment count, 2 raw word count, 3
        // word count, 4 locale, 5 engine version, 6 to 9 durations and corrections.
        preamble.append(words.size()).append(',');
        preamble.append(spritzText.getRawWordCount()).append(',');
        preamble.append(spritzText.getWordCount()).append(',');
        // A missing locale is written as the literal null, which decode turns back into a null
        // locale.
        preamble.append(spritzText.getLocale() == null ? "null" : spritzText.getLocale().toString()).append(',');
        preamble.append(spritzText.getEngineVersion()).append(',');
        preamble.append(spritzText.getWordDuration()).append(',');
        preamble.append(spritzText.getPauseDuration()).append(',');
        preamble.append(spritzText.getDisplayTimeCorrection()).append(',');
        // The last field has no trailing comma, which keeps the split in decode at exactly ten
        // parts.
        preamble.append(spritzText.getDefaultTimeCorrection());
        List<Object> segments = new ArrayList<Object>(words.size());
        List<Object> times = new ArrayList<Object>(words.size() + 1);
        times.add(preamble.toString());
        for (int i = 0; i < words.size(); i++) {
            TimedWord word = words.get(i);
            // Only upper bounds are checked; the masks below cut every field to its width.
            if (word.getPosition() > MAX_POSITION) {
                throw new RuntimeException("Position exceeds 30-bit limit");
            }
            if (word.getOrp() > MAX_ORP) {
                throw new RuntimeException("ORP exceeds 4-bit limit");
            }
            if (word.getMultiplier() > MAX_MULTIPLIER) {
                throw new RuntimeException("Position exceeds 14-bit limit");
            }
            // Packed layout: position (30 bits) | ORP (4) | multiplier (14) | flags (3)
            long data = word.getPosition() & MAX_POSITION;
            data <<= 4;
            data |= word.getOrp() & MAX_ORP;
            data <<= 14;
            data |= word.getMultiplier() & MAX_MULTIPLIER;
            // Example: a word that starts both a paragraph and a sentence gets 4|2 = 6 in the low
            // three bits.
            data <<= 3;
            if (word.isParagraphStart()) {
                data |= FLAG_PARAGRAPH_START;
            }
            if (word.isSentenceStart()) {
                data |= FLAG_SENTENCE_START;
            }
            if (word.isBold()) {
                data |= FLAG_BOLD;
            }
            // Appending to both lists together keeps segment i aligned with times entry i+1.
            segments.add(word.getWord());
            times.add(Long.toHexString(data));
        }
        SpritzTextContainerV2 container = new SpritzTextContainerV2();
        container.setSd0(segments);
        // Both streams are filled, as canDecode and decode expect.
        container.setSd1(times);
        return container;
    }

}
