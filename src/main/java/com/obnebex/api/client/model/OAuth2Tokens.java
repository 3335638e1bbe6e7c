package com.obnebex.api.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The token endpoint's answer, in the standard OAuth2 JSON names. Its other fields (token_type,
 * expires_in, ...) are not read.
 */
public class OAuth2Tokens {
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Null for the client_credentials grant, which issues no refresh token.
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
