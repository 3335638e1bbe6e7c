/*
 * Fetches one page of content versions for a content id. The constructor captures the query
 * settings. run builds a ContentVersionResource from the ApiConfig's API root and OAuth2 filter,
 * issues findByContentId and stores the resulting Pageable.
 */
package com.brirevik.api.client.task.content;

import com.brirevik.api.client.ApiConfig;
import com.brirevik.api.client.task.BaseUserAndroidApiRunnable;
import com.obnebex.api.client.model.Pageable;
import com.obnebex.api.client.model.Sort;
import com.obnebex.api.client.resource.ContentVersionResource;
import com.obnebex.api.common.model.ContentVersion;

public class FindContentVersionsByContentIdTask extends BaseUserAndroidApiRunnable {
    
    private final String contentId;
    private final boolean includePlainText;
    private final boolean includeSpritzableText;
    private final int page;
    private final int pageSize;
    private final Sort sort;
    
    /**
     * Null until run completes. Each run replaces it with a fresh result.
     */
    private Pageable<ContentVersion> contentVersions;    
    
    public FindContentVersionsByContentIdTask(String userId, String contentId, boolean includePlainText, boolean includeSpritzableText, int page, int pageSize, Sort sort) {
        super(userId);
        this.contentId = contentId;
        this.includePlainText = includePlainText;
        this.includeSpritzableText = includeSpritzableText;
        this.page = page;
        this.pageSize = pageSize;
        this.sort = sort;
    }

    public Pageable<ContentVersion> getContentVersions() {
        return contentVersions;
    }

    @Override
    public void run(ApiConfig apiConfig) {
        ContentVersionResource contentVersionResource = new ContentVersionResource(apiConfig.getApiRoot(), apiConfig.getOAuth2Filter());
        // The true and false arguments are fixed here and can't be changed through the
        // constructor. Page, pageSize and sort are passed on as given.
        contentVersions = contentVersionResource.findByContentId(contentId, includePlainText, includeSpritzableText, true, false, page, pageSize, sort);
    }

}
