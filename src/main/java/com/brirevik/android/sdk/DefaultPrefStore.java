/*
 * Keeps the cache capacity, the app token, the guest credentials and the user credentials in one
 * private shared-preferences file. Each getter reads its key on demand and returns null when
 * nothing was stored, or the 25,000,000 default for the capacity. Each setter opens an editor,
 * writes or removes a whole group of keys together, and commits with apply(). apply() updates
 * memory at once and writes to disk in the background, so a getter called right after a setter
 * already sees the new value.
 */
package com.brirevik.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class DefaultPrefStore implements SpritzClient.PrefStore {
    /**
     * Lower bound that setCacheCapacity applies to values that are not negative.
     */
    private static final long CACHE_MINIMUM_CAPACITY = 10000000L;
    private static final long DEFAULT_CACHE_CAPACITY = 25000000L;
    private static final String KEY_APP_ACCESS_TOKEN = "app_access_token";
    private static final String KEY_CACHE_CAPACITY = "cache_capacity";
    private static final String KEY_GUEST_ACCESS_TOKEN = "guest_access_token";
    private static final String KEY_GUEST_ID = "guest_id";
    private static final String KEY_USER_ACCESS_TOKEN = "user_access_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NICKNAME = "user_nickname";
    private static final String KEY_USER_REFRESH_TOKEN = "user_referesh_token";
    /**
     * Name of the preferences file that holds every key above.
     */
    private static final String name = "spritz";

    private SharedPreferences preferences;


    public DefaultPrefStore(Context context) {
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }


    @Override
    public long getCacheCapacity() {
        return preferences.getLong(KEY_CACHE_CAPACITY, DEFAULT_CACHE_CAPACITY);
    }

    @Override
    public String getGuestAccessToken() {
        return preferences.getString(KEY_GUEST_ACCESS_TOKEN, null);
    }

    @Override
    public String getGuestId() {
        return preferences.getString(KEY_GUEST_ID, null);
    }

    @Override
    public String getUserId() {
        return preferences.getString(KEY_USER_ID, null);
    }

    @Override
    public String getUserNickname() {
        return preferences.getString(KEY_USER_NICKNAME, null);
    }

    @Override
    public String getUserAccessToken() {
        return preferences.getString(KEY_USER_ACCESS_TOKEN, null);
    }

    @Override
    public String getUserRefreshToken() {
        return preferences.getString(KEY_USER_REFRESH_TOKEN, null);
    }

    @Override
    public void setCacheCapacity(long cacheCapacity) {
        // Values from 0 up to the minimum are raised to it, and negative values are stored
        // unchanged. Example: 5,000,000 is stored as 10,000,000, while -1 is stored as -1.
        if ((cacheCapacity < CACHE_MINIMUM_CAPACITY) && (cacheCapacity >= 0)) {
            cacheCapacity = CACHE_MINIMUM_CAPACITY;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(KEY_CACHE_CAPACITY, cacheCapacity);
        editor.apply();
    }

    @Override
    public void setGuestData(String guestId, String token) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null id clears the id and the token together, so a token never remains without its
        // guest; the token argument is ignored in that case.
        if (guestId == null) {
            editor.remove(KEY_GUEST_ID);
            editor.remove(KEY_GUEST_ACCESS_TOKEN);
        } else {
            editor.putString(KEY_GUEST_ID, guestId);
            editor.putString(KEY_GUEST_ACCESS_TOKEN, token);
        }
        editor.apply();
    }

    @Override
    public void setUserData(String userId, String nickname, String accessToken, String refreshToken) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null user id clears all four user keys at once; otherwise each of the four is
        // overwritten, and a null value there leaves that key absent.
        if (userId == null) {
            editor.remove(KEY_USER_ID);
            editor.remove(KEY_USER_NICKNAME);
            editor.remove(KEY_USER_ACCESS_TOKEN);
            editor.remove(KEY_USER_REFRESH_TOKEN);
        } else {
            editor.putString(KEY_USER_ID, userId);
            editor.putString(KEY_USER_NICKNAME, nickname);
            editor.putString(KEY_USER_ACCESS_TOKEN, accessToken);
            editor.putString(KEY_USER_REFRESH_TOKEN, refreshToken);
        }
        editor.apply();
    }

    @Override
    public String getAppToken() {
        return preferences.getString(KEY_APP_ACCESS_TOKEN, null);
    }

    @Override
    public void setAppToken(String token) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null token removes the key, so getAppToken returns null again.
        if (token == null) {
            editor.remove(KEY_APP_ACCESS_TOKEN);
        }
        else {
            editor.putString(KEY_APP_ACCESS_TOKEN, token);
        }
        editor.apply();
    }

}
