/*
 * Completion callback that takes either the retrieved content or the failure that prevented it.
 */
package com.brirevik.android.sdk;

import com.obnebex.api.common.util.net.RetrievedContent;

public interface DataRetrievalRequest {
    void complete(Throwable throwable);
    void complete(RetrievedContent content);
}
