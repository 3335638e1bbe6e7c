/*
 * A flat data holder describing one comprehension package for listing purposes: identity, title
 * and excerpt, readability score, word counts, question count, active flag, status, package and
 * test type, preset speed, sub-package ids and a seen flag. There is no logic here; each accessor
 * returns or stores its field unchanged. Status and PackageType are types nested in
 * ComprehensionPackage, not the PackageType enum nested in ComprehensionReport, and nothing here
 * converts between the two.
 */
package com.obnebex.api.common.model.comprehension;

import java.util.List;

public class ComprehensionPackageSummary {

    private boolean active;
    private String excerpt;
    private double fleschKincaidScore;
    private String id;
    private int numberOfQuestions;
    private ComprehensionPackage.PackageType packageType;
    /**
     * Integer rather than int, so it reads as null until set, while the int and double fields read
     * as 0 and the booleans as false.
     */
    private Integer presetSpritzSpeed;
    /**
     * wordCount and rawWordCount are set independently; nothing in this class derives one from the
     * other or checks that they agree.
     */
    private int rawWordCount;
    private boolean seen;
	private ComprehensionPackage.Status status;
    /**
     * Holds the ids of sub-packages as strings, not package objects.
     */
    private List<String> subPackages;
    private ComprehensionTestType testType;
    private String title;
    private int wordCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getFleschKincaidScore() {
        return fleschKincaidScore;
    }

    public void setFleschKincaidScore(double fleschKincaidScore) {
        this.fleschKincaidScore = fleschKincaidScore;
    }

	public String getExcerpt() {
        return excerpt;
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }

    public int getRawWordCount() {
        return rawWordCount;
    }

    public void setRawWordCount(int rawWordCount) {
        this.rawWordCount = rawWordCount;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

	public ComprehensionPackage.Status getStatus() {
        return status;
    }

    public void setStatus(ComprehensionPackage.Status status) {
        this.status = status;
    }

    public int getNumberOfQuestions() {
        return numberOfQuestions;
    }

    public void setNumberOfQuestions(int numberOfQuestions) {
        this.numberOfQuestions = numberOfQuestions;
    }

    public boolean getSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public ComprehensionPackage.PackageType getPackageType() {
        return packageType;
    }

    public void setPackageType(ComprehensionPackage.PackageType packageType) {
        this.packageType = packageType;
    }

    /**
     * Returns the stored list itself; the caller's changes affect this summary.
     */
    public List<String> getSubPackages() {
        return subPackages;
    }

    public void setSubPackages(List<String> subPackages) {
        this.subPackages = subPackages;
    }

    public ComprehensionTestType getTestType() {
        return testType;
    }

    public void setTestType(ComprehensionTestType testType) {
        this.testType = testType;
    }

    public Integer getPresetSpritzSpeed() {
        return presetSpritzSpeed;
    }

    public void setPresetSpritzSpeed(Integer presetSpritzSpeed) {
        this.presetSpritzSpeed = presetSpritzSpeed;
    }
}
