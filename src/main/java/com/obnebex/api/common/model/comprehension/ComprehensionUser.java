/*
 * A participant profile for comprehension testing. It links to an account by user id, email and
 * UserBase.UserType, and holds demographic answers, reading difficulties, survey responses, full
 * baseline reports, ids of other reports and previously seen packages, and a statistics summary.
 * Unanswered values have markers: ageRange, readingAbility and yearsOfEducation start at -1, and
 * the two Boolean answers start at null. No setter checks ranges. The nested UserType shadows
 * UserBase.UserType inside this class, which is why the userType field spells out the UserBase
 * form.
 */
package com.obnebex.api.common.model.comprehension;

import com.obnebex.api.common.model.BasePersistentModel;
import com.obnebex.api.common.model.UserBase;
import com.obnebex.api.common.model.comprehension.survey.SurveyResponse;

import java.util.List;
import java.util.Map;

public class ComprehensionUser extends BasePersistentModel {

    private Map<String, String> additionalInformation;
    /**
     * -1 until set; any int, including other negatives, is stored as given because the setter does
     * no validation.
     */
    private int ageRange = -1;
    /**
     * Holds complete ComprehensionReport objects, while userReportIds holds report ids only;
     * nothing here keeps the two lists consistent.
     */
    private List<ComprehensionReport> baselineTests;
    private ComprehensionStatisticsSummary comprehensionSummary;
    /**
     * Uses the nested UserType (traditional or spritz), unlike userType, which uses
     * UserBase.UserType.
     */
    private UserType comprehensionUserType;
    /**
     * Three states: true, false, or null for no answer. Unboxing the getter's result into a
     * boolean throws NullPointerException when it is null.
     */
    private Boolean englishIsFirstLanguage = null;
    private Boolean hasReadingDisabilities = null;
    private List<String> previouslySeenPackages;
    private int readingAbility = -1;
    private ReadingDifficulties readingDifficulties;
    private List<SurveyResponse> surveys;
    private String userId;
    private String userEmail;
    private List<String> userReportIds;
    /**
     * Must be qualified; a bare UserType here would mean the nested enum below.
     */
    private UserBase.UserType userType;
    private int yearsOfEducation = -1;

    public Map<String, String> getAdditionalInformation() {
        return additionalInformation;
    }

    public void setAdditionalInformation(Map<String, String> additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    public int getAgeRange() {
        return ageRange;
    }

    public void setAgeRange(int ageRange) {
        this.ageRange = ageRange;
    }

    public List<ComprehensionReport> getBaselineTests() {
        return baselineTests;
    }

    public void setBaselineTests(List<ComprehensionReport> baselineTests) {
        this.baselineTests = baselineTests;
    }

    public ComprehensionStatisticsSummary getComprehensionSummary() {
        return comprehensionSummary;
    }

    public void setComprehensionSummary(ComprehensionStatisticsSummary comprehensionSummary) {
        this.comprehensionSummary = comprehensionSummary;
    }

    public Boolean getEnglishIsFirstLanguage() {
        return englishIsFirstLanguage;
    }

    public void setEnglishIsFirstLanguage(Boolean englishIsFirstLanguage) {
        this.englishIsFirstLanguage = englishIsFirstLanguage;
    }

    public Boolean getHasReadingDisabilities() {
        return hasReadingDisabilities;
    }

    public void setHasReadingDisabilities(Boolean hasReadingDisabilities) {
        this.hasReadingDisabilities = hasReadingDisabilities;
    }

    public List<String> getPreviouslySeenPackages() {
        return previouslySeenPackages;
    }

    public void setPreviouslySeenPackages(List<String> previouslySeenPackages) {
        this.previouslySeenPackages = previouslySeenPackages;
    }

    /**
     * Returns -1 when no value has been set.
     */
    public int getReadingAbility() {
        return readingAbility;
    }

    public void setReadingAbility(int readingAbility) {
        this.readingAbility = readingAbility;
    }

    public ReadingDifficulties getReadingDifficulties() {
        return readingDifficulties;
    }

    public void setReadingDifficulties(ReadingDifficulties readingDifficulties) {
        this.readingDifficulties = readingDifficulties;
    }

    public List<SurveyResponse> getSurveys() {
        return surveys;
    }

    public void setSurveys(List<SurveyResponse> surveys) {
        this.surveys = surveys;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public List<String> getUserReportIds() {
        return userReportIds;
    }

    public void setUserReportIds(List<String> userReportIds) {
        this.userReportIds = userReportIds;
    }

    public UserBase.UserType getUserType() {
        return userType;
    }

    public void setUserType(UserBase.UserType userType) {
        this.userType = userType;
    }

    public int getYearsOfEducation() {
        return yearsOfEducation;
    }

    public void setYearsOfEducation(int yearsOfEducation) {
        this.yearsOfEducation = yearsOfEducation;
    }

    public UserType getComprehensionUserType() {
        return comprehensionUserType;
    }

    public void setComprehensionUserType(UserType comprehensionUserType) {
        this.comprehensionUserType = comprehensionUserType;
    }

    /**
     * Constants are lowercase, so their name() values are "traditional" and "spritz".
     */
    public enum UserType {
        traditional,
        spritz
    }
}
