/*
 * Each test gets a fresh service from StandInSdk.start, a loopback HTTP server that answers
 * /page.html with PAGE and 404 for any other path while counting every request, and a Robolectric
 * activity showing a SpritzFullControlView, also stored in the static StandInSdk.screen. Tests
 * play sources in the view and check its text, its segment count against the engine's own parse of
 * the expected text, and the request count.
 */
package com.brirevik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Parcel;
import android.os.SystemClock;

import com.brirevik.android.sdk.view.SpritzFullControlView;
import com.obnebex.api.common.APIException;
import com.obnebex.api.common.Errors;
import com.obnebex.api.common.model.Content;
import com.obnebex.engine.factory.SpritzEngineFactory;
import com.brirevik.android.util.SerializationUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** URL and local sources, and offline sources, played by a guest in the SDK's own view. */
@RunWith(RobolectricTestRunner.class)
public class SpritzSourcesTest {

    /**
     * Only the paragraph's sentence is expected back as the played text; the title and markup must
     * not appear in it.
     */
    private static final String PAGE = "<html><head><title>t</title></head><body><p>Pages served here are read aloud.</p></body></html>";

    private StandInServer server;
    private HttpServer pages;
    /**
     * JUnit builds a new instance for each test, so this count starts at 0 in every test and
     * includes 404 answers.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();
    private Activity activity;
    private SpritzFullControlView view;

    @Before
    public void setUp() throws Exception {
        server = StandInSdk.start();
        // Port 0 makes the system pick a free port, which page() reads back from getAddress;
        // backlog 0 takes the system default.
        pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pages.createContext("/", ex -> {
            pageRequests.incrementAndGet();
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            boolean found = ex.getRequestURI().getPath().equals("/page.html");
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // A length of -1 tells HttpServer no body follows, so the 404 carries none; for 200
            // the exact byte length is sent as Content-Length.
            ex.sendResponseHeaders(found ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, found ? body.length : -1);
            if (found) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        pages.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new SpritzFullControlView(activity);
        activity.setContentView(view);
        StandInSdk.screen = view;
    }

    @After
    public void tearDown() throws Exception {
        pages.stop(0);
        server.stop();
        StandInSdk.reset();
    }

    private String page(String path) {
        return "http://localhost:" + pages.getAddress().getPort() + path;
    }

    @Test
    public void urlSourceIsRegisteredThenFetchedByTheDeviceUploadedAndPlayed() throws Exception {
        StandInSdk.play(view, new UrlSpritzSource(page("/page.html"), Locale.US));

        // The first play made the device fetch the page exactly once.
        assertEquals(1, pageRequests.get());
        // words() parses the expected sentence with the same engine, so equal counts mean the view
        // holds the paragraph's words only.
        assertEquals(words("Pages served here are read aloud."), view.getSegmentCount());

        // The version the device uploaded is now found by the service; no second fetch.
        StandInSdk.play(view, new UrlSpritzSource(page("/page.html"), Locale.US));
        assertEquals(1, pageRequests.get());
        assertEquals("Pages served here are read aloud.", view.getText());
    }

    @Test
    public void localSourcesAreReadOnTheDeviceFromAssetsAndTheFilesDir() throws Exception {
        // The file sits under the files dir, and the source is given the same path from that dir
        // with a leading slash.
        File file = new File(activity.getFilesDir(), "texts/local.html");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "<p>Words from the files dir.</p>".getBytes(StandardCharsets.UTF_8));

        StandInSdk.play(view, new LocalApplicationSpritzSource("/texts/local.html"));
        assertEquals(words("Words from the files dir."), view.getSegmentCount());

        // The app's one asset is its font; read as text it still makes a version that plays.
        StandInSdk.play(view, new LocalAssetSpritzSource("NN_Medien_Medium.otf"));
        assertTrue(view.getSegmentCount() > 0);
    }

    @Test
    public void needDataIsRetrievedByScheme() throws Exception {
        // http that fails on the device: the retrieval error is reported.
        StandInSdk.Recorder recorder = failedLoad(new UrlSpritzSource(page("/missing.html")));
        // String.valueOf puts the actual failure, or null, in the message if the check fails.
        assertTrue(String.valueOf(recorder.failure), recorder.failure instanceof FileNotFoundException);
        // The missing page was still requested once; the 404 reached the device.
        assertEquals(1, pageRequests.get());

        // localResource: an asset the app does not have.
        recorder = failedLoad(new LocalAssetSpritzSource("texts/missing.html"));
        assertTrue(String.valueOf(recorder.failure), recorder.failure instanceof FileNotFoundException);

        // A scheme the device cannot fetch: the service's own need-data error is reported.
        recorder = failedLoad(new UrlSpritzSource("ftp://localhost/text.txt"));
        // A failure of another type makes this cast throw, failing the test.
        assertEquals(Errors.ContentVersion.GetFailedNeedData, ((APIException) recorder.failure).getCode());
    }

    private StandInSdk.Recorder failedLoad(SpritzSource source) throws InterruptedException {
        StandInSdk.Recorder recorder = new StandInSdk.Recorder();
        // The listener is set before start so a load failure reported right away is still
        // recorded.
        view.setSpritzViewListener(recorder);
        view.start(source);
        // Blocks until the recorder has seen loadFail; recorder.failure is read only after that.
        StandInSdk.await("load failure", () -> recorder.events.contains("loadFail"));
        return recorder;
    }

    @Test
    public void urlSourcesKeepUrlSelectorAndLocaleThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        new LocalAssetSpritzSource("texts/a.html", Content.SelectorType.css, "div.text", Locale.UK).writeToParcel(parcel, 0);
        // Rewinds to the start; reading from the write position would find no data.
        parcel.setDataPosition(0);
        LocalAssetSpritzSource copy = new LocalAssetSpritzSource(parcel);

        assertEquals("texts/a.html", copy.getContent());
        assertEquals(Content.SelectorType.css, copy.getSelectorType());
        assertEquals("div.text", copy.getSelector());
        assertEquals(Locale.UK, copy.getLocale());
        assertEquals("asset", copy.getLocalSourceType());

        // Put in an intent or bundle, each local source comes back as its own type.
        Parcel bundle = Parcel.obtain();
        // writeParcelable stores each object's class with its data, so readParcelable rebuilds the
        // concrete type; reads come back in write order.
        bundle.writeParcelable(new LocalApplicationSpritzSource("texts/b.html"), 0);
        bundle.writeParcelable(copy, 0);
        bundle.setDataPosition(0);
        assertEquals("appdir", ((LocalSpritzSource) bundle.readParcelable(getClass().getClassLoader())).getLocalSourceType());
        assertEquals("asset", ((LocalSpritzSource) bundle.readParcelable(getClass().getClassLoader())).getLocalSourceType());
    }

    /** A pre-processed text plays with no service at all, as do its serialized and Parcel forms. */
    @Test
    public void offlineSourcesPlayWithNoServerCall() throws Exception {
        // Stopping the service first means any service call during these plays would fail.
        server.stop();
        PreProcessedSpritzSource source = new PreProcessedSpritzSource("v1", StandInSdk.container("Offline words play here."));

        StandInSdk.Recorder recorder = StandInSdk.play(view, source);
        StandInSdk.await("completion", () -> recorder.events.contains("complete"));
        assertEquals("Offline words play here.", view.getText());

        // marshall turns the source into bytes, which the serialized source carries as its
        // content.
        SerializedSpritzSource serialized = new SerializedSpritzSource(SerializationUtil.marshall(source));
        StandInSdk.play(view, serialized);
        assertEquals("Offline words play here.", view.getText());

        Parcel parcel = Parcel.obtain();
        serialized.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertArrayEquals((byte[]) serialized.getContent(), (byte[]) new SerializedSpritzSource(parcel).getContent());

        parcel = Parcel.obtain();
        source.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        StandInSdk.Recorder fromParcel = StandInSdk.play(view, PreProcessedSpritzSource.CREATOR.createFromParcel(parcel));
        // The Parcel form keeps the duration the reader times the words by, and the plain text.
        long started = SystemClock.uptimeMillis();
        StandInSdk.await("completion", () -> fromParcel.events.contains("complete"));
        // More than 500 ms between the start of the wait and completion shows the words were
        // played over time rather than ended at once.
        assertTrue(SystemClock.uptimeMillis() - started > 500);
        assertEquals("Offline words play here.", view.getText());
    }

    /**
     * Counts the TimedWords the factory's engine makes from text, the number of segments the view
     * should show for it.
     */
    private static int words(String text) {
        return SpritzEngineFactory.getInstance().parse(new StringReader(text), Locale.US).getWords().size();
    }
}
