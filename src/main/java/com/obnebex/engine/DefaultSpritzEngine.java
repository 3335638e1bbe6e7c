package com.obnebex.engine;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The local engine. Text is split at white space into raw words; a raw word longer than
 * MAX_SEGMENT_LENGTH is cut into near-equal segments, and every segment becomes a TimedWord at
 * its own character position. Multipliers are extra time in percent of the standard delay: long
 * segments get a word multiplier, the last segment of a raw word a pause multiplier for its
 * closing punctuation, and the last word of a paragraph an extra pause. A blank line starts a
 * paragraph; the word after a sentence end or a paragraph break starts a sentence.
 */
public class DefaultSpritzEngine implements SpritzEngine {

	private static final String VERSION = "1.0.0";
	private static final int MAX_SEGMENT_LENGTH = 13;
	private static final int LONG_SEGMENT_LENGTH = 8;
	private static final int LONG_SEGMENT_STEP = 10;
	private static final int CLAUSE_PAUSE = 50;
	private static final int SENTENCE_PAUSE = 100;
	private static final int PARAGRAPH_PAUSE = 100;
	private static final String CLOSERS = ")]}\"'\u00bb\u201d\u2019";
	private static final String SENTENCE_ENDS = ".!?\u2026";
	private static final String CLAUSE_ENDS = ",;:\u2013\u2014";

	/**
	 * The ORP sits a little left of the middle of the letters, after any leading punctuation.
	 * Example: "hello" gives 1, "(reading" gives 3. A word without letters or digits gets its
	 * middle character.
	 */
	@Override
	public int calculateORP(String word, Locale locale) {

		int lead = 0;
		while (lead < word.length() && !Character.isLetterOrDigit(word.charAt(lead))) {
			lead++;
		}
		if (lead == word.length()) {
			return Math.max(0, (word.length() - 1) / 2);
		}
		int end = word.length();
		while (!Character.isLetterOrDigit(word.charAt(end - 1))) {
			end--;
		}
		return lead + (end - lead + 1) / 4;
	}

	@Override
	public SpritzText parse(Reader src, Locale locale) {

		return parse(src, locale, new ParseContext());
	}

	@Override
	public SpritzText parse(Reader src, Locale locale, ParseContext context) {

		String text = readAll(src);
		List<TimedWord> words = new ArrayList<TimedWord>();
		int rawWordCount = 0;
		int wordCount = 0;
		long wordSum = 0;
		long pauseSum = 0;
		int sentenceLength = 0;
		boolean sentenceStart = true;
		context.setParagraphStart(true);

		int index = 0;
		while (index < text.length()) {
			int start = index;
			int newlines = 0;
			while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
				if (text.charAt(start) == '\n') {
					newlines++;
				}
				start++;
			}
			if (newlines > 1 && !words.isEmpty()) {
				// A blank line ends the paragraph, and with it any open sentence.
				TimedWord last = words.get(words.size() - 1);
				last.setMultiplier(last.getMultiplier() + PARAGRAPH_PAUSE);
				pauseSum += PARAGRAPH_PAUSE;
				context.sumPauseMultiplier(PARAGRAPH_PAUSE);
				context.setParagraphStart(true);
				if (!sentenceStart) {
					context.trackSentenceLength(sentenceLength);
					sentenceLength = 0;
					sentenceStart = true;
				}
			}
			if (start == text.length()) {
				break;
			}
			int end = start;
			while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
				end++;
			}
			String rawWord = text.substring(start, end);
			index = end;

			rawWordCount++;
			context.trackRawWordCount();
			context.trackRawWordLength(rawWord.length());
			int letters = countLettersOrDigits(rawWord);
			if (letters > 0) {
				wordCount++;
				context.trackWordCount();
				context.trackWordLength(letters);
				sentenceLength++;
			}
			int pause = pauseFor(rawWord);
			int flags = (sentenceStart ? TimedWord.FLAG_SENTENCE_START : 0)
					| (context.isParagraphStart() ? TimedWord.FLAG_PARAGRAPH_START : 0);
			int segments = (rawWord.length() + MAX_SEGMENT_LENGTH - 1) / MAX_SEGMENT_LENGTH;
			for (int i = 0; i < segments; i++) {
				int from = rawWord.length() * i / segments;
				String segment = rawWord.substring(from, rawWord.length() * (i + 1) / segments);
				context.trackSegmentLength(segment.length());
				int multiplier = Math.max(0, segment.length() - LONG_SEGMENT_LENGTH) * LONG_SEGMENT_STEP;
				wordSum += multiplier;
				context.sumWordMultiplier(multiplier);
				if (i == segments - 1) {
					multiplier += pause;
					pauseSum += pause;
					context.sumPauseMultiplier(pause);
				}
				words.add(new TimedWord(segment, calculateORP(segment, locale), multiplier, start + from,
						i == 0 ? flags : 0));
			}
			context.setParagraphStart(false);
			sentenceStart = pause == SENTENCE_PAUSE;
			if (sentenceStart) {
				context.trackSentenceLength(sentenceLength);
				sentenceLength = 0;
			}
		}
		if (!sentenceStart) {
			context.trackSentenceLength(sentenceLength);
		}

		// Durations are in hundredths of a standard delay. A correction scales the standard delay
		// so the text (all of it, or its words without pauses) lasts as long as its raw words read
		// plainly.
		long wordDuration = words.size() * 100L + wordSum;
		float defaultCorrection = words.isEmpty() ? 1f : rawWordCount * 100f / (wordDuration + pauseSum);
		float displayCorrection = words.isEmpty() ? 1f : rawWordCount * 100f / wordDuration;
		return new SpritzText(words, locale, rawWordCount, wordCount, VERSION, wordDuration, pauseSum,
				displayCorrection, defaultCorrection);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	private static String readAll(Reader src) {

		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		try {
			int read;
			while ((read = src.read(buffer)) != -1) {
				text.append(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new RuntimeException("Unable to read text", e);
		}
		return text.toString();
	}

	private static int countLettersOrDigits(String rawWord) {

		int count = 0;
		for (int i = 0; i < rawWord.length(); i++) {
			if (Character.isLetterOrDigit(rawWord.charAt(i))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Looks at the last character before any closing quotes or brackets. Example: "end.)" gives
	 * SENTENCE_PAUSE, "so," gives CLAUSE_PAUSE.
	 */
	private static int pauseFor(String rawWord) {

		int last = rawWord.length() - 1;
		while (last > 0 && CLOSERS.indexOf(rawWord.charAt(last)) >= 0) {
			last--;
		}
		char c = rawWord.charAt(last);
		if (SENTENCE_ENDS.indexOf(c) >= 0) {
			return SENTENCE_PAUSE;
		}
		return CLAUSE_ENDS.indexOf(c) >= 0 ? CLAUSE_PAUSE : 0;
	}
}
