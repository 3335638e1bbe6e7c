package com.obnebex.api.common.model.comprehension;

/**
 * A question asked in a comprehension test.
 */
public class ComprehensionQuestion {
}
