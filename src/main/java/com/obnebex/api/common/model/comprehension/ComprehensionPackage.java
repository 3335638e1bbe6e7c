package com.obnebex.api.common.model.comprehension;

/**
 * A comprehension test package. Only its enums are used here.
 */
public class ComprehensionPackage {

    public enum PackageType {
        unknown,
        comprehensionTest,
        comprehensionQuiz,
        readingContent,
        childContent
    }

    public enum Status {
        draft,
        published
    }
}
