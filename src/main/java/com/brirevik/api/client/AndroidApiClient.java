package com.brirevik.api.client;

import com.obnebex.api.client.http.WebTarget;

/**
 * Supplies client, guest and user access tokens and runs API calls with them. Tokens are obtained
 * lazily and renewed when they are rejected.
 */
public interface AndroidApiClient {

    /**
     * Get the current client access token.  If no client token is currently set or known, this will block
     * while it attempts to obtain one.
     *
     * @return The current client access token.
     */
    String getClientAccessToken();


    /**
     * Renews the client access token and returns the new client access token.  If the previous client access
     * token matches the current one then we attempt to renew the current one and return the new
     * client access token.  However, if the previous current access token does not match the current one
     * we do not attempt to renew it, but rather just return the current access token.
     *
     * @param previousToken The previous token that was tried.
     * @return The new or current (renewed or pre-renewed) client access token, if available.
     */
    String renewClientAccessToken(String previousToken);


    /**
     * Execute runnable with a suitable access token, renewing the token and retrying
     * while the request is unauthorized.
     */
    void execute(AndroidApiRunnable runnable);


    /**
     * The root web target of the underlying API client.
     */
    WebTarget getApiRoot();
}
