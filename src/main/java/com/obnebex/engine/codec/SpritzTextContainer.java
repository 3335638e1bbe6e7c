/*
 * Base for containers that expose numbered object streams and a format id fixed by the subclass.
 */
package com.obnebex.engine.codec;

import java.util.List;

public abstract class SpritzTextContainer {

    /**
     * initFormatId runs during base-class construction, before subclass fields are assigned, so an
     * override must not read instance fields.
     */
    private final String formatId = initFormatId();

    public final String getFormatId() {
        return formatId;
    }

    public abstract int getStreamCount();

    public abstract List<Object> getStream(int streamNumber);

    protected abstract String initFormatId();
}
