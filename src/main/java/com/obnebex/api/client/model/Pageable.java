/*
 * content is null until setContent is called, and the list is stored as given, not copied.
 */
package com.obnebex.api.client.model;

import java.util.List;

/**
 * One page of results.
 */
public class Pageable<T> {
    private List<T> content;

    public List<T> getContent() {
        return content;
    }

    public void setContent(List<T> content) {
        this.content = content;
    }
}
