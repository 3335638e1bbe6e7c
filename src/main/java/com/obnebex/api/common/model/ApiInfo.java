package com.obnebex.api.common.model;

/**
 * Information about the API, as returned by the API root.
 */
public class ApiInfo {
}
