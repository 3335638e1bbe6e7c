/*
 * Callback pair that reports whether a cache source finished or failed.
 */
package com.brirevik.android.sdk;

public interface CacheSourceCompletionTask {
    void onCacheSourceComplete();
    void onCacheSourceError(Throwable throwable);
}
