/*
 * Runs an AndroidApiRunnable; SpritzClient implements it by delegating to its API client.
 */
package com.brirevik.android.sdk;

import com.brirevik.api.client.AndroidApiRunnable;

public interface SpritzApiExecutor {
    void execute(AndroidApiRunnable androidApiRunnable);
}
