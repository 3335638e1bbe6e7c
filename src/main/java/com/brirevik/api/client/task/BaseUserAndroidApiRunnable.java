/*
 * Base for tasks bound to one user. It keeps the user id given at construction and returns it
 * unchanged from getUserId.
 */
package com.brirevik.api.client.task;

import com.brirevik.api.client.AndroidApiRunnable;

public abstract class BaseUserAndroidApiRunnable implements AndroidApiRunnable {

    private String userId;

    public BaseUserAndroidApiRunnable(String userId) {
        this.userId = userId;
    }

    @Override
    public String getUserId() {
        return userId;
    }
}
