package com.obnebex.api.common;

import java.io.InputStream;

/**
 * Source of an {@link InputStream}.
 */
public interface InputStreamSource {

    /**
     * Returns an {@link InputStream} for the underlying content.
     */
    InputStream getInputStream();

}
