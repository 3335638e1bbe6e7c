/*
 * Plays a text one word at a time. displayWord hands each word, its ORP and a delay to the
 * connected UI adapter, and commandCompleted either moves on one word or redisplays the current
 * one. Delays are non-zero only while running; they come from a standard delay for the
 * words-per-minute rate, scaled by each word's multiplier and by an optional ramp-up list for the
 * first words after start. A current word index of -1 marks the end of the text. Seek, rewind and
 * the sentence jumps stop a running playback and report the new position to an optional Listener.
 */
package com.brirevik.android.spritzdisplay;

import com.brirevik.api.client.model.AndroidSpritzText;
import com.obnebex.engine.TimedWord;

import java.util.List;

public class SpritzReader {

	public enum State {
		stopped,
		running
	}
	
	/**
	 * How seek reads targetPosition: as a word index, as a character offset in the text, or as a
	 * word index whose sentence start becomes the target.
	 */
	public enum SeekMode {
		AbsoluteWord,
		AbsoluteCharacter,
		SentenceStartByWord
	}

	/**
	 * Each callback gets the rate, the current word's position and index, and the elapsed time
	 * from getCurrentTimePosition, all as they stand when the event fires.
	 */
	public interface Listener {
		void onSpritzingStart(SpritzReader spritzReader, int wpm, int wordPosition, int wordIndex, float timePosition);
		void onSpritzingStop(SpritzReader spritzReader, int wpm, int wordPosition, int wordIndex, float timePosition, boolean reachedEnd);
		void onSpritzingPause(SpritzReader spritzReader, int wpm, int wordPosition, int wordIndex, float timePosition);
		void onSpritzingRewind(SpritzReader spritzReader, int wpm, int wordPosition, int wordIndex, float timePosition);
		void onSpritzingSeek(SpritzReader spritzReader, int wpm, int wordPosition, int wordIndex, float timePosition, SeekMode seekMode, int targetPosition);
		void onSpritzingGoBackSentences(SpritzReader spritzReader, int wpm, int wordPosition, int wordIndex, float timePosition, int sentences);
		void onSpritzingGoForwardSentences(SpritzReader spritzReader, int wpm, int wordPosition, int wordIndex, float timePosition, int sentences);
	}
	
	public interface SpritzReaderUI {
	    SpritzReaderUIAdapter getSpritzReaderUIAdapter();
	}

	/**
	 * Output side of the reader: displayWord receives the delay the reader computed, 0 when not
	 * running, and cancel is called whenever running playback is stopped.
	 */
	public interface SpritzReaderUIAdapter {
		void onSpritzSpeedChanged();
		void readerConnected(SpritzReader reader);
		void readerDisconnected(SpritzReader reader);
		void startCountdown();
		void displayWord(String word, int orp, long duration);
		void cancel();
	}
	
	private State state = State.stopped;
	private int wordsPerMinute;
	private AndroidSpritzText source;
	private SpritzReaderUI ui;
	private SpritzReaderUIAdapter uiAdapter;
	/**
	 * Base per-word delay from the source for the current rate; refreshed only when the rate
	 * changes or a source is set.
	 */
	private long standardDelay;
	/**
	 * -1 once the end has been reached; otherwise an index into source.
	 */
	private int currentWordIndex;
	private int currentWordPosition;
	private List<Integer> rampUp;
	/**
	 * Next ramp-up entry to apply, or -1 when none remain or no ramp-up was set at start.
	 */
	private int rampUpPosition;
	private Listener listener;
	
	/**
	 * setSource runs second so that its getStandardDelay call sets standardDelay, which the first
	 * call can't do while source is null. No adapter is connected yet, so displayWord(0) only
	 * records index and position.
	 */
	public SpritzReader(int wordsPerMinute, AndroidSpritzText spritzText) {
		setWordsPerMinute(wordsPerMinute);
		setSource(spritzText);
	}

	public boolean isAtEnd() {
        return currentWordIndex == -1;
    }
	
