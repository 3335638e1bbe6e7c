/*
 * Plain value object, not a BasePersistentModel, recording the kind of referrer, the referrer's id
 * and a creation Date.
 */
package com.obnebex.api.common.model;

import java.util.Date;

public class ContentReference {

    /**
     * Declares a single constant, so any non-null type is rss.
     */
    public enum Type {
        rss
    }

    private Type type;
    private String referrerId;
    private Date createdDate;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getReferrerId() {
        return referrerId;
    }

    public void setReferrerId(String referrerId) {
        this.referrerId = referrerId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
}
