/*
 * A persisted record of one reading or test session. It covers who took it (user id, email and
 * UserBase.UserType), what was read (package id, title, type, readability score, raw word count,
 * test plan and app ids), and when (start and end Date, plus two separate elapsed-time counters).
 * It also holds the results: comprehension score, effective and selected words-per-minute,
 * questions, issue count, start and stop indices, sub-report ids and how far the session got. No
 * value is computed here; every field is set by its caller, and the three nested enums give the
 * allowed states.
 */
package com.obnebex.api.common.model.comprehension;

import com.obnebex.api.common.model.BasePersistentModel;
import com.obnebex.api.common.model.UserBase;

import java.util.Date;
import java.util.List;

public class ComprehensionReport extends BasePersistentModel {

    private AbandonmentState abandonmentState;
    /**
     * A Boolean wrapper, so it is null until set. Unboxing isBaselineTest() into a boolean throws
     * NullPointerException in that case.
     */
    private Boolean baselineTest;
    private int comprehensionIssues;
    private List<ComprehensionQuestion> comprehensionQuestions;
    private float comprehensionScore;
    private float effectiveWpm;
    /**
     * elapsedTime is a long and testElapsedTime an int, and each is set on its own; neither is
     * derived from startTime and endTime in this class.
     */
    private long elapsedTime;
    private Date endTime;
    private double fleschKincaidScore;
    private String packageId;
    private String packageTitle;
    /**
     * Uses the PackageType nested below, which differs from the PackageType in
     * ComprehensionPackage used by ComprehensionPackageSummary.
     */
    private PackageType packageType;
    private int rawWordCount;
    /**
     * The array is stored and returned by reference, so a caller writing into it changes this
     * report.
     */
    private int[] selectedWpm;
    /**
     * startIndex and stopIndex default to 0 and nothing here checks that stopIndex is at least
     * startIndex.
     */
    private int startIndex;
    private Date startTime;
    private int stopIndex;
    /**
     * Holds ids of other reports as strings, not report objects.
     */
    private List<String> subReports;
    private String testAppId;
    private int testElapsedTime;
    private String testPlanId;
    /**
     * This TestType has Unknown and Incomplete in addition to the two values of the separate
     * ComprehensionTestType enum.
     */
    private TestType testType;
	private String userEmail;
    private String userId;
    /**
     * Qualified with UserBase because this class shares the UserType name with no other type, but
     * ComprehensionUser, which holds these reports, declares its own UserType.
     */
    private UserBase.UserType userType;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public UserBase.UserType getUserType() {
        return userType;
    }

    public void setUserType(UserBase.UserType userType) {
        this.userType = userType;
    }

	public String getUserEmail() {
		return userEmail;
	}
	
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getTestPlanId() {
        return testPlanId;
    }

    public void setTestPlanId(String testPlanId) {
        this.testPlanId = testPlanId;
    }

    public String getPackageTitle() {
        return packageTitle;
    }

    public void setPackageTitle(String packageTitle) {
        this.packageTitle = packageTitle;
    }

    public PackageType getPackageType() {
        return packageType;
    }

    public void setPackageType(PackageType packageType) {
        this.packageType = packageType;
    }

    public double getFleschKincaidScore() {
        return fleschKincaidScore;
    }

    public void setFleschKincaidScore(double fleschKincaidScore) {
        this.fleschKincaidScore = fleschKincaidScore;
    }

    public int[] getSelectedWpm() {
        return selectedWpm;
    }

    public void setSelectedWpm(int[] selectedWpm) {
        this.selectedWpm = selectedWpm;
    }

    public float getEffectiveWpm() {
        return effectiveWpm;
    }

    public void setEffectiveWpm(float effectiveWpm) {
        this.effectiveWpm = effectiveWpm;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public float getComprehensionScore() {
        return comprehensionScore;
    }

    public void setComprehensionScore(float comprehensionScore) {
        this.comprehensionScore = comprehensionScore;
    }

    /**
     * Returns the stored list itself; changes made through it alter this report.
     */
    public List<ComprehensionQuestion> getComprehensionQuestions() {
        return comprehensionQuestions;
    }

    public void setComprehensionQuestions(List<ComprehensionQuestion> comprehensionQuestions) {
        this.comprehensionQuestions = comprehensionQuestions;
    }

    public TestType getTestType() {
        return testType;
    }

    public void setTestType(TestType testType) {
        this.testType = testType;
    }

    public Boolean isBaselineTest() {
        return baselineTest;
    }

    public void setBaselineTest(Boolean baselineTest) {
        this.baselineTest = baselineTest;
    }

    public String getTestAppId() {
        return testAppId;
    }

    public void setTestAppId(String testAppId) {
        this.testAppId = testAppId;
    }

    public int getRawWordCount() {
        return rawWordCount;
    }

    public void setRawWordCount(int rawWordCount) {
        this.rawWordCount = rawWordCount;
    }

    public int getTestElapsedTime() {
        return testElapsedTime;
    }

    public void setTestElapsedTime(int testElapsedTime) {
        this.testElapsedTime = testElapsedTime;
    }

    public List<String> getSubReports() {
        return subReports;
    }

    public void setSubReports(List<String> subReports) {
        this.subReports = subReports;
    }

    public AbandonmentState getAbandonmentState() {
        return abandonmentState;
    }

    public void setAbandonmentState(AbandonmentState abandonmentState) {
        this.abandonmentState = abandonmentState;
    }

    public int getComprehensionIssues() {
        return comprehensionIssues;
    }

    public void setComprehensionIssues(int comprehensionIssues) {
        this.comprehensionIssues = comprehensionIssues;
    }

	/**
	 * Declaration order fixes ordinal() and compareTo, with unknown first and completed last, so
	 * inserting a constant in the middle shifts the ordinals of every later one.
	 */
	public enum AbandonmentState {
        unknown,
        loading,
        ready,
        displayContent,
        displayQ,
        completed
    }

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getStopIndex() {
		return stopIndex;
	}

	public void setStopIndex(int stopIndex) {
		this.stopIndex = stopIndex;
	}

	/**
	 * Although unknown is a constant, the field of this type is null, not unknown, until
	 * setPackageType is called.
	 */
	public enum PackageType {
        unknown,
        comprehensionTest,
        comprehensionQuiz,
        readingContent,
		childContent
    }
	
	/**
	 * As with PackageType, the testType field holds null rather than Unknown until it is set.
	 */
	public enum TestType {
        Unknown,
        SpritzTest,
        PlainTextTest,
		Incomplete
    }
}
