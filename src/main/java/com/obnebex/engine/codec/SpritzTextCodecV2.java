/*
 * Second format: stream 0 begins with a comma-separated preamble of magic number, word count,
 * locale and engine version, followed by two strings per word, a hex packed long and the word
 * text. encode packs position, ORP, multiplier and three flags into one long; decode unpacks the
 * fields in reverse order and maps this format's flag bits onto TimedWord's flag constants.
 * canDecode keys only on the preamble prefix, while decode checks the element count against the
 * preamble's word count.
 */
package com.obnebex.engine.codec;

import com.obnebex.common.util.LocaleUtil;
import com.obnebex.engine.SpritzText;
import com.obnebex.engine.TimedWord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpritzTextCodecV2 implements SpritzTextCodec {

    public static final String MAGIC_NUMBER_V2 = "AAAB";
    /**
     * Field widths of the packed value: 30 bits of position, 4 of ORP and 14 of multiplier, which
     * with 3 flag bits fill 51 bits of the long.
     */
    public static final int MAX_POSITION = (1 << 30) - 1;
    public static final int MAX_ORP = (1 << 4) - 1;
    public static final int MAX_MULTIPLIER = (1 << 14) - 1;
    /**
     * Flag bits in the low three bits of the packed value; bold and sentence start swap places
     * compared with V1, and decode translates them to TimedWord's flags.
     */
    public static final long FLAG_SENTENCE_START = 0x2;
    public static final long FLAG_BOLD = 0x1;
    public static final long FLAG_PARAGRAPH_START = 0x4;
    public static final long FLAG_MASK = 0x7;

    @Override
    public boolean canDecode(SpritzTextContainer container) {
        boolean canDecode;
        if (container.getStreamCount() == 0) {
            canDecode = false;
        } else {
            List<Object> encoded = container.getStream(0);
            if (encoded == null
                    || encoded.size() == 0
                    || !(encoded.get(0) instanceof String)) {
                canDecode = false;
            } else {
                // The comma after the magic number stops a longer first field that merely begins
                // with it from matching.
                canDecode = ((String) encoded.get(0)).startsWith(MAGIC_NUMBER_V2 + ',');
            }
        }
        return canDecode;
    }

    @Override
    public SpritzText decode(SpritzTextContainer container) {
        List<Object> encoded = container.getStream(0);
        if (encoded.size() == 0) {
            throw new RuntimeException("There must be at least a single element in the encoded array");
        }
        String preamble = (String) encoded.get(0);
        // split drops trailing empty fields, so an empty engine version leaves three parts and is
        // rejected as an invalid preamble.
        String[] preambleParts = preamble.split(",");
        if (preambleParts.length < 4) {
            throw new RuntimeException("Invalid preamble");
        }
        if (!preambleParts[0].equals(MAGIC_NUMBER_V2)) {
            throw new RuntimeException("Unrecognized encoding");
        }
        int wordCount = Integer.parseInt(preambleParts[1]);
        // Example: a word count of 2 needs 1 + 2*2 = 5 elements, the preamble plus a data and text
        // pair per word.
        if (encoded.size() != (wordCount * 2) + 1) {
            throw new RuntimeException("Invalid data length");
        }
        Locale locale;
        // The literal string null is what encode writes when the text has no locale.
        if ("null".equals(preambleParts[2])) {
            locale = null;
        } else {
            locale = LocaleUtil.parseLocale(preambleParts[2]);
        }
        String engineVersion = preambleParts[3];
        int rawWordCount = 0;
        List<TimedWord> words = new ArrayList<TimedWord>(wordCount);
        for (int i = 1; i < encoded.size(); i += 2) {
            String dataString = (String) encoded.get(i);
            // The packed value uses at most 51 bits, so its hex form parses into a signed long
            // without overflow.
            long data = Long.parseLong(dataString, 16);
            String word = (String) encoded.get(i + 1);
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
            // Fields are taken from the low end upward, reversing encode's order: flags, then
            // multiplier, ORP and position.
            data >>= 3;
            int multiplier = (int) (data & MAX_MULTIPLIER);
            data >>= 14;
            int orp = (int) (data & MAX_ORP);
            data >>= 4;
            int position = (int) (data & MAX_POSITION);
            // Empty words stay in the list but count toward neither word total.
            if (!word.isEmpty()) {
                rawWordCount++;
            }
            words.add(new TimedWord(word, orp, multiplier, position, wordFlags));
        }
        return new SpritzText(words, locale, rawWordCount, rawWordCount, engineVersion);
    }

    @Override
    public SpritzTextContainer encode(SpritzText spritzText) {
        StringBuilder preamble = new StringBuilder();
        List<TimedWord> words = spritzText.getWords();
        preamble.append(MAGIC_NUMBER_V2).append(',');
        preamble.append(words.size()).append(',');
        preamble.append(spritzText.getLocale() == null ? "null" : spritzText.getLocale().toString()).append(',');
        preamble.append(spritzText.getEngineVersion());
        List<Object> encoded = new ArrayList<Object>(words.size() * 2 + 1);
        encoded.add(preamble.toString());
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
            // Example: position 1, ORP 2, multiplier 100 and bold give ((1<<4|2)<<14|100)<<3|1 =
            // 2360097, written as hex 240321.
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
            // Long.toHexString writes lowercase digits with no leading zeros, which Long.parseLong
            // with radix 16 reads back in decode.
            encoded.add(Long.toHexString(data));
            encoded.add(word.getWord());
        }
        // Everything goes into stream 0; stream 1 is left null.
        SpritzTextContainerV2 container = new SpritzTextContainerV2();
        container.setSd0(encoded);
        return container;
    }

}
