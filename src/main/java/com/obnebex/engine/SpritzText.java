package com.obnebex.engine;

import com.obnebex.engine.codec.CodecFactory;
import com.obnebex.engine.codec.SpritzTextCodec;
import com.obnebex.engine.codec.SpritzTextContainer;
import com.obnebex.engine.factory.SpritzEngineFactory;

import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The SpritzText is the in-memory representation of a spritz.txt corpus. It
 * can be loaded from an encoded container or parsed from a reader.
 */
public class SpritzText {

	/**
	 * Starts as an empty list, so size() and getWords() work on a SpritzText built with the
	 * no-argument constructor.
	 */
	private List<TimedWord> timedWords = Collections.emptyList();
	private Locale locale;
	private int rawWordCount;
	private int wordCount;
	private String engineVersion;
	private long wordDuration;
	private long pauseDuration;
	private float displayTimeCorrection;
	private float defaultTimeCorrection;

	public SpritzText() { }

	/**
	 * Creates a SpritzText from a list of TimedWords, without the duration and
	 * time correction fields.
	 */
	public SpritzText(List<TimedWord> timedWords, Locale locale, int rawWordCount, int wordCount, String engineVersion) {

		// The list is kept as given, so later changes made through the caller's reference are
		// visible here.
		this.timedWords = timedWords;
		this.locale = locale;
		this.rawWordCount = rawWordCount;
		this.wordCount = wordCount;
		this.engineVersion = engineVersion;
	}

	/**
	 * Creates a SpritzText from a list of TimedWords, including the duration
	 * and time correction fields.
	 */
	public SpritzText(List<TimedWord> timedWords, Locale locale, int rawWordCount, int wordCount, String engineVersion,
			long wordDuration, long pauseDuration, float displayTimeCorrection, float defaultTimeCorrection) {

		this(timedWords, locale, rawWordCount, wordCount, engineVersion);
		this.wordDuration = wordDuration;
		this.pauseDuration = pauseDuration;
		this.displayTimeCorrection = displayTimeCorrection;
		this.defaultTimeCorrection = defaultTimeCorrection;
	}

	/** This method is used to load a SpritzText from an encoded corpus. */
	public void load(SpritzTextContainer src) {

		// Replaces every field with the decoded values; nothing from the previous state is kept.
		SpritzTextCodec codec = CodecFactory.getCodec(src);
		SpritzText loaded = codec.decode(src);
		this.engineVersion = loaded.engineVersion;
		this.locale = loaded.locale;
		this.timedWords = loaded.timedWords;
		this.rawWordCount = loaded.rawWordCount;
		this.wordCount = loaded.wordCount;
		this.wordDuration = loaded.wordDuration;
		this.pauseDuration = loaded.pauseDuration;
		this.displayTimeCorrection = loaded.displayTimeCorrection;
		this.defaultTimeCorrection = loaded.defaultTimeCorrection;
	}

	/**
	 * This method is used to parse a SpritzText from the characters contained
	 * in a reader.
	 */
	public void load(Reader src, Locale locale) {

		load(src, locale, new ParseContext());
	}

	/**
	 * This method is used to parse a SpritzText from the characters contained
	 * in a reader.
	 */
	public void load(Reader src, Locale locale, ParseContext context) {

		SpritzEngine spritzEngine = SpritzEngineFactory.getInstance();
		// Replaces every field with the parsed values, including the durations and time
		// corrections.
		SpritzText loaded = spritzEngine.parse(src, locale, context);
		this.engineVersion = loaded.engineVersion;
		this.locale = loaded.locale;
		this.timedWords = loaded.timedWords;
		this.rawWordCount = loaded.rawWordCount;
		this.wordCount = loaded.wordCount;
		this.wordDuration = loaded.wordDuration;
		this.pauseDuration = loaded.pauseDuration;
		this.displayTimeCorrection = loaded.displayTimeCorrection;
		this.defaultTimeCorrection = loaded.defaultTimeCorrection;
	}

