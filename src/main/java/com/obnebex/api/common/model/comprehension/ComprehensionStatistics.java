/*
 * Aggregated reading results split into two modes, plain text and the mode the fields name Spritz.
 * Each mode has an average comprehension score, an average speed, a test count and a total time,
 * and there is also a list of viewed package ids. Nothing is computed here; each setter stores its
 * value as given. The two total-time fields start at -1, while averages and counts start at 0.
 */
package com.obnebex.api.common.model.comprehension;

import java.util.List;

public class ComprehensionStatistics {

    /**
     * The four averages default to 0.0, so an object whose averages were never set reads the same
     * as one with real zero averages.
     */
    private double averagePlainTextComprehensionScore;
    private double averagePlainTextSpeed;
    private double averageSpritzComprehensionScore;
    private double averageSpritzSpeed;
    /**
     * Stored and returned by reference, with no copy made.
     */
    private List<String> packagesViewed;
    /**
     * The counts are longs defaulting to 0 and are not tied to the averages; setting a count does
     * not change any average.
     */
    private long plainTextComprehensionTestCount;
    private long spritzComprehensionTestCount;
    /**
     * Until their setters run, both totals report -1, a value different from any computed zero
     * total.
     */
    private long totalSpritzingTime = -1;
    private long totalPlainTextTime = -1;

    public double getAveragePlainTextComprehensionScore() {
        return averagePlainTextComprehensionScore;
    }

    public void setAveragePlainTextComprehensionScore(double averagePlainTextComprehensionScore) {
        this.averagePlainTextComprehensionScore = averagePlainTextComprehensionScore;
    }

    public double getAveragePlainTextSpeed() {
        return averagePlainTextSpeed;
    }

    public void setAveragePlainTextSpeed(double averagePlainTextSpeed) {
        this.averagePlainTextSpeed = averagePlainTextSpeed;
    }

    public double getAverageSpritzComprehensionScore() {
        return averageSpritzComprehensionScore;
    }

    public void setAverageSpritzComprehensionScore(double averageSpritzComprehensionScore) {
        this.averageSpritzComprehensionScore = averageSpritzComprehensionScore;
    }

    public double getAverageSpritzSpeed() {
        return averageSpritzSpeed;
    }

    public void setAverageSpritzSpeed(double averageSpritzSpeed) {
        this.averageSpritzSpeed = averageSpritzSpeed;
    }

    public List<String> getPackagesViewed() {
        return packagesViewed;
    }

    public void setPackagesViewed(List<String> packagesViewed) {
        this.packagesViewed = packagesViewed;
    }

    public long getPlainTextComprehensionTestCount() {
        return plainTextComprehensionTestCount;
    }

    public void setPlainTextComprehensionTestCount(long plainTextComprehensionTestCount) {
        this.plainTextComprehensionTestCount = plainTextComprehensionTestCount;
    }

    public long getSpritzComprehensionTestCount() {
        return spritzComprehensionTestCount;
    }

    public void setSpritzComprehensionTestCount(long spritzComprehensionTestCount) {
        this.spritzComprehensionTestCount = spritzComprehensionTestCount;
    }

    /**
     * Returns -1 when setTotalPlainTextTime has never been called.
     */
    public long getTotalPlainTextTime() {
        return totalPlainTextTime;
    }

    public void setTotalPlainTextTime(long totalPlainTextTime) {
        this.totalPlainTextTime = totalPlainTextTime;
    }

    public long getTotalSpritzingTime() {
        return totalSpritzingTime;
    }

    public void setTotalSpritzingTime(long totalSpritzingTime) {
        this.totalSpritzingTime = totalSpritzingTime;
    }
}
