/*
 * Plain value object holding a locale string, five untyped sd payload slots, a duration, a
 * plain-text hash, rawWordCount, wordCount and an engine version. It repeats the sd slots,
 * duration, hash and raw word count of ContentVersion, but holds the locale as a String rather
 * than a Locale.
 */
package com.obnebex.api.common.model;

public class SpritzifiedText {
    private String locale;
    private Object sd0;
    private Object sd1;
    private Object sd2;
    private Object sd3;
    private Object sd4;
    private float duration;
    private String plainTextHash;
    private int rawWordCount;
    /**
     * Stored independently of rawWordCount; nothing here requires the two to match or orders them.
     */
    private int wordCount;
    private String engineVersion;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Object getSd0() {
        return sd0;
    }

    public void setSd0(Object sd0) {
        this.sd0 = sd0;
    }

    public Object getSd1() {
        return sd1;
    }

    public void setSd1(Object sd1) {
        this.sd1 = sd1;
    }

    public Object getSd2() {
        return sd2;
    }

    public void setSd2(Object sd2) {
        this.sd2 = sd2;
    }

    public Object getSd3() {
        return sd3;
    }

    public void setSd3(Object sd3) {
        this.sd3 = sd3;
    }

    public Object getSd4() {
        return sd4;
    }

    public void setSd4(Object sd4) {
        this.sd4 = sd4;
    }

    /**
     * Routes fieldIndex 0 to 4 to sd0 through sd4. Unlike ContentVersion.setSdX, it casts nothing,
     * so any object or null is stored. Any other index, for example 5, throws
     * IllegalArgumentException and leaves every field unchanged.
     */
    public void setSdX(int fieldIndex, Object sd) {
        switch (fieldIndex) {
            case 0:
                this.sd0 = sd;
                break;
            case 1:
                this.sd1 = sd;
                break;
            case 2:
                this.sd2 = sd;
                break;
            case 3:
                this.sd3 = sd;
                break;
            case 4:
                this.sd4 = sd;
                break;
            default:
                throw new IllegalArgumentException("Invalid field: " + fieldIndex);
        }
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public String getPlainTextHash() {
        return plainTextHash;
    }

    public void setPlainTextHash(String plainTextHash) {
        this.plainTextHash = plainTextHash;
    }

    public int getRawWordCount() {
        return rawWordCount;
    }

    public void setRawWordCount(int rawWordCount) {
        this.rawWordCount = rawWordCount;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    /**
     * The parameter name differs from the field, but the value lands in engineVersion and is read
     * back by getEngineVersion.
     */
    public void setEngineVersion(String spritzEngineVersion) {
        this.engineVersion = spritzEngineVersion;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }
}
