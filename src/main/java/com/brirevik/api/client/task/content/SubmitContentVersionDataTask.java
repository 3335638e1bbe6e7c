/*
 * Uploads retrieved content as a new version of an existing content item. The constructor captures
 * the content id, retrieval date, payload and result options. run builds a ContentVersionResource
 * from the ApiConfig's root and OAuth2 filter and keeps the created ContentVersion for
 * getContentVersion.
 */
package com.brirevik.api.client.task.content;

import com.brirevik.api.client.ApiConfig;
import com.brirevik.api.client.task.BaseUserAndroidApiRunnable;
import com.obnebex.api.client.resource.ContentVersionResource;
import com.obnebex.api.common.model.ContentVersion;
import com.obnebex.api.common.util.net.RetrievedContent;

import java.util.Date;

public class SubmitContentVersionDataTask extends BaseUserAndroidApiRunnable {

    private final String contentId;
    private final Date retrievedDate;
    private final RetrievedContent content;
    private final boolean includePlainText;
    private final boolean includeSpritzableText;

    private ContentVersion contentVersion;

    public SubmitContentVersionDataTask(String userId, String contentId, Date retrievedDate, RetrievedContent content,
            boolean includePlainText, boolean includeSpritzableText) {
        super(userId);
        this.contentId = contentId;
        this.retrievedDate = retrievedDate;
        this.content = content;
        this.includePlainText = includePlainText;
        this.includeSpritzableText = includeSpritzableText;
    }

    public ContentVersion getContentVersion() {
        return contentVersion;
    }

    @Override
    public void run(ApiConfig apiConfig) {
        ContentVersionResource contentVersionResource = new ContentVersionResource(apiConfig.getApiRoot(),
                apiConfig.getOAuth2Filter());
        // The length and content type are read from the RetrievedContent and passed alongside it.
        // A null content therefore fails here with NullPointerException before any request is
        // built.
        contentVersion = contentVersionResource.create(contentId, retrievedDate, content.getContentLength(),
                content.getContentType(), content, includePlainText, includeSpritzableText);
    }

}
