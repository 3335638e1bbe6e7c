/*
 * Adds no fields of its own; overriding copy() makes a copy stay this type rather than a plain
 * BasePersistentModel.
 */
package com.obnebex.api.common.model;

/**
 * An application the user has authorized.
 */
public class UserApplicationAuthorization extends BasePersistentModel {

    public UserApplicationAuthorization() {
    }

    public UserApplicationAuthorization(UserApplicationAuthorization from) {
        super(from);
    }

    @Override
    public Object copy() {
        return new UserApplicationAuthorization(this);
    }
}
