/*
 * A two-value enum naming the kind of comprehension test.
 */
package com.obnebex.api.common.model.comprehension;

public enum ComprehensionTestType {
    SpritzTest,
    PlainTextTest
};
