package com.obnebex.api.common.model;

import java.util.Locale;

/**
 * A content item registered by its URL. The selector, when set, picks the part of the HTML source
 * to read.
 */
public class Content extends BasePersistentModel {

    public enum SelectorType {
        css,
        xpath
    }

    private String url;
    private Locale locale;
    private SelectorType selectorType;
    private String selector;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public SelectorType getSelectorType() {
        return selectorType;
    }

    public void setSelectorType(SelectorType selectorType) {
        this.selectorType = selectorType;
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }
}
