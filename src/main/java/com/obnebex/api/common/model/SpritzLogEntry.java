/*
 * Plain log record, not a BasePersistentModel, capturing an app and user, a user type, the client
 * OS, a date string, a character offset, a content version id, an interrupted flag and a speed,
 * each a stored field behind a getter and setter.
 */
package com.obnebex.api.common.model;

/**
 * Represents a single spritz log entry for a users session
 */
public class SpritzLogEntry {

    private String appId;

    private String userId;

    private String userType;

    /**
     * Held as a String, not a Date, so its format is whatever the caller supplies, and nothing
     * here parses or checks it.
     */
    private String date;

    private String clientOS;

    /**
     * Offset and speed are ints defaulting to 0 with no range check, so negative values are kept
     * as given.
     */
    private int characterOffset;

    private String contentVersionId;

    private boolean interrupted;

    private int speed;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public int getCharacterOffset() {
        return characterOffset;
    }

    public void setCharacterOffset(int characterOffset) {
        this.characterOffset = characterOffset;
    }

    public String getContentVersionId() {
        return contentVersionId;
    }

    public void setContentVersionId(String contentVersionId) {
        this.contentVersionId = contentVersionId;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public String getClientOS() {
        return clientOS;
    }

    public void setClientOS(String clientOS) {
        this.clientOS = clientOS;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
