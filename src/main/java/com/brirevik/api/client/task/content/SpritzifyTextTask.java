/*
 * Sends plain text and a locale to MiscResource.spritzify and keeps the returned SpritzifiedText.
 * Each run builds a new MiscResource from the ApiConfig's API root and OAuth2 filter.
 */
package com.brirevik.api.client.task.content;

import com.brirevik.api.client.ApiConfig;
import com.brirevik.api.client.task.BaseUserAndroidApiRunnable;
import com.obnebex.api.client.resource.MiscResource;
import com.obnebex.api.common.model.SpritzifiedText;

import java.util.Locale;

public class SpritzifyTextTask extends BaseUserAndroidApiRunnable {
    
    private final String plainText;
    private final Locale locale;
    
    private SpritzifiedText spritzifiedText;

    public SpritzifyTextTask(String userId, String plainText, Locale locale) {
        super(userId);
        this.plainText = plainText;
        this.locale = locale;
    }

    /**
     * Returns null until run has completed.
     */
    public SpritzifiedText getSpritizifedText() {
        return spritzifiedText;
    }

    @Override
    public void run(ApiConfig apiConfig) {
        MiscResource miscResource = new MiscResource(apiConfig.getApiRoot(), apiConfig.getOAuth2Filter());
        this.spritzifiedText = miscResource.spritzify(plainText, locale);
    }
}
