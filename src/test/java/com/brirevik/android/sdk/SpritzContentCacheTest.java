package com.brirevik.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.brirevik.android.SimpleSpritzSource;
import com.brirevik.android.StandInSdk;
import com.brirevik.android.sdk.caching.ContentCacheEntry.CachePolicy;
import com.brirevik.android.sdk.caching.ContentCacheLoader;
import com.brirevik.android.sdk.caching.ContentLoadFailedException;
import com.brirevik.android.sdk.view.SpritzFullControlView;
import com.brirevik.api.client.model.AndroidSpritzTextContainerV2;
import com.brirevik.api.client.model.AndroidSpritzTextContainerWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** The content cache, its policies, its capacity and trimming, listing and removal. */
@RunWith(RobolectricTestRunner.class)
public class SpritzContentCacheTest {

    private StandInServer server;
    private SpritzContentCache cache;

    @Before
    public void setUp() throws Exception {
        server = StandInSdk.start();
        cache = SpritzSDK.getInstance().getContentCache();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        StandInSdk.reset();
    }

    @Test
    public void aCachedSourcePlaysFromTheCacheWithNoRequest() throws Exception {
        SimpleSpritzSource source = new SimpleSpritzSource("Cached words are read offline.", Locale.US);
        source.setCacheId("doc-1");
        AtomicReference<Object> outcome = new AtomicReference<>();
        // outcome holds "done" on success or the throwable on error; either one ends the await.
        cache.cacheSource(source, new CacheSourceCompletionTask() {
            public void onCacheSourceComplete() { outcome.set("done"); }
            public void onCacheSourceError(Throwable t) { outcome.set(t); }
        });
        StandInSdk.await("cacheSource", () -> outcome.get() != null);
        assertEquals("done", outcome.get());
        assertArrayEquals(new String[] {"doc-1"}, cache.getAllIdentifersInCache());

        // With the service stopped, playing can only succeed from the cache, which CACHE_FIRST
        // allows.
        server.stop();
        source.setCachePolicy(CachePolicy.CACHE_FIRST);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpritzFullControlView view = new SpritzFullControlView(activity);
        activity.setContentView(view);
        StandInSdk.play(view, source);
        // The view shows the plain text of the entry cached earlier.
        assertEquals("Cached words are read offline.", view.getText());
    }

    @Test
    public void policiesChooseBetweenCacheAndService() throws Exception {
        // The source's text is never used; content comes from the loaders, which are keyed by the
        // cache id.
        SimpleSpritzSource entry = new SimpleSpritzSource("unused", Locale.US);
        entry.setCacheId("doc");
        Loader one = new Loader(wrapper("One"));
        Loader two = new Loader(wrapper("Two"));
        // down has no wrapper, so each of its loads throws ContentLoadFailedException.
        Loader down = new Loader(null);

        entry.setCachePolicy(CachePolicy.CACHE_ONLY);
        // CACHE_ONLY with an empty cache fails without asking the loader, which is why one.calls
        // is still 0 below.
        expectFailure(entry, one);
        entry.setCachePolicy(CachePolicy.DOWNLOAD_FIRST);
        // DOWNLOAD_FIRST fails when the load fails and nothing is cached; this is down's first
        // call.
        expectFailure(entry, down);
        assertEquals(0, one.calls);

        entry.setCachePolicy(CachePolicy.CACHE_FIRST);
        // On the empty cache CACHE_FIRST loads and stores "One"; the second read returns it from
        // the cache, so one.calls stays at 1.
        assertSame(one.result, cache.getSpritzTextContainerWrapper(entry, one));
        assertEquals("One", text(cache.getSpritzTextContainerWrapper(entry, one)));
        assertEquals(1, one.calls);

        entry.setCachePolicy(CachePolicy.DOWNLOAD_ONLY);
        // DOWNLOAD_ONLY returns the fresh "Two", yet the next fallback still yields "One".
        assertSame(two.result, cache.getSpritzTextContainerWrapper(entry, two));
        entry.setCachePolicy(CachePolicy.DOWNLOAD_FIRST);
        // The failing download falls back to the cached "One"; this is down's second call.
        assertEquals("One", text(cache.getSpritzTextContainerWrapper(entry, down)));
        // A successful DOWNLOAD_FIRST replaces the entry, so the CACHE_ONLY read below returns
        // "Two".
        assertSame(two.result, cache.getSpritzTextContainerWrapper(entry, two));
        entry.setCachePolicy(CachePolicy.CACHE_ONLY);
        assertEquals("Two", text(cache.getSpritzTextContainerWrapper(entry, down)));
        assertEquals(2, down.calls);
    }

