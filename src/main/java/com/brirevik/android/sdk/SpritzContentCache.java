/*
 * Manages a database-backed content cache. ContentDao reads and deletes entries in the SDK
 * database, while the capacity limit lives in the SDK client's PrefStore, reached through the
 * SpritzSDK singleton. cacheSource downloads and stores content on an AsyncTask and reports back
 * through a callback. getSpritzTextContainerWrapper chooses between cache and loader by the
 * entry's cache policy. Each save is followed by asking the DAO to shed any size above capacity.
 */
package com.brirevik.android.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.brirevik.android.SpritzSource;
import com.brirevik.android.sdk.caching.CacheRetrieveContentTask;
import com.brirevik.android.sdk.caching.CacheSaveContentTask;
import com.brirevik.android.sdk.caching.ContentCacheEntry;
import com.brirevik.android.sdk.caching.ContentCacheLoader;
import com.brirevik.android.sdk.caching.ContentLoadFailedException;
import com.brirevik.android.sdk.data.ContentDao;
import com.brirevik.android.sdk.tracking.db.SpritzSDKDbHelper;
import com.brirevik.api.client.model.AndroidSpritzTextContainerWrapper;

public class SpritzContentCache {
    Context context;
    private ContentDao contentDao;

    public SpritzContentCache(Context context) {
        this.context = context;
        this.contentDao = new ContentDao(SpritzSDKDbHelper.getInstance(context).getWritableDatabaseWrapper());
    }

    public String[] getAllIdentifersInCache() {
        return this.contentDao.selectAllHashId();
    }

    public long getCurrentDiskUsage() {
        return this.contentDao.getDatabaseSize();
    }

    /**
     * A negative capacity turns off trimming in reduceCacheToLimit.
     */
    public long getDiskCapacity() {
        return SpritzSDK.getInstance().getClient().getPreferencesStore().getCacheCapacity();
    }

    public void setDiskCapacity(long diskCapacity) {
        SpritzSDK.getInstance().getClient().getPreferencesStore().setCacheCapacity(diskCapacity);
    }

    /**
     * The source is cast to ContentCacheEntry, so a source that does not implement it throws
     * ClassCastException here. The callback runs in onPostExecute on the main thread and gets an
     * error when either loading or saving failed.
     */
    public void cacheSource(SpritzSource source, CacheSourceCompletionTask cacheSourceCompletionTask) {
        PrefetchContentTask task = new PrefetchContentTask(new SpritzContentLoader(this.context, source), (ContentCacheEntry) source) {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (this.throwable == null) {
                    cacheSourceCompletionTask.onCacheSourceComplete();
                } else {
                    cacheSourceCompletionTask.onCacheSourceError(this.throwable);
                }
            }
        };
        task.execute();
    }

    public boolean removeAllCachedSources() {
        return this.contentDao.deleteAll();
    }

    public boolean removeCachedSourceWithIdentifier(String identifier) {
        return this.contentDao.deleteByHashId(identifier);
    }

    /**
     * Runs the cache tasks and the loader on the calling thread. CACHE_FIRST tries the cache and
     * downloads and saves only when the cache read fails; a loader failure then propagates.
     */
    AndroidSpritzTextContainerWrapper getSpritzTextContainerWrapper(ContentCacheEntry contentCacheEntry, ContentCacheLoader contentLoader) throws ContentLoadFailedException {
        AndroidSpritzTextContainerWrapper containerWrapper;
        switch (contentCacheEntry.getCachePolicy()) {
            case CACHE_FIRST:
                CacheRetrieveContentTask task = new CacheRetrieveContentTask(this.context, contentCacheEntry.getCacheId());
                task.run();
                if (task.getThrowable() == null) {
                    containerWrapper = task.getSpritzTextContainerWrapper();
                    break;
                } else {
                    containerWrapper = contentLoader.loadContainer();
                    saveToCache(contentCacheEntry.getCacheId(), containerWrapper);
                    break;
                }
            // Neither reads nor writes the cache.
            case DOWNLOAD_ONLY:
                containerWrapper = contentLoader.loadContainer();
                break;
            case CACHE_ONLY:
                CacheRetrieveContentTask cacheRetrieveContentTask = new CacheRetrieveContentTask(this.context, contentCacheEntry.getCacheId());
                cacheRetrieveContentTask.run();
                if (cacheRetrieveContentTask.getThrowable() != null) {
                    // The cache failure is wrapped, so callers see the same exception type as a
                    // failed download.
                    throw new ContentLoadFailedException("Unable to load content", cacheRetrieveContentTask.getThrowable());
                }
                containerWrapper = cacheRetrieveContentTask.getSpritzTextContainerWrapper();
                break;
            case DOWNLOAD_FIRST:
                try {
                    containerWrapper = contentLoader.loadContainer();
                    saveToCache(contentCacheEntry.getCacheId(), containerWrapper);
                    break;
                } catch (ContentLoadFailedException e) {
                    // Download failed: fall back to a cached copy, rethrowing if there is none
                    CacheRetrieveContentTask fallbackTask = new CacheRetrieveContentTask(this.context, contentCacheEntry.getCacheId());
                    // When no cached copy exists, the original download exception is rethrown
                    // rather than the cache error.
                    fallbackTask.run();
                    if (fallbackTask.getThrowable() != null) {
                        throw e;
                    }
                    containerWrapper = fallbackTask.getSpritzTextContainerWrapper();
                    break;
                }
            // Any policy without a case above ends here as an unchecked exception.
            default:
                throw new RuntimeException("Invalid Cache Policy: " + contentCacheEntry.getCachePolicy());
        }
        return containerWrapper;
    }

    private void reduceCacheToLimit() {
        // Example: usage 1200 with capacity 1000 reduces by 200; usage equal to capacity reduces
        // by 0; capacity -1 skips trimming.
        if (getCurrentDiskUsage() >= getDiskCapacity() && getDiskCapacity() >= 0) {
            long amountToReduce = getCurrentDiskUsage() - getDiskCapacity();
            this.contentDao.reduceBySize(amountToReduce);
        }
    }

    /**
     * Trimming runs after the save, so the new entry counts toward usage.
     */
    private void saveToCache(String cacheId, AndroidSpritzTextContainerWrapper content) {
        CacheSaveContentTask saveContentTask = new CacheSaveContentTask(this.context, cacheId, content);
        saveContentTask.run();
        reduceCacheToLimit();
    }

    /**
     * Loads on a worker thread and records any failure in throwable, which onPostExecute reads on
     * the main thread; a null throwable means success.
     */
    private class PrefetchContentTask extends AsyncTask<Void, Void, Void> {
        private ContentCacheEntry entry;
        private ContentCacheLoader loader;
        public Throwable throwable;

        PrefetchContentTask(ContentCacheLoader loader, ContentCacheEntry entry) {
            this.loader = loader;
            this.entry = entry;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                AndroidSpritzTextContainerWrapper containerWrapper = this.loader.loadContainer();
                CacheSaveContentTask saveContentTask = new CacheSaveContentTask(SpritzContentCache.this.context, this.entry.getCacheId(), containerWrapper);
                saveContentTask.run();
                reduceCacheToLimit();
                // A save failure comes back through the save task's throwable rather than as an
                // exception, so it is copied here.
                this.throwable = saveContentTask.getThrowable();
            } catch (ContentLoadFailedException e) {
                this.throwable = e;
            }
            return null;
        }
    }
}
