package com.brirevik.android.sdk;

/**
 * Callbacks from a spritz view. Load and error callbacks return a boolean. Playback callbacks
 * receive the word position, character position, time position and speed current at the event.
 */
public interface SpritzViewListener {
    boolean onLoadStart();
    boolean onLoadFail(String error, Throwable throwable);
    boolean onError(String error, Throwable throwable);
    boolean onLoadEnd();

    void onStart(int wordPosition, int characterPosition, float timePosition, int speed);
    void onPause(int wordPosition, int characterPosition, float timePosition, int speed);
    void onResume(int wordPosition, int characterPosition, float timePosition, int speed);
    void onSpeedChange(int wordPosition, int characterPosition, float timePosition, int oldSpeed, int newSpeed);
    void onReset(int wordPosition, int characterPosition, float timePosition, int speed);
    /**
     * seekPosition is the word index the seek went to.
     */
    void onSeek(int wordPosition, int characterPosition, float timePosition, int speed, int seekPosition, SeekMode seekMode);
    void onGoBackSentence(int wordPosition, int characterPosition, float timePosition, int speed, int numberOfSentences);
    void onGoForwardSentence(int wordPosition, int characterPosition, float timePosition, int speed, int numberOfSentences);
    void onSpritzComplete(int wordPosition, int characterPosition, float timePosition, int speed);
}
