/*
 * Pairs a user id with a content version id and a word position in it, on top of
 * BasePersistentModel, with each value a plain field behind a getter and setter.
 */
package com.obnebex.api.common.model;

public class Bookmark extends BasePersistentModel {
    private String userId;
    private String contentVersionId;
    /**
     * Defaults to 0 until set, and nothing checks its range, so a negative value is stored as
     * given.
     */
    private int wordIndex;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getContentVersionId() {
        return contentVersionId;
    }

    public void setContentVersionId(String contentVersionId) {
        this.contentVersionId = contentVersionId;
    }

    public int getWordIndex() {
        return wordIndex;
    }

    public void setWordIndex(int wordIndex) {
        this.wordIndex = wordIndex;
    }
}
