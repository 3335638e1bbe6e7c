package com.obnebex.api.common.model;

/**
 * A concept found in a document.
 */
public class DocumentConcept {
}
