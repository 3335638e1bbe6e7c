/*
 * Creates content on the server. run passes the stored Content to ContentResource.create and
 * replaces the field with the returned object, so getContent yields the caller's object before run
 * and the server's result after it.
 */
package com.brirevik.api.client.task.content;

import com.brirevik.api.client.ApiConfig;
import com.brirevik.api.client.task.BaseUserAndroidApiRunnable;
import com.obnebex.api.client.resource.ContentResource;
import com.obnebex.api.common.model.Content;

public class SaveContentTask extends BaseUserAndroidApiRunnable {
    
    private Content content;

    public SaveContentTask(String userId, Content content) {
        super(userId);
        this.content = content;
    }

    public Content getContent() {
        return content;
    }

    @Override
    public void run(ApiConfig apiConfig) {
        ContentResource contentResource = new ContentResource(apiConfig.getApiRoot(), apiConfig.getOAuth2Filter());
        this.content = contentResource.create(this.content);
    }

}
