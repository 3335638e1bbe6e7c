/*
 * Keeps the client access token and the user access and refresh tokens in instance fields only, so
 * they are lost with the object.
 */
package com.obnebex.api.client;

public class InMemoryTokenStore implements TokenStore {

    private String clientAccessToken;
    private String accessToken;
    private String refreshToken;
    
    @Override
    public String getClientAccessToken() {
        return clientAccessToken;
    }

    @Override
    public void setClientAccessToken(String clientAccessToken) {
        this.clientAccessToken = clientAccessToken;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }
    @Override
    public void setUserTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    @Override
    public String getRefreshToken() {
        return this.refreshToken;
    }

    @Override
    public void clear() {
        // Drops the client token as well as both user tokens.
        this.accessToken = null;
        this.refreshToken = null;
        this.clientAccessToken = null;

    }

}
