package com.obnebex.api.common.model;

/**
 * How a publisher's story images are chosen.
 */
public class StoryImageSettings {
}
