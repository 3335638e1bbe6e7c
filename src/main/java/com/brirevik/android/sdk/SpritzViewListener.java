package com.brirevik.android.sdk;

/**
 * Callbacks from a spritz view. Load and error callbacks return a boolean. Playback callbacks
 * receive the sentence index, word index, speed and document position current at the event.
 */
public interface SpritzViewListener {
    boolean onLoadStart();
    boolean onLoadFail(String error, Throwable throwable);
    boolean onError(String error, Throwable throwable);
    boolean onLoadEnd();

    void onStart(int sentenceIndex, int wordIndex, float spriztWpm, int currentDocumentPosition);
    void onPause(int sentenceIndex, int wordIndex, float spriztWpm, int currentDocumentPosition);
    void onResume(int sentenceIndex, int wordIndex, float spriztWpm, int currentDocumentPosition);
    void onSpeedChange(int sentenceIndex, int wordIndex, float spriztWpm, int currentDocumentPosition, int newWpm);
    void onReset(int sentenceIndex, int wordIndex, float spriztWpm, int currentDocumentPosition);
    /**
     * newDocumentPosition is the seek target; currentDocumentPosition is the position before it.
     */
    void onSeek(int sentenceIndex, int wordIndex, float spriztWpm, int currentDocumentPosition, int newDocumentPosition, SeekMode seekMode);
    void onGoBackSentence(int sentenceIndex, int wordIndex, float spriztWpm, int currentDocumentPosition, int newDocumentPosition);
    void onGoForwardSentence(int sentenceIndex, int wordIndex, float spriztWpm, int currentDocumentPosition, int newDocumentPosition);
    void onSpritzComplete(int sentenceIndex, int wordIndex, float spriztWpm, int currentDocumentPosition);
}
