package com.obnebex.api.common.model;

/**
 * Part-of-speech tags counted in a content item.
 */
public class PartsOfSpeech {
}
