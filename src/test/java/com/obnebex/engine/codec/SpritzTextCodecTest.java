/*
 * Round-trips one parsed two-paragraph UK text through each codec version and checks that
 * CodecFactory recognises the container each encoder produces; V2 to V4 must keep the words,
 * locale and engine version, V4 also the counts, durations and time corrections, while V1 keeps
 * less.
 */
package com.obnebex.engine.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.obnebex.engine.SpritzText;
import com.obnebex.engine.TimedWord;
import com.obnebex.engine.factory.SpritzEngineFactory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class SpritzTextCodecTest {

	private final SpritzText text = SpritzEngineFactory.getInstance().parse(
			new StringReader("First words, then more.\n\nA second paragraph with incomprehensibilities!"), Locale.UK);

	@Test
	public void newerCodecsRoundTripEveryField() {
		for (SpritzTextCodec codec : new SpritzTextCodec[] {new SpritzTextCodecV2(), new SpritzTextCodecV3(), new SpritzTextCodecV4()}) {
			SpritzText back = roundTrip(codec);
			assertEquals(text.getWords().toString(), back.getWords().toString());
			assertEquals(Locale.UK, back.getLocale());
			assertEquals(text.getEngineVersion(), back.getEngineVersion());
		}
		SpritzText v4 = roundTrip(new SpritzTextCodecV4());
		assertEquals(text.getRawWordCount(), v4.getRawWordCount());
		assertEquals(text.getWordDuration(), v4.getWordDuration());
		assertEquals(text.getPauseDuration(), v4.getPauseDuration());
		assertEquals(text.getDefaultTimeCorrection(), v4.getDefaultTimeCorrection(), 0f);
		assertEquals(text.getDisplayTimeCorrection(), v4.getDisplayTimeCorrection(), 0f);
	}

	@Test
	public void v1KeepsPositionsFlagsAndMultipliersAndTakesOrpsFromTheEngine() {
		List<String> expected = new ArrayList<String>();
		for (TimedWord word : text.getWords()) {
			// V1 keeps only the sentence-start and bold flags, so the paragraph-start flag is
			// masked out of the expected words.
			expected.add(new TimedWord(word.getWord(), word.getOrp(), word.getMultiplier(), word.getPosition(),
					word.getFlags() & (TimedWord.FLAG_SENTENCE_START | TimedWord.FLAG_BOLD)).toString());
		}
		SpritzText back = roundTrip(new SpritzTextCodecV1());
		assertEquals(expected.toString(), back.getWords().toString());
		// The locale comes back as US although the text was parsed as UK.
		assertEquals(Locale.US, back.getLocale());
	}

	/** Encodes with the codec, then loads through CodecFactory, which must pick the same codec. */
	private SpritzText roundTrip(SpritzTextCodec codec) {
		SpritzTextContainer container = codec.encode(text);
		// getCodec has to tell the format from the container alone, so each encoder's output must
		// map back to its own class.
		assertSame(codec.getClass(), CodecFactory.getCodec(container).getClass());
		SpritzText back = new SpritzText();
		back.load(container);
		return back;
	}
}
