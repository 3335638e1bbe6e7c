/*
 * Holds the id and creation date; copy() goes through the copy constructor, and subclasses chain
 * to it with super(from) and override copy() to keep their own type.
 */
package com.obnebex.api.common.model;

import com.obnebex.api.common.util.net.Copyable;

import java.util.Date;

/**
 * Base of the stored models: the id given by the server and the creation date.
 */
public class BasePersistentModel implements Copyable {
    private String id;
    private Date createdDate;

    public BasePersistentModel() {}

    /**
     * A shallow copy: both instances share the same Date object.
     */
    public BasePersistentModel(BasePersistentModel from) {
        this.id = from.id;
        this.createdDate = from.createdDate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public Object copy() {
        return new BasePersistentModel(this);
    }
}
