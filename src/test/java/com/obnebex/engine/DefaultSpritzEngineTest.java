/*
 * Checks that parsing through the factory engine yields a fixed list of timed words, totals that
 * match the ParseContext counters and ORPs equal to the engine's own, then walks sentence starts
 * forward and back by count.
 */
package com.obnebex.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obnebex.engine.factory.SpritzEngineFactory;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class DefaultSpritzEngineTest {

	private static final String TEXT = "Hello, reading world. It works!\n\n(Antidisestablishment) \u2014 end";

	@Test
	public void loadParsesWordsThroughTheFactoryEngine() {
		SpritzText text = new SpritzText();
		ParseContext context = new ParseContext();
		text.load(new StringReader(TEXT), Locale.US, context);

		assertEquals(
				"[{\"Hello,\", 0, 1, 50, paragraphStart, sentenceStart}, {\"reading\", 7, 2, 0},"
				+ " {\"world.\", 15, 1, 100}, {\"It\", 22, 0, 0, sentenceStart}, {\"works!\", 25, 1, 200},"
				+ " {\"(Antidisest\", 33, 3, 30, paragraphStart, sentenceStart}, {\"ablishment)\", 44, 2, 30},"
				+ " {\"\u2014\", 56, 0, 50}, {\"end\", 58, 1, 0}]",
				text.getWords().toString());
		assertEquals(Locale.US, text.getLocale());
		assertEquals(8, text.getRawWordCount());
		assertEquals(7, text.getWordCount());
		assertEquals(SpritzEngineFactory.getInstance().getVersion(), text.getEngineVersion());
		// 9 words at 100 plus 60 for the long segments; pauses 50 + 100 + 100 (+100 paragraph) + 50.
		assertEquals(960, text.getWordDuration());
		assertEquals(400, text.getPauseDuration());
		assertEquals(8, context.getRawWordCount());
		assertEquals(7, context.getWordCount());
		assertEquals(400, context.getPauseMultiplierSum());
		assertEquals(60, context.getWordMultiplierSum());
		// Each 11-character segment lands at index 11, while the whole word counts once at index
		// 20, its letters without the brackets.
		assertEquals(2, context.getSegmentLengths()[11]);
		assertEquals(1, context.getWordLengths()[20]);
		// Indexed by words per sentence: two sentences of two words, one of three.
		assertArrayEquals(new int[] {0, 0, 2, 1}, Arrays.copyOf(context.getSentenceLengths(), 4));
		for (TimedWord word : text.getWords()) {
			assertEquals(word.getOrp(), SpritzEngineFactory.getInstance().calculateORP(word.getWord(), Locale.US));
		}
	}

	@Test
	public void sentenceNavigation() {
		SpritzText text = SpritzEngineFactory.getInstance().parse(new StringReader("One two. Three four. Five."), Locale.US);
		// Words are One(0) two.(1) Three(2) four.(3) Five.(4): from index 1 the first later
		// sentence start is 2, the second 4, and no third exists, giving -1; backward from 3 the
		// starts are 2, then 0.
		assertEquals(2, text.getNextSentenceStart(1, 1));
		assertEquals(4, text.getNextSentenceStart(1, 2));
		assertEquals(-1, text.getNextSentenceStart(1, 3));
		assertEquals(2, text.getPreviousSentenceStart(3, 1));
		assertEquals(0, text.getPreviousSentenceStart(3, 2));
	}
}