	/**
	 * Sums the delays of all words before the current one, recomputed from the start on each call,
	 * so cost grows with the index; ramp-up is not included. At the end the index is -1, the loop
	 * never runs and the result is 0.
	 */
	public int getCurrentTimePosition() {
        int wordIndex = 0;
		int timePosition = 0;
		while (wordIndex < getCurrentWordIndex()) {
		    timePosition += calculateDelay(source.getWord(wordIndex++));
		}
		return timePosition;
	}
	
	public int getCurrentWordIndex() {
		return currentWordIndex;
	}

	public int getCurrentWordPosition() {
		return currentWordPosition;
	}

	public List<Integer> getRampUp() {
		return rampUp;
	}

	public void setRampUp(List<Integer> rampUp) {
		this.rampUp = rampUp;
	}

	public Listener getSpritzReaderListener() {
		return listener;
	}

	public void setSpritzReaderListener(Listener listener) {
		this.listener = listener;
	}

    public State getState() {
        return state;
    }

	public SpritzReaderUI getTextReaderUI() {
	    return ui;
	}

	public int getWordsPerMinute() {
		return wordsPerMinute;
	}

	public void setWordsPerMinute(int wordsPerMinute) {
		// Equal values are ignored, so the adapter is notified only on a real change.
		if (this.wordsPerMinute != wordsPerMinute) {
			this.wordsPerMinute = wordsPerMinute;
			if (source != null) {
				standardDelay = source.getStandardDelay(wordsPerMinute);
			}
			if (uiAdapter != null) {
				uiAdapter.onSpritzSpeedChanged();
			}
		}
	}
	
	private void setSource(AndroidSpritzText spritzText) {
		source = spritzText;
		currentWordIndex = 0;
		currentWordPosition = 0;
		if (source != null) {
			standardDelay = source.getStandardDelay(wordsPerMinute);
		}
		displayWord(0);
	}
	
	/**
	 * With reschedule true the reader moves on one word; with false it redisplays the current
	 * word, whose delay is computed if the reader is now running. For example, on the last word
	 * reschedule true yields -1 and the end is shown instead.
	 */
	public void commandCompleted(boolean reschedule) {
		int nextWordIndex = reschedule ? calculateNextWordIndex() : getCurrentWordIndex();
		if (nextWordIndex == -1) {
			displayEnd();
		} else {
			displayWord(nextWordIndex);
		}
	}
	
	/**
	 * A reader serves one UI at a time. The new adapter at once gets a blank word at the end or
	 * the current word otherwise, so its display matches the reader.
	 */
	public void connect(SpritzReaderUI ui) {
	    if (ui == null) {
	        throw new IllegalArgumentException("ui argument must not be null");
	    }
	    if (this.ui != null) {
	        throw new IllegalStateException("Already connected");
	    }
	    this.ui = ui;
	    uiAdapter = ui.getSpritzReaderUIAdapter();
	    uiAdapter.readerConnected(this);
	    if (currentWordIndex == -1) {
	        if (uiAdapter != null) {
	            uiAdapter.displayWord("", 0, 0);
	        }
	    } else {
	        displayWord(currentWordIndex);
	    }
	}
	
    /**
     * Only the UI instance that connected may disconnect; the adapter is told before the
     * references are cleared.
     */
    public void disconnect(SpritzReaderUI ui) {
        if (ui == null) {
            throw new IllegalArgumentException("ui argument must not be null");
        }
        if (this.ui == null) {
            throw new IllegalStateException("Not connected");
        }
        if (this.ui != ui) {
            throw new IllegalArgumentException("This reader is connected to a different SpritzReaderUI instance");
        }
        uiAdapter.readerDisconnected(this);
        uiAdapter = null;
        this.ui = null;
    }
	
