package com.obnebex.api.common.model.authentication;

/**
 * How a publisher's content is accessed.
 */
public class Authentication {
}