    @Test
    public void capacityTrimsTheLeastRecentlyReadEntriesAndEntriesCanBeRemoved() throws Exception {
        // The smallest capacity allowed is 10 MB: seven entries of 1.5 MB go over it by one entry.
        cache.setDiskCapacity(0);
        // The requested 0 is raised to the 10,000,000-byte minimum.
        assertEquals(10000000L, cache.getDiskCapacity());
        SimpleSpritzSource entry = new SimpleSpritzSource("unused", Locale.US);
        entry.setCachePolicy(CachePolicy.CACHE_FIRST);
        // This size makes each entry count as 1,500,000 bytes, as the 9,000,000 asserted for six
        // entries shows.
        char[] chars = new char[1499994];
        Arrays.fill(chars, 'w');
        Loader big = new Loader(wrapper(new String(chars)));
        ((AndroidSpritzTextContainerV2) big.result.getSpritzTextContainer()).setPlainText("big");
        for (String id : new String[] {"a", "b", "c", "d", "e", "f"}) {
            entry.setCacheId(id);
            cache.getSpritzTextContainerWrapper(entry, big);
        }
        assertEquals(9000000L, cache.getCurrentDiskUsage());

        // Waiting over a second gives the second read of "a" a later read time than b through f.
        Thread.sleep(1100);
        entry.setCacheId("a");
        // "a" is cached, so this read makes it the most recent without calling the loader.
        cache.getSpritzTextContainerWrapper(entry, big);
        entry.setCacheId("g");
        // Adding "g" brings usage to 10,500,000, over the 10,000,000 capacity, so "b", now the
        // least recently read, is dropped.
        cache.getSpritzTextContainerWrapper(entry, big);

        List<String> ids = Arrays.asList(cache.getAllIdentifersInCache());
        Collections.sort(ids);
        assertEquals(Arrays.asList("a", "c", "d", "e", "f", "g"), ids);
        // Seven loads: six for a to f and one for g, while the second read of "a" came from the
        // cache.
        assertEquals(7, big.calls);

        assertTrue(cache.removeCachedSourceWithIdentifier("a"));
        // Removal reports true only while the entry exists.
        assertFalse(cache.removeCachedSourceWithIdentifier("a"));
        assertTrue(cache.removeAllCachedSources());
        assertEquals(0, cache.getAllIdentifersInCache().length);
        // Removing everything also brings disk usage back to zero.
        assertEquals(0L, cache.getCurrentDiskUsage());
    }

    /**
     * Passes only if the lookup throws ContentLoadFailedException under the entry's current
     * policy.
     */
    private void expectFailure(SimpleSpritzSource entry, Loader loader) {
        try {
            cache.getSpritzTextContainerWrapper(entry, loader);
            fail("Expected a load failure for " + entry.getCachePolicy());
        } catch (ContentLoadFailedException expected) {
            // the policy found nothing to return
        }
    }

    private static String text(AndroidSpritzTextContainerWrapper wrapper) {
        return ((AndroidSpritzTextContainerV2) wrapper.getSpritzTextContainer()).getPlainText();
    }

    private static AndroidSpritzTextContainerWrapper wrapper(String text) {
        AndroidSpritzTextContainerWrapper wrapper = new AndroidSpritzTextContainerWrapper();
        wrapper.setContentVersionId("v-" + text.length());
        AndroidSpritzTextContainerV2 container = new AndroidSpritzTextContainerV2();
        container.setSd0(Collections.singletonList(text));
        container.setSd1(Collections.emptyList());
        container.setPlainText(text);
        wrapper.setSpritzTextContainer(container);
        return wrapper;
    }

    /** The service side of the cache: hands out one wrapper, or fails when it has none. */
    private static class Loader extends ContentCacheLoader {
        final AndroidSpritzTextContainerWrapper result;
        int calls;

        Loader(AndroidSpritzTextContainerWrapper result) {
            this.result = result;
        }

        @Override
        public AndroidSpritzTextContainerWrapper loadContainer() throws ContentLoadFailedException {
            calls++;
            if (result == null) {
                throw new ContentLoadFailedException("Loading failed", new IllegalStateException("service down"));
            }
            return result;
        }
    }
}
