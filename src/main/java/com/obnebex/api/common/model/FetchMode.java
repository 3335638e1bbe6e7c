package com.obnebex.api.common.model;

/**
 * Where content is fetched.
 */
public enum FetchMode {
    /**
     * Renaming a constant changes its name(), which valueOf lookups must match.
     */
    Client,
    Server
}
