/*
 * Describes a publisher on top of BasePersistentModel: a domain and locale, an Authentication, a
 * favicon with its content type, fetch settings, a list of PublisherConfiguration entries, story
 * image settings and a trust flag. Every member only stores or returns its value. Nothing here
 * checks that the settings agree; for example, serverContentFetchAllowed can be false while
 * contentFetchMode is Direct.
 */
package com.obnebex.api.common.model;

import com.obnebex.api.common.model.authentication.Authentication;

import java.util.List;
import java.util.Locale;

public class Publisher extends BasePersistentModel {

    /**
     * How content of this publisher is fetched.
     */
    public static enum ContentFetchMode {

        Direct,

        FiveFilters,

        None
    }

    private Locale locale;
    private String domain;
    private Authentication authentication;
    /**
     * Stored and returned as the same array with no copy, so a caller that edits the bytes it
     * passed in or got back changes this publisher's favicon.
     */
    private byte[] favicon;
    /**
     * Kept separately from the favicon bytes and never checked against them.
     */
    private String faviconContentType;
    private boolean serverContentFetchAllowed;
    /**
     * Null until set, so readers must handle a missing mode as well as the three constants.
     */
    private ContentFetchMode contentFetchMode;
    /**
     * Null until set; the caller's list is kept as is.
     */
    private List<PublisherConfiguration> config;
    private StoryImageSettings storyImageSettings;
    private boolean trustedContentPublisher;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public byte[] getFavicon() {
        return favicon;
    }

    public void setFavicon(byte[] favicon) {
        this.favicon = favicon;
    }

    public String getFaviconContentType() {
        return faviconContentType;
    }

    public void setFaviconContentType(String faviconContentType) {
        this.faviconContentType = faviconContentType;
    }

    public boolean isServerContentFetchAllowed() {
        return serverContentFetchAllowed;
    }

    public void setServerContentFetchAllowed(boolean serverContentFetchAllowed) {
        this.serverContentFetchAllowed = serverContentFetchAllowed;
    }

    public ContentFetchMode getContentFetchMode() {
        return contentFetchMode;
    }

    public void setContentFetchMode(ContentFetchMode contentFetchMode) {
        this.contentFetchMode = contentFetchMode;
    }

    public List<PublisherConfiguration> getConfig() {
        return config;
    }

    public void setConfig(List<PublisherConfiguration> config) {
        this.config = config;
    }

    public StoryImageSettings getStoryImageSettings() {
        return storyImageSettings;
    }

    public void setStoryImageSettings(StoryImageSettings storyImageSettings) {
        this.storyImageSettings = storyImageSettings;
    }

    /**
     * Indicates if content from this publisher should be trusted.
     */
    public boolean isTrustedContentPublisher() {
        // Defaults to false until the setter is called.
        return trustedContentPublisher;
    }

    public void setTrustedContentPublisher(boolean trustedContentPublisher) {
        this.trustedContentPublisher = trustedContentPublisher;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }
}
