/*
 * Callback that gets a finished API runnable and its failure, if any.
 */
package com.brirevik.android.sdk;

import com.brirevik.api.client.AndroidApiRunnable;

public interface ApiTaskListener<T extends AndroidApiRunnable> {
    public void onComplete(T task, Throwable throwable);
}
