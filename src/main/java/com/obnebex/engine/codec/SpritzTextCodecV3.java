/*
 * Third format: word texts go in stream 0 and hex packed timing values in stream 1, whose first
 * entry is a preamble of magic number, segment count, locale and engine version, so stream 1 is
 * one entry longer than stream 0. The packed layout and flag bits match V2's. canDecode recognises
 * the format by the preamble at the head of stream 1, and decode checks both stream lengths
 * against the preamble count before unpacking each word.
 */
package com.obnebex.engine.codec;

import com.obnebex.common.util.LocaleUtil;
import com.obnebex.engine.SpritzText;
import com.obnebex.engine.TimedWord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpritzTextCodecV3 implements SpritzTextCodec {

    public static final String MAGIC_NUMBER_V3 = "AAAC";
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
        // This format needs two streams, so a container reporting fewer is refused before any
        // stream is read.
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
                // Only the preamble prefix is checked here; stream lengths are validated in
                // decode.
                canDecode = ((String) times.get(0)).startsWith(MAGIC_NUMBER_V3 + ',');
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
        // split drops trailing empty fields, so an empty engine version leaves three parts and
        // fails the check below.
        String[] preambleParts = preamble.split(",");
        if (preambleParts.length < 4) {
            throw new RuntimeException("Invalid preamble");
        }
        if (!preambleParts[0].equals(MAGIC_NUMBER_V3)) {
            throw new RuntimeException("Unrecognized encoding");
        }
        int segmentCount = Integer.parseInt(preambleParts[1]);
        // A preamble count that disagrees with the streams is rejected even when the two streams
        // agree with each other.
        if (segments.size() != segmentCount || times.size() - 1 != segmentCount) {
            throw new RuntimeException("Invalid data length");
        }
        Locale locale;
        if ("null".equals(preambleParts[2])) {
            locale = null;
        } else {
            locale = LocaleUtil.parseLocale(preambleParts[2]);
        }
        String engineVersion = preambleParts[3];
        int rawWordCount = 0;
        List<TimedWord> words = new ArrayList<TimedWord>(segmentCount);
        for (int i = 0; i < segments.size(); i++) {
            String segment = (String) segments.get(i);
            // Index i+1 because entry 0 of times is the preamble.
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
            // Fields come off the low end in reverse of encode's order: flags, then multiplier,
            // ORP and position.
            data >>= 3;
            int multiplier = (int) (data & MAX_MULTIPLIER);
            data >>= 14;
            int orp = (int) (data & MAX_ORP);
            data >>= 4;
            int position = (int) (data & MAX_POSITION);
            if (!segment.isEmpty()) {
                rawWordCount++;
            }
            words.add(new TimedWord(segment, orp, multiplier, position, wordFlags));
        }
        // This format stores no word totals, so both come from the count of non-empty segments.
        return new SpritzText(words, locale, rawWordCount, rawWordCount, engineVersion);
    }

    @Override
    public SpritzTextContainer encode(SpritzText spritzText) {
        StringBuilder preamble = new StringBuilder();
        List<TimedWord> words = spritzText.getWords();
        preamble.append(MAGIC_NUMBER_V3).append(',');
        preamble.append(words.size()).append(',');
        preamble.append(spritzText.getLocale() == null ? "null" : spritzText.getLocale().toString()).append(',');
        preamble.append(spritzText.getEngineVersion());
        List<Object> segments = new ArrayList<Object>(words.size());
        // One extra slot for the preamble at index 0.
        List<Object> times = new ArrayList<Object>(words.size() + 1);
        times.add(preamble.toString());
        for (int i = 0; i < words.size(); i++) {
            TimedWord word = words.get(i);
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
            // Example: position 3, ORP 0, multiplier 1 and no flags give ((3<<4)<<14|1)<<3 =
            // 6291464, written as hex 600008.
            data <<= 4;
            data |= word.getOrp() & MAX_ORP;
            data <<= 14;
            data |= word.getMultiplier() & MAX_MULTIPLIER;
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
            // Appending to both lists in the same step keeps segment i aligned with times entry
            // i+1.
            segments.add(word.getWord());
            times.add(Long.toHexString(data));
        }
        // Both streams are set here, which is what canDecode requires.
        SpritzTextContainerV2 container = new SpritzTextContainerV2();
        container.setSd0(segments);
        container.setSd1(times);
        return container;
    }

}