	/**
	 * This method is used for resolving a character position within the
	 * original text to the index of the corresponding word.
	 */
	public int findWordForCharacter(int charPosition) {

		if (charPosition < 0) {
			throw new IllegalArgumentException("charPosition must be zero or greater");
		}

		int wordIndex = 0;

		// A single-word text always resolves to word 0. An empty list ends up calling get(-1),
		// which throws.
		if (timedWords.size() != 1) {

			wordIndex = -1;

			// Finds the first word that starts after charPosition and returns the word before it.
			// Example: positions 0, 4, 9 and charPosition 5 give index 1. Word 0 is returned for
			// anything before word 1.
			for (int i = 1; i < timedWords.size(); i++) {
				TimedWord word = timedWords.get(i);
				if (word.getPosition() > charPosition) {
					wordIndex = i - 1;
					break;
				}
			}

			// charPosition is at or past the last word's position. Back up to the first of any
			// trailing words that share that position.
			if (wordIndex == -1) {
				wordIndex = timedWords.size() - 1;
				int position = timedWords.get(wordIndex).getPosition();
				while (wordIndex > 0 && timedWords.get(wordIndex - 1).getPosition() == position) {
					wordIndex--;
				}
			}
		}

		return wordIndex;
	}

	public TimedWord getWord(int position) {

		return timedWords.get(position);
	}

	public long getWordDuration() {
		return wordDuration;
	}

	public long getPauseDuration() {
		return pauseDuration;
	}

	public float getDisplayTimeCorrection() {
		return displayTimeCorrection;
	}

	public float getDefaultTimeCorrection() {
		return defaultTimeCorrection;
	}

	public String getEngineVersion() {
		return engineVersion;
	}

	public Locale getLocale() {
		return locale;
	}

	public int getNextSentenceStart(int currentWordPosition, int sentenceNo) {

		if (currentWordPosition < 0 && currentWordPosition >= timedWords.size()) {
			throw new ArrayIndexOutOfBoundsException(currentWordPosition);
		}

		// A sentenceNo of 0 returns the current word unchanged.
		int nextSentenceStartPosition = currentWordPosition;
		int sentencesToSkip = sentenceNo;

		if (sentencesToSkip != 0) {
			// The current word counts too. Example: sentence starts at 0, 5 and 9, current 2,
			// sentenceNo 1 returns 5. Returns -1 when fewer than sentenceNo starts remain.
			for (int position = currentWordPosition; position < timedWords.size() && sentencesToSkip > 0; position++) {
				if (timedWords.get(position).isSentenceStart()) {
					sentencesToSkip--;
				}
				nextSentenceStartPosition = position + 1;
			}

			if (sentencesToSkip == 0) {
				nextSentenceStartPosition = nextSentenceStartPosition - 1;
			} else {
				nextSentenceStartPosition = -1;
			}
		}

		return nextSentenceStartPosition;
	}

	public int getPreviousSentenceStart(int currentWordPosition, int sentenceNo) {

		if (currentWordPosition < 0 && currentWordPosition >= timedWords.size()) {
			throw new ArrayIndexOutOfBoundsException(currentWordPosition);
		}

		int previousSentenceStartPosition = currentWordPosition;
		int sentencesToSkip = sentenceNo;

		// Walks back from the current word, inclusive. Example: sentence starts at 0, 5 and 9,
		// current 7, sentenceNo 1 returns 5, and sentenceNo 2 returns 0. Running out of words also
		// yields 0.
		for (int position = currentWordPosition; position >= 0 && sentencesToSkip > 0; position--) {
			if (timedWords.get(position).isSentenceStart()) {
				sentencesToSkip--;
			}
			previousSentenceStartPosition = position - 1;
		}
		previousSentenceStartPosition = previousSentenceStartPosition + 1;

		return previousSentenceStartPosition;
	}

	public int getRawWordCount() {
		return rawWordCount;
	}

	public int getWordCount() {
		return wordCount;
	}

	/**
	 * A read-only view; the underlying list is shared, not copied.
	 */
	public List<TimedWord> getWords() {
		return Collections.unmodifiableList(timedWords);
	}

	public int size() {

		return timedWords.size();
	}
}
