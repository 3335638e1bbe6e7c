/*
 * Pluggable Base64 encoder that Base64 locates at runtime and delegates to.
 */
package com.obnebex.api.client.util;

public interface Base64Provider {
    public String encode(byte[] bytes);
}
