/*
 * Storage contract for the client access token and the user access and refresh token pair read and
 * replaced by SpritzApiClient.
 */
package com.obnebex.api.client;

public interface TokenStore {

    public String getClientAccessToken();

    public void setClientAccessToken(String accessToken);

    public String getAccessToken();

    public String getRefreshToken();

    public void setUserTokens(String accessToken, String refreshToken);

    public void clear();

}
