package com.obnebex.api.common.model.oauth;

/**
 * An access token issued to an account, with that account's id.
 */
public class TokenData {
    private String userid;
    private String token;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
