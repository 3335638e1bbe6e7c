package com.obnebex.api.common.model.oauth;

/**
 * What the server knows about an access token: its user and the client id it was issued to
 * (audience).
 */
public class TokenInfo {
    private String userid;
    private String username;
    private String audience;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAudience() {
        return audience;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }
}
