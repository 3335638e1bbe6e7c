/*
 * Plain settings entry pairing a path with a choice of plain-text extractor, string arguments for
 * it and a user agent; Publisher holds a list of these.
 */
package com.obnebex.api.common.model;

import java.util.List;

public class PublisherConfiguration {
    private String path;
    private PlainTextExtractor plainTextExtractor;
    /**
     * Null until set; the list passed in is kept itself, so later edits by the caller show through
     * the getter.
     */
    private List<String> plainTextExtractorArgs;
    private String userAgent;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public PlainTextExtractor getPlainTextExtractor() {
        return plainTextExtractor;
    }

    public void setPlainTextExtractor(PlainTextExtractor plainTextExtractor) {
        this.plainTextExtractor = plainTextExtractor;
    }

    public List<String> getPlainTextExtractorArgs() {
        return plainTextExtractorArgs;
    }

    public void setPlainTextExtractorArgs(List<String> plainTextExtractorArgs) {
        this.plainTextExtractorArgs = plainTextExtractorArgs;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Offers three extractor choices; a configuration with no choice set returns null.
     */
    public enum PlainTextExtractor {
        JSoupDocument, JSoupFragment, JSoupJQuery
    }
}
