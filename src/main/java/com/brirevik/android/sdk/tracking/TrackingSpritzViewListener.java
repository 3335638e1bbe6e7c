/*
 * Records playback actions in the reading view as analytics events. Each callback builds a map of
 * session, position and speed fields, adds its own keys, and passes it to an EventLog together
 * with a timestamp and the stored application session, user and guest ids. newViewingSession must
 * run before onLoadEnd, or onLoadEnd throws. onLoadEnd stores the content version id that later
 * events carry. setUserInfo affects only events logged after it is called.
 */
package com.brirevik.android.sdk.tracking;

import android.content.Context;

import com.brirevik.android.sdk.tracking.util.EventLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackingSpritzViewListener {
    private static final Logger logger = LoggerFactory.getLogger(TrackingSpritzViewListener.class);
    private final String applicationSessionId;
    private final EventLog eventLog;
    private String userId;
    private String guestId;
    /**
     * Stays null until newViewingSession runs, so any event logged before that puts a null value
     * under the viewingSessionId key.
     */
    private String viewingSessionId;
    private String contentVersionId;

    public TrackingSpritzViewListener(Context context, String applicationSessionId) {
        this.applicationSessionId = applicationSessionId;
        eventLog = new EventLog(context);
    }

    public void setUserInfo(String userId, String guestId)
    {
        this.userId = userId;
        this.guestId = guestId;
    }

    /**
     * Each call replaces the id with a fresh random UUID, which starts a new group of events.
     * contentVersionId is not cleared here, so events keep the previous content's version id until
     * onLoadEnd runs again.
     */
    public void newViewingSession() {
        viewingSessionId = UUID.randomUUID().toString();
    }

    public void onGoBack(int word, int character, float time, int wpm, int chunkSize) {
        Map<String, Object> data = buildData(word, character, wpm);
        // The chunk size is logged under the numberOfSentences key.
        data.put("numberOfSentences", chunkSize);
        logEvent(EventLog.EventName.ContentView.SpritzBackup, data);
    }

    public void onGoForward(int word, int character, float time, int wpm, int chunkSize) {
        Map<String, Object> data = buildData(word, character, wpm);
        data.put("numberOfSentences", chunkSize);
        logEvent(EventLog.EventName.ContentView.SpritzForward, data);
    }

    /**
     * Requires an active viewing session; without one it throws IllegalStateException and
     * contentVersionId is left unchanged.
     */
    public void onLoadEnd(String contentVersionID) {
        if (viewingSessionId == null) {
            throw new IllegalStateException("onLoadEnd called while viewingSessionId was null");
        }
        this.contentVersionId = contentVersionID;
    }

    public void onPause(int word, int character, int wpm) {
        Map<String, Object> data = buildData(word, character, wpm);
        logEvent(EventLog.EventName.ContentView.SpritzPause, data);
    }

    public void onRewind(int word, int character, int wpm) {
        Map<String, Object> data = buildData(word, character, wpm);
        logEvent(EventLog.EventName.ContentView.SpritzRewind, data);
    }

    public void onSeek(int word, int character, int wpm) {
        Map<String, Object> data = buildData(word, character, wpm);
        logEvent(EventLog.EventName.ContentView.SpritzSeek, data);
    }

    public void onSpeedChange(int word, int character, int wpm, int newWpm) {
        Map<String, Object> data = buildData(word, character, wpm);
        data.put("newSpeed", newWpm);
        logEvent(EventLog.EventName.ContentView.SpritzSpeedChange, data);
    }

    public void onStart(int word, int character, int wpm) {
        Map<String, Object> data = buildData(word, character, wpm);
        logEvent(EventLog.EventName.ContentView.SpritzStart, data);
    }

    public void onStop(int word, int character, int wpm, boolean completed, boolean isParagraphEnd) {
        Map<String, Object> data = buildData(word, character, wpm);
        // Only an unfinished stop adds interrupted=true; a completed stop leaves the key out
        // instead of storing false.
        if (!completed) {
            data.put("interrupted", Boolean.TRUE);
        }
        logEvent(EventLog.EventName.ContentView.SpritzStop, data);
    }

    /**
     * Builds a new HashMap on every call, so the keys a caller adds never leak into other events.
     * Example: buildData(12, 80, 300) gives viewingSessionId, char=80, word=12 and speed=300, plus
     * contentVersionId once onLoadEnd has set it.
     */
    private Map<String, Object> buildData(int word, int character, int wpm) {
        Map<String, Object> data = new HashMap<>();
        data.put("viewingSessionId", viewingSessionId);
        data.put("char", character);
        data.put("word", word);
        data.put("speed", wpm);
        // Before any content has loaded, the key is left out rather than mapped to null.
        if (contentVersionId != null) {
            data.put("contentVersionId", contentVersionId);
        }
        return data;
    }

    private void logEvent(EventLog.EventName eventName, Map<String, Object> data) {
        // The event time is taken here, when the event is logged, and is not supplied by the
        // caller.
        Date eventTime = new Date();
        eventLog.log(eventTime, applicationSessionId, userId, guestId, eventName, data);
    }

}