	/**
	 * Stops running playback without a stop event, then moves back. At word 0 nothing moves and no
	 * event fires.
	 */
	public void goBackSentences(int sentences) {
        if (state == State.running) {
            state = State.stopped;
            if (uiAdapter != null) {
                uiAdapter.cancel();
            }
        }
        if (currentWordIndex != 0) {
            int nextSentences = sentences;
            int nextWordIndex;
            if (currentWordIndex == -1) {
                currentWordIndex = source.size() - 1;
                // From the end, the count runs back from the last word. For example, 1 sentence
                // back is the start of the last sentence.
                nextSentences = Math.max(1, sentences);
            } else {
                if (source.getWord(currentWordIndex).isSentenceStart()) {
                    // On a sentence start, that start counts too, so one more is asked for: one
                    // sentence becomes two.
                    if (sentences > 0) {
                        nextSentences = sentences + 1;
                    }
                }
            }
            nextWordIndex = source.getPreviousSentenceStart(currentWordIndex, nextSentences);
            displayWord(nextWordIndex);
            if (listener != null) {
                listener.onSpritzingGoBackSentences(this, wordsPerMinute, currentWordPosition, currentWordIndex, getCurrentTimePosition(), sentences);
            }
        }
    }

    /**
     * At the end (-1) nothing happens. When no further sentence start exists, the last word is
     * shown and reported to the listener, then displayEnd fires the stop event with reachedEnd
     * true and moves to -1.
     */
    public void goForwardSentences(int sentences) {
		if (state == State.running) {
			state = State.stopped;
			if (uiAdapter != null) {
				uiAdapter.cancel();
			}
		}
        if (currentWordIndex != -1) {
            int nextSentences = sentences;
            // As in goBackSentences, starting on a sentence start asks for one more start.
            if (source.getWord(currentWordIndex).isSentenceStart()) {
                if (sentences > 0) {
                    nextSentences = sentences + 1;
                }
            }
            int nextWordIndex = source.getNextSentenceStart(currentWordIndex, nextSentences);
            if (nextWordIndex == -1) {
                displayWord(source.size() - 1);
            } else {
                displayWord(nextWordIndex);
            }
            if (listener != null) {
                listener.onSpritzingGoForwardSentences(this, wordsPerMinute, currentWordPosition, currentWordIndex, getCurrentTimePosition(), sentences);
            }
            if (nextWordIndex == -1) {
                displayEnd();
            }
        }
    }

	/**
	 * Acts only while running and sends a pause event rather than a stop event; the current word
	 * is kept.
	 */
	public void pause() {
		if (state != State.running) {
			return;
		}
		state = State.stopped;
		if (uiAdapter != null) {
			uiAdapter.cancel();
		}
		if (listener != null) {
			listener.onSpritzingPause(this, wordsPerMinute, currentWordPosition, currentWordIndex, getCurrentTimePosition());
		}
	}
	
	/**
	 * stop fires its event, if running, before the index returns to 0; the word position and the
	 * display are left unchanged.
	 */
	public void reset() {
		stop();
		currentWordIndex = 0;
	}

	/**
	 * Unlike reset, this shows word 0 at once and reports it; from the end (-1) it also returns to
	 * word 0, while already at 0 nothing is shown or reported.
	 */
	public void rewind() {
        if (state == State.running) {
            state = State.stopped;
            if (uiAdapter != null) {
                uiAdapter.cancel();
            }
        }
        if (currentWordIndex != 0) {
            displayWord(0);
            if (listener != null) {
                listener.onSpritzingRewind(this, wordsPerMinute, currentWordPosition, currentWordIndex, getCurrentTimePosition());
            }
        }
    }

	/**
	 * Returns false and changes nothing, not even a running state, when the resolved index is
	 * outside the text, for example AbsoluteWord 50 on a 40-word text or -1 from a source lookup.
	 * The listener gets the resolved word index as its target, not the raw targetPosition.
	 */
	public boolean seek(SeekMode seekMode, int targetPosition) {
		boolean seeking = false;
		int wordIndex;
		switch (seekMode) {
			case AbsoluteWord:
				// word index is the target position
				wordIndex = targetPosition;
				break;
			case AbsoluteCharacter:
				wordIndex = source.findWordForCharacter(targetPosition);
				break;
			case SentenceStartByWord:
				wordIndex = source.getPreviousSentenceStart(targetPosition, 1);
				break;
			default:
			    throw new IllegalArgumentException("Invalid SpritzReader.SeekMode: " + seekMode);
		}
		if (wordIndex >= 0 && wordIndex < source.size()) {
		    seeking = true;
			if (state == State.running) {
				state = State.stopped;
				if (uiAdapter != null) {
					uiAdapter.cancel();
				}
			}
			displayWord(wordIndex);
            if (listener != null) {
                listener.onSpritzingSeek(this, wordsPerMinute, currentWordPosition, currentWordIndex, getCurrentTimePosition(), seekMode, wordIndex);
            }
		}
		return seeking;
	}

