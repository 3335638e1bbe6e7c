package com.obnebex.api.common.model.authentication;

import com.obnebex.api.common.model.BasePersistentModel;

/**
 * A user's account at an external authority, linked to the user.
 */
public class ExternalUserAccount extends BasePersistentModel {

    public ExternalUserAccount() {
    }

    public ExternalUserAccount(ExternalUserAccount from) {
        super(from);
    }

    @Override
    public Object copy() {
        return new ExternalUserAccount(this);
    }
}
