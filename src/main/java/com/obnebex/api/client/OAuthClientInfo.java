/*
 * Supplies an OAuth client id and secret. SpritzApiClient passes one to each TokenResource it
 * creates.
 */
package com.obnebex.api.client;

public interface OAuthClientInfo {
    
    public String getClientId();
    public String getClientSecret();

}
