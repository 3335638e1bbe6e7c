/*
 * Accumulates statistics while text is parsed: counts of words and raw words, sums of word and
 * pause multipliers, and four histograms of word, raw word, segment and sentence lengths. The
 * track and sum methods are the incremental path, called once per item, and getters expose the
 * live arrays while the AsList methods return boxed copies. Setters replace whole values or
 * arrays.
 */
package com.obnebex.engine;

import java.util.ArrayList;
import java.util.List;

public class ParseContext {

    /**
     * Each limit is the index of the last histogram bucket, which counts every length at or above
     * it.
     */
    private static final int MAX_SEGMENT_LENGTH = 13;
    private static final int MAX_WORD_LENGTH = 33;
    private static final int MAX_RAW_WORD_LENGTH = 33;
    private static final int MAX_WORD_COUNT = 33;

    private int rawWordCount;
    private int wordCount;
    private boolean paragraphStart;
    private int[] wordLengths;
    private int[] rawWordLengths;
    private int[] segmentLengths;
    private long pauseMultiplierSum;
    private long wordMultiplierSum;
    private int[] sentenceLengths;

    public ParseContext() {

        // Arrays are one longer than their limit, so index MAX holds the overflow bucket.
        wordLengths = new int[MAX_WORD_LENGTH + 1];
        rawWordLengths = new int[MAX_RAW_WORD_LENGTH + 1];
        segmentLengths = new int[MAX_SEGMENT_LENGTH + 1];
        sentenceLengths = new int[MAX_WORD_COUNT + 1];
    }

    public int getRawWordCount() {
        return rawWordCount;
    }

    public void setRawWordCount(int rawWordCount) {
        this.rawWordCount = rawWordCount;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }

    public boolean isParagraphStart() {
        return paragraphStart;
    }

    public void setParagraphStart(boolean paragraphStart) {
        this.paragraphStart = paragraphStart;
    }

    /**
     * Returns the live array, so writes through it change the counts this object keeps.
     */
    public int[] getWordLengths() {
        return wordLengths;
    }

    public void setWordLengths(int[] wordLengths) {
        this.wordLengths = wordLengths;
    }

    public List<Integer> wordLengthsAsList() {
        return intArrayToList(getWordLengths());
    }

    public int[] getRawWordLengths() {
        return rawWordLengths;
    }

    public void setRawWordLengths(int[] rawWordLengths) {
        this.rawWordLengths = rawWordLengths;
    }

    public List<Integer> rawWordLengthsAsList() {
        return intArrayToList(getRawWordLengths());
    }

    /**
     * Copies element by element into a new boxed list, so later tracking does not change a list
     * already returned.
     */
    private static List<Integer> intArrayToList(int[] intArray) {

        List<Integer> list = new ArrayList<Integer>(intArray.length);
        for (int i = 0; i < intArray.length; i++) {
            list.add(intArray[i]);
        }
        return list;
    }

    public int[] getSegmentLengths() {
        return segmentLengths;
    }

    public void setSegmentLengths(int[] segmentLengths) {
        this.segmentLengths = segmentLengths;
    }

    public List<Integer> segmentLengthsAsList() {
        return intArrayToList(getSegmentLengths());
    }

    public int[] getSentenceLengths() {
        return sentenceLengths;
    }

    public void setSentenceLengths(int[] sentenceLengths) {
        this.sentenceLengths = sentenceLengths;
    }

    public List<Integer> sentenceLengthsAsList() {
        return intArrayToList(getSentenceLengths());
    }

    public long getWordMultiplierSum() {
        return wordMultiplierSum;
    }

    public void setWordMultiplierSum(long wordMultiplierSum) {
        this.wordMultiplierSum = wordMultiplierSum;
    }

    public long getPauseMultiplierSum() {
        return pauseMultiplierSum;
    }

    public void setPauseMultiplierSum(long pauseMultiplierSum) {
        this.pauseMultiplierSum = pauseMultiplierSum;
    }

    /**
     * The sums are long while each added multiplier is an int, which leaves room for many
     * additions.
     */
    public void sumWordMultiplier(int multiplier) {
        wordMultiplierSum += multiplier;
    }

    public void sumPauseMultiplier(int multiplier) {
        pauseMultiplierSum += multiplier;
    }

    public void trackWordCount() {

        wordCount++;
    }

    /**
     * Lengths below the limit index their own bucket and anything at or above goes to the last
     * one, so length 5 adds to bucket 5 and length 40 to bucket 33. A negative length throws
     * ArrayIndexOutOfBoundsException.
     */
    public void trackWordLength(int wordLength) {

        if (wordLength < MAX_WORD_LENGTH) {
            wordLengths[wordLength]++;
        } else {
            wordLengths[MAX_WORD_LENGTH]++;
        }
    }

    public void trackRawWordCount() {

        rawWordCount++;
    }

    public void trackRawWordLength(int rawWordLength) {

        if (rawWordLength < MAX_RAW_WORD_LENGTH) {
            rawWordLengths[rawWordLength]++;
        } else {
            rawWordLengths[MAX_RAW_WORD_LENGTH]++;
        }
    }

    /**
     * Same clamping with the segment limit: lengths of 13 and longer share bucket 13.
     */
    public void trackSegmentLength(int segmentLength) {

        if (segmentLength < MAX_SEGMENT_LENGTH) {
            segmentLengths[segmentLength]++;
        } else {
            segmentLengths[MAX_SEGMENT_LENGTH]++;
        }
    }

    /**
     * Sentence length here is a word count, clamped so that 33 or more words share the last
     * bucket.
     */
    public void trackSentenceLength(int sentenceLength) {

        if (sentenceLength < MAX_WORD_COUNT) {
            sentenceLengths[sentenceLength]++;
        } else {
            sentenceLengths[MAX_WORD_COUNT]++;
        }
    }
}
