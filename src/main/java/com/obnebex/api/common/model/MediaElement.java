package com.obnebex.api.common.model;

/**
 * A media item found in a content version.
 */
public class MediaElement {
}
