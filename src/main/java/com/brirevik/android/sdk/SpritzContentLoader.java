/*
 * Turns a SpritzSource into an AndroidSpritzTextContainerWrapper for the cache loader it extends,
 * choosing the path by the source's runtime type. Pre-processed and serialized sources are
 * unpacked locally, while URL, local and plain-text sources go to the API through tasks that run
 * synchronously on the calling thread. When the server answers a fetch with a need-data error, the
 * loader downloads the named resource itself, and the request's completion callback posts it back
 * through a create task. Results and failures land in the shared wrapper and exception fields,
 * which loadContainer reads after the chosen path returns.
 */
package com.brirevik.android.sdk;

import android.content.Context;

import com.brirevik.android.LocalSpritzSource;
import com.brirevik.android.PreProcessedSpritzSource;
import com.brirevik.android.SerializedSpritzSource;
import com.brirevik.android.SimpleSpritzSource;
import com.brirevik.android.SpritzSource;
import com.brirevik.android.UrlSpritzSource;
import com.brirevik.android.sdk.caching.ContentCacheLoader;
import com.brirevik.android.sdk.caching.ContentLoadFailedException;
import com.brirevik.android.sdk.task.ContentCreateTask;
import com.brirevik.android.sdk.task.ContentFetchTask;
import com.brirevik.android.sdk.task.RetrieveDataTask;
import com.brirevik.android.sdk.task.RetrieveLocalDataTask;
import com.brirevik.android.sdk.task.SpritzifyTextTask;
import com.brirevik.android.util.LocalUriUtil;
import com.brirevik.android.util.SerializationUtil;
import com.brirevik.api.client.model.AndroidSpritzTextContainerWrapper;
import com.obnebex.api.common.APIException;
import com.obnebex.api.common.Errors;
import com.obnebex.api.common.util.net.RetrievedContent;
import com.obnebex.engine.codec.SpritzTextContainer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class SpritzContentLoader extends ContentCacheLoader {
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";
    /**
     * Scheme matched case-insensitively in onNeedData for URIs that RetrieveLocalDataTask reads
     * with the Android context.
     */
    private static final String SCHEME_LOCALRESOURCE = "localResource";

    private Context context;
    private SpritzSource source;
    /**
     * Result of the last successful path; the fetch methods and onDataRetrievalCompleted write it
     * rather than return it.
     */
    private AndroidSpritzTextContainerWrapper wrapper;
    /**
     * Failure recorded by loadFailed; nothing here clears it, so once set every later
     * loadContainer call on this loader throws it.
     */
    private ContentLoadFailedException exception;

    public SpritzContentLoader(Context context, SpritzSource source) {
        this.context = context;
        this.source = source;
    }

    @Override
    public AndroidSpritzTextContainerWrapper loadContainer() throws ContentLoadFailedException {
        // Checks run in order and the first matching type wins. A source matching none of them
        // reaches the return with the wrapper field as it stands, which is null on a fresh loader.
        if (source instanceof PreProcessedSpritzSource) {
            wrapper = fromPreProcessedSpritzSource((PreProcessedSpritzSource)source);
        } else if (source instanceof SerializedSpritzSource) {
            wrapper = fromSerializedSpritzSource((SerializedSpritzSource)source);
        } else if (source instanceof LocalSpritzSource) {
            // fetchContent for URL sources checks for LocalSpritzSource and rewrites its content
            // into a local resource URI before fetching.
            fetchContent((LocalSpritzSource)source);
        } else if (source instanceof UrlSpritzSource) {
            fetchContent((UrlSpritzSource)source);
        } else if (source instanceof SimpleSpritzSource) {
            fetchContent((SimpleSpritzSource)source);
        }

        // The fetch paths report errors through loadFailed instead of throwing, so this check
        // turns a recorded failure into the exception callers see; a path that set both wrapper
        // and exception still throws.
        if (exception != null) {
            throw exception;
        }
        return wrapper;
    }

    /**
     * Records rather than throws, so the synchronous fetch and retrieval callbacks finish before
     * loadContainer throws; a later call replaces an earlier recorded failure.
     */
    public void loadFailed(String message, Throwable throwable) {
        exception = new ContentLoadFailedException(message, throwable);
    }

    protected void fetchContent(SimpleSpritzSource source) {
        // The content is cast to String, so a SimpleSpritzSource holding anything else fails here
        // with ClassCastException rather than through loadFailed.
        SpritzifyTextTask task = new SpritzifyTextTask(getApiExecutor(), (String)source.getContent(), source.getLocale());
        // run() is called directly, so the API request happens on the caller's thread and its
        // outcome is read back through the task's getters.
        task.run();
        if (task.getThrowable() == null) {
            wrapper = new AndroidSpritzTextContainerWrapper();
            wrapper.setContentVersionId(task.getSpritzifiedTextId());
            wrapper.setSpritzTextContainer(task.getSpritzText());
        } else {
            loadFailed("Loading failed", task.getThrowable());
        }
    }

    protected void fetchContent(UrlSpritzSource source) {
        String url = (String)source.getContent();
        if (source instanceof LocalSpritzSource) {
            LocalSpritzSource localSource = (LocalSpritzSource)source;
            // Local sources are rewritten into a local resource URI built from the content, the
            // source type, the context and the client id.
            url = LocalUriUtil.constructLocalResourceUri((String)source.getContent(), localSource.getLocalSourceType(),
                    context, SpritzSDK.getInstance().getClient().getClientId());
        }
        ContentFetchTask task = new ContentFetchTask(getApiExecutor(),
                url, source.getSelectorType(),
                source.getSelector(), source.getLocale());
        task.run();
        if (task.getThrowable() == null) {
            wrapper = new AndroidSpritzTextContainerWrapper();
            wrapper.setContentVersionId(task.getContentVersionId());
            wrapper.setSpritzTextContainer(task.getSpritzText());
        } else {
            Throwable t = task.getThrowable();
            // Only the GetFailedNeedData error code takes the retrieval branch; its exception
            // message is parsed as the URI of the data to supply.
            if (t instanceof APIException && ((APIException)t).getCode() == Errors.ContentVersion.GetFailedNeedData) {
                // Additional data required, lets parse the URL
                URI uri = null;
                try {
                    uri = new URI(t.getMessage());
                } catch (URISyntaxException e) {
                    // A malformed URI ends the attempt here; uri stays null, so no retrieval is
                    // tried.
                    loadFailed("Loading failed, unable to parse URI: " + t.getMessage(), e);
                }
                if (uri != null) {
                    // By the time this returns, any retrieval has already run and, through the
                    // request's callbacks, set either the wrapper or a failure.
                    boolean getDataSuccess = fireOnNeedData(uri, task.getContentId());

                    if (!getDataSuccess) {
                        // Reached when no handler took the URI, such as a scheme other than http,
                        // https or localResource; the original API error is recorded.
                        loadFailed("Loading failed", t);
                    }
                }
            } else {
                loadFailed("Loading failed", t);
            }
        }
    }

    protected boolean fireOnNeedData(URI uri, String contentId) {
        // Both complete overrides store the outcome first and then call onDataRetrievalCompleted,
        // so the create step runs inside whichever call completes the request.
        SpritzDataRetrievalRequest request = new SpritzDataRetrievalRequest(contentId) {
            @Override
            public void complete(RetrievedContent data) {
                super.complete(data);
                onDataRetrievalCompleted(this);
            }

            @Override
            public void complete(Throwable throwable) {
                super.complete(throwable);
                onDataRetrievalCompleted(this);
            }
        };

        boolean handled = onNeedData(uri, source, request);

        // A request completed by the handler counts as handled even when the handler returned
        // false.
        if (!handled && request.isCompleted()) {
            handled = true;
        }

        return handled;
    }

    protected void onDataRetrievalCompleted(SpritzDataRetrievalRequest request) {
        if (request.getThrowable() == null) {
            // Rebuilds the same URL fetchContent used, so the create task receives the address
            // that was originally requested.
            String url = (String)source.getContent();
            if (source instanceof LocalSpritzSource) {
                url = LocalUriUtil.constructLocalResourceUri(url, ((LocalSpritzSource)source).getLocalSourceType(),
                        context, SpritzSDK.getInstance().getClient().getClientId());
            }
            // The request's construction date, the retrieved data and the content id from the
            // failed fetch travel with the URL.
            ContentCreateTask task = new ContentCreateTask(getApiExecutor(), url,
                    request.getDate(), request.getData(), request.getContentId());
            task.run();

            if (task.getThrowable() == null) {
                wrapper = new AndroidSpritzTextContainerWrapper();
                wrapper.setContentVersionId(task.getContentVersionId());
                wrapper.setSpritzTextContainer(task.getSpritzText());

            } else {
                loadFailed("Loading failed", task.getThrowable());
            }
        } else {
            // A failed download is recorded under its own message, keeping the retrieval error as
            // the cause.
            loadFailed("Retrieval failed", request.getThrowable());
        }
    }

    private AndroidSpritzTextContainerWrapper fromPreProcessedSpritzSource(PreProcessedSpritzSource source) {
        AndroidSpritzTextContainerWrapper wrapper = new AndroidSpritzTextContainerWrapper();
        wrapper.setContentVersionId(source.getContentVersionId());
        // The content is cast to SpritzTextContainer; any other content type fails with
        // ClassCastException.
        wrapper.setSpritzTextContainer((SpritzTextContainer) source.getContent());
        return wrapper;
    }

    private AndroidSpritzTextContainerWrapper fromSerializedSpritzSource(SerializedSpritzSource source) throws ContentLoadFailedException {
        PreProcessedSpritzSource preProcessedSpritzSource;
        try {
            byte[] data = (byte[]) source.getContent();
            // The unmarshalled object must be a PreProcessedSpritzSource; checked decode errors
            // become ContentLoadFailedException, which propagates directly from loadContainer
            // rather than through loadFailed.
            preProcessedSpritzSource = (PreProcessedSpritzSource) SerializationUtil.unmarshal(data);
        } catch (IOException e) {
            throw new ContentLoadFailedException("Unable to decode serialized data due to IOException", e);
        } catch (ClassNotFoundException e) {
            throw new ContentLoadFailedException("Unable to decode serialized data due to ClassNotFoundException", e);
        }
        return fromPreProcessedSpritzSource(preProcessedSpritzSource);
    }

    private SpritzApiExecutor getApiExecutor() {
        return SpritzSDK.getInstance().getApiExecutor();
    }

    private boolean onNeedData(URI uri, SpritzSource source, DataRetrievalRequest retrievalRequest) {
        String scheme = uri.getScheme();
        boolean handled;
        // A null scheme, as in a relative URI, matches neither branch and leaves the request
        // incomplete.
        if (scheme != null && (scheme.equalsIgnoreCase(SCHEME_HTTP) || scheme.equalsIgnoreCase(SCHEME_HTTPS))) {
            RetrieveDataTask task = new RetrieveDataTask(uri.toString());
            task.run();
            if (task.getThrowable() == null) {
                // Success and failure both complete the request, which runs
                // onDataRetrievalCompleted before this method returns; handled is true either way.
                retrievalRequest.complete(task.getContent());
            } else {
                retrievalRequest.complete(task.getThrowable());
            }
            handled = true;
        } else if (scheme != null && scheme.equalsIgnoreCase(SCHEME_LOCALRESOURCE)) {
            RetrieveLocalDataTask task = new RetrieveLocalDataTask(uri.toString(), context);
            task.run();
            if (task.getThrowable() == null) {
                retrievalRequest.complete(task.getContent());
            } else {
                retrievalRequest.complete(task.getThrowable());
            }
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    private static class SpritzDataRetrievalRequest implements DataRetrievalRequest {
        /**
         * Shared by all instances, so each request gets its own id from an increasing count that
         * starts at 0.
         */
        private static AtomicInteger instanceCounter = new AtomicInteger();
        private final Date date;
        private final int id;
        private final String contentId;
        /**
         * Set by either complete overload; data or throwable holds the outcome that arrived and
         * the other stays null.
         */
        private boolean completed = false;
        private RetrievedContent data;
        private Throwable throwable;

        public SpritzDataRetrievalRequest(String contentId) {
            this.id = instanceCounter.getAndIncrement();
            this.date = new Date();
            this.contentId = contentId;
        }

        @Override
        public void complete(RetrievedContent data) {
            this.completed = true;
            this.data = data;
        }

        @Override
        public void complete(Throwable throwable) {
            this.completed = true;
            this.throwable = throwable;
        }

        public String getContentId() {
            return contentId;
        }

        public int getId() {
            return id;
        }

        public boolean isCompleted() {
            return completed;
        }

        public RetrievedContent getData() {
            return data;
        }

        public Date getDate() {
            return date;
        }

        public Throwable getThrowable() {
            return throwable;
        }
    }
}
