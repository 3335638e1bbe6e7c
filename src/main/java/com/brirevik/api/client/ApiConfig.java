/*
 * Everything a runnable needs to make calls: the API root, the OAuth client info, a bearer filter
 * for the chosen token, and the JSON mapper.
 */
package com.brirevik.api.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obnebex.api.client.OAuthClientInfo;
import com.obnebex.api.client.http.OAuth2Filter;
import com.obnebex.api.client.http.WebTarget;

public interface ApiConfig {

    WebTarget getApiRoot();

    OAuthClientInfo getOAuthClientInfo();

    OAuth2Filter getOAuth2Filter();

    ObjectMapper getMapper();

}
