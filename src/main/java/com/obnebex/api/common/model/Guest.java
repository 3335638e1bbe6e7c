package com.obnebex.api.common.model;

/**
 * An account used without a login (UserType.GUEST).
 */
public class Guest extends UserBase {
}
