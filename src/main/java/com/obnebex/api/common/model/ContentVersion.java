/*
 * Holds one version of content on top of BasePersistentModel: its raw source and plain text, their
 * hashes, a locale, media, a raw word count, a duration, five untyped sd payload slots and two
 * Date fields. Content ids are held as a list, so one version can name more than one piece of
 * content. Fields are set one by one. Setting plainText or rawSource never recomputes
 * plainTextHash or rawSourceHashes, and setSdX is the one setter that checks its argument.
 */
package com.obnebex.api.common.model;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ContentVersion extends BasePersistentModel {
    private List<String> contentIds;
    private String plainTextHash;
    /**
     * A list, unlike the single plainTextHash, so one version can hold several raw source hashes;
     * null until set.
     */
    private List<String> rawSourceHashes;
    private Locale locale;
    private List<MediaElement> media;
    private String plainText;
    private String rawSource;
    private int rawWordCount;
    private float duration;
    /**
     * Typed as Object so each slot can hold a different shape. setSdX expects a String in sd0 and
     * a List in sd1 and sd2, while the plain setters accept anything.
     */
    private Object sd0;
    private Object sd1;
    private Object sd2;
    private Object sd3;
    private Object sd4;

    /**
     * How many Spritz-Data fields are supported
     */
    public static final int SD_FIELD_COUNT = 5;

    private Date spritzableTextGeneratedDate;
    private Date lastRetrievedDate;

    public List<String> getContentIds() {
        return contentIds;
    }

    public void setContentIds(List<String> contentIds) {
        this.contentIds = contentIds;
    }

    public String getPlainTextHash() {
        return plainTextHash;
    }

    public void setPlainTextHash(String plainTextHash) {
        this.plainTextHash = plainTextHash;
    }

    public List<String> getRawSourceHashes() {
        return rawSourceHashes;
    }

    public void setRawSourceHashes(List<String> rawSourceHashes) {
        this.rawSourceHashes = rawSourceHashes;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public List<MediaElement> getMedia() {
        return media;
    }

    public void setMedia(List<MediaElement> media) {
        this.media = media;
    }

    public String getPlainText() {
        return plainText;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    public String getRawSource() {
        return rawSource;
    }

    public void setRawSource(String rawSource) {
        this.rawSource = rawSource;
    }

    public int getRawWordCount() {
        return rawWordCount;
    }

    public void setRawWordCount(int rawWordCount) {
        this.rawWordCount = rawWordCount;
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
     * Routes fieldIndex 0 to 4 to the matching sd field, so valid indices run from 0 to
     * SD_FIELD_COUNT minus one. Slots 0 to 2 are cast first: setSdX(1, "text") throws
     * ClassCastException, while null passes every cast and clears the slot. Any other index, for
     * example 5 or -1, throws IllegalArgumentException without changing any field.
     */
    public void setSdX(int fieldIndex, Object sd) {
        switch (fieldIndex) {
            case 0:
                this.sd0 = (String) sd;
                break;
            case 1:
                this.sd1 = (List) sd;
                break;
            case 2:
                this.sd2 = (List) sd;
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

    public Date getSpritzableTextGeneratedDate() {
        return spritzableTextGeneratedDate;
    }

    public void setSpritzableTextGeneratedDate(Date spritzableTextGeneratedDate) {
        this.spritzableTextGeneratedDate = spritzableTextGeneratedDate;
    }

    public Date getLastRetrievedDate() {
        return lastRetrievedDate;
    }

    public void setLastRetrievedDate(Date lastRetrievedDate) {
        this.lastRetrievedDate = lastRetrievedDate;
    }
}
