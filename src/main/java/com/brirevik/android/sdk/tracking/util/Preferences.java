/*
 * Stores per-user and per-guest settings and sync timestamps in the app's default
 * SharedPreferences. Keys are built from a prefix, the id and a suffix, for example
 * "user.42.spritzing.speed". Each setter opens its own Editor, commits it synchronously and
 * returns whether the write reached storage. Dates pass through getDate and setDate as formatted
 * strings. reset() clears everything except the four account keys from getPermanentKeys.
 */
package com.brirevik.android.sdk.tracking.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class Preferences {

    /**
     * Builds a fresh read-only set on each call, and reset() uses it to leave the stored user id,
     * email and both tokens in place.
     */
    private static Set<String> getPermanentKeys() {
        Set<String> temp = new TreeSet<String>();

        temp.add("user.id");
        temp.add("user.email");
        temp.add("user.accessToken");
        temp.add("user.refreshToken");

        return Collections.unmodifiableSet(temp);
    }

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private Context context;
    private SharedPreferences prefs;

    public Preferences(Context context) {
        this.context = context;
        prefs = getSharedPreferences();
    }

    public Date getLastGuestEventFlush(String guestId) {
        // Returns null when the guest has no recorded flush or when the stored text no longer
        // parses.
        return getDate("guest." + guestId + ".lastEventFlush", null);
    }

    public boolean setLastGuestEventFlush(String guestId, Date date) {
        Editor editor = prefs.edit();
        setDate(editor, "guest." + guestId + ".lastEventFlush", date);
        return editor.commit();
    }

    public Date getLastUserEventFlush(String userId) {
        return getDate("user." + userId + ".lastEventFlush", null);
    }

    public boolean setLastUserEventFlush(String userId, Date date) {
        Editor editor = prefs.edit();
        setDate(editor, "user." + userId + ".lastEventFlush", date);
        return editor.commit();
    }


    public Date getSettingsLocalModifiedDate(String userId) {
        return getDate("user." + userId + ".settingsLocalModified", null);
    }

    public boolean setSettingsLocalModifedDate(String userId, Date localModifiedDate) {
        Editor editor = prefs.edit();
        setDate(editor, "user." + userId + ".settingsLocalModified", localModifiedDate);
        return editor.commit();
    }

    public Date getSettingsLastModifiedDate(String userId) {
        return getDate("user." + userId + ".settingsLastModified", null);
    }

    public boolean setSettingsLastModiedDate(String userId, Date lastModifiedDate) {
        Editor editor = prefs.edit();
        setDate(editor, "user." + userId + ".settingsLastModified", lastModifiedDate);
        return editor.commit();
    }

    public Date getSettingsLastSyncDate(String userId) {
        return getDate("user." + userId + ".settingsLastSyncDate", null);
    }

    public boolean setSettingsLastSyncDate(String userId, Date lastSyncDate) {
        Editor editor = prefs.edit();
        setDate(editor, "user." + userId + ".settingsLastSyncDate", lastSyncDate);
        return editor.commit();
    }

    protected Date getDate(String key, Date defaultValue) {
        String dateString = prefs.getString(key, null);
        Date result = null;
        if (dateString == null) {
            result = defaultValue;
        } else {
            try {
                // A new SimpleDateFormat is made for each call because that class keeps mutable
                // state and cannot be shared across threads. The pattern has no zone, so parsing
                // and formatting both use the device's current default time zone.
                SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT,
                        Locale.getDefault());
                result = format.parse(dateString);
            } catch (ParseException e) {
                result = defaultValue;
            }

        }
        return result;
    }

    protected void setDate(Editor editor, String key, Date value) {
        // Null removes the key, so a later getDate returns its default rather than parsing a stale
        // string.
        if (value == null) {
            editor.remove(key);
        } else {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT,
                    Locale.getDefault());

            editor.putString(key, format.format(value));
        }
    }


    public int getSpritzingSpeed(String userId) {
        // 200 is returned when this user has never saved a speed.
        return prefs.getInt("user." + userId + ".spritzing.speed", 200);
    }

    public boolean setSpritzingSpeed(String userId, int spritzingSpeed) {
        Editor editor = prefs.edit();
        editor.putInt("user." + userId + ".spritzing.speed", spritzingSpeed);
        return editor.commit();
    }

    public Date getFeedLastSyncDate(String userId) {
        return getDate("user." + userId + ".feedLastSyncDate", null);
    }

    public boolean setFeedLastSyncDate(String userId, Date lastSyncDate) {
        Editor editor = prefs.edit();
        setDate(editor, "user." + userId + ".feedLastSyncDate", lastSyncDate);
        return editor.commit();
    }

    public String getClientAccessToken() {
        return prefs.getString("clientAccessToken", null);
    }

    public boolean setClientAccessToken(String clientAccessToken) {
        Editor editor = prefs.edit();
        // Null clears the stored token rather than writing a null value.
        if (clientAccessToken == null) {
            editor.remove("clientAccessToken");
        }
        else {
            editor.putString("clientAccessToken", clientAccessToken);
        }
        return editor.commit();
    }

    public boolean reset() {
        Set<String> permanentKeys = getPermanentKeys();

        // Removals are staged in the Editor and applied together at commit, so one commit either
        // clears every non-permanent key or reports false.
        Set<String> keys = prefs.getAll().keySet();

        Editor editor = prefs.edit();
        for (String key: keys) {
            if (!permanentKeys.contains(key)) {
                editor.remove(key);
            }
        }

        return editor.commit();
    }

    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
