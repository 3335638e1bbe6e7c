package com.brirevik.android.sdk;

/**
 * The logged in user: the id the service knows the user by and the nickname shown in the views.
 */
public class SpritzUser {
    private final String userId;
    private final String nickname;

    public SpritzUser(String userId, String nickname) {
        this.userId = userId;
        this.nickname = nickname;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }
}
