/*
 * Pairs two ComprehensionStatistics objects, one for a single user and one general set, for
 * side-by-side use. Both are null until set, and nothing here compares them or computes from them.
 */
package com.obnebex.api.common.model.comprehension;

public class ComprehensionStatisticsSummary {

    private ComprehensionStatistics generalStatistics;
    private ComprehensionStatistics userStatistics;

    public ComprehensionStatistics getUserStatistics() {
        return userStatistics;
    }

    public void setUserStatistics(ComprehensionStatistics userStatistics) {
        this.userStatistics = userStatistics;
    }

    public ComprehensionStatistics getGeneralStatistics() {
        return generalStatistics;
    }

    public void setGeneralStatistics(ComprehensionStatistics generalStatistics) {
        this.generalStatistics = generalStatistics;
    }
}