	/**
	 * Starts only from stopped and shows no word itself; the next word displayed gets a running
	 * delay. The ramp-up restarts from its first entry on each start.
	 */
	public void start() {
		if (state != State.stopped) {
			return;
		}

		state = State.running;
		if (uiAdapter != null) {
			uiAdapter.startCountdown();
		}
		if (rampUp != null && !rampUp.isEmpty()) {
			rampUpPosition = 0;
		} else {
			// no ramp-up to apply
			rampUpPosition = -1;
		}
		if (listener != null) {
			listener.onSpritzingStart(this, wordsPerMinute, currentWordPosition, currentWordIndex, getCurrentTimePosition());
		}
	}

	/**
	 * reachedEnd is false here; displayEnd is the path that reports true.
	 */
	public void stop() {
		if (state != State.stopped) {
			state = State.stopped;
			if (uiAdapter != null) {
				uiAdapter.cancel();
			}
			if (listener != null) {
				listener.onSpritzingStop(this, wordsPerMinute, currentWordPosition, currentWordIndex, getCurrentTimePosition(), false);
			}
		}
	}

    /**
     * The multiplier is a percentage added to the standard delay: standardDelay 200 with
     * multiplier 50 gives 200 × 1.5 = 300, and a multiplier of -100 gives 0.
     */
    private long calculateDelay(TimedWord word) {
        double multiplierAdjustmentFactor = 1.0 + ((double)word.getMultiplier() / 100);
        return Math.round((standardDelay * multiplierAdjustmentFactor));
    }

    /**
     * Gives -1 both at the end and on the last word, so the caller shows the end after the last
     * word.
     */
    private int calculateNextWordIndex() {
		int nextIndex;
		if (currentWordIndex == -1) {
			nextIndex = -1;
		} else {
			if (currentWordIndex == source.size()-1) {
				nextIndex = -1;
			} else {
				nextIndex = currentWordIndex + 1;
			}
		}
		return nextIndex;
	}

	/**
	 * The listener is told before the index becomes -1, so the stop event carries the last word's
	 * index and position.
	 */
	private void displayEnd() {
		state = State.stopped;
		if (listener != null) {
			listener.onSpritzingStop(this, wordsPerMinute, currentWordPosition, currentWordIndex, getCurrentTimePosition(), true);
		}
		currentWordIndex = -1;
		currentWordPosition = -1;
		if (uiAdapter != null) {
			uiAdapter.displayWord("", 0, 0);
		}
	}

	/**
	 * Records the word as current even when stopped; only a running reader computes a delay.
	 */
	private void displayWord(int wordIndex) {
		TimedWord word = source.getWord(wordIndex);
		currentWordIndex = wordIndex;
		currentWordPosition = word.getPosition();
		long delay = 0;
		if (state == State.running) {
			delay = calculateDelay(word);
			if (rampUpPosition != -1) {
				// Ramp-up entries are percentages on top of the word delay: with rampUp [100, 50]
				// and a delay of 300, the first word gets 600, the second 450, and later words
				// none, because the position becomes -1 after the last entry.
				double adjustmentFactor = 1.0 + ((double)rampUp.get(rampUpPosition) / 100);
				delay = Math.round((delay * adjustmentFactor));
				++rampUpPosition;
				if (rampUpPosition == rampUp.size()) {
					rampUpPosition = -1;
				}
			}
		}
		if (uiAdapter != null) {
			uiAdapter.displayWord(word.getWord(), word.getOrp(), delay);
		}
	}

}
