/*
 * Looks up information about an access token with a GET on "oauth/tokeninfo". No filter is added
 * here; the token being inspected is passed as the access_token query parameter.
 */
package com.obnebex.api.client.resource;

import com.obnebex.api.client.http.HttpInvocation;
import com.obnebex.api.client.http.MediaType;
import com.obnebex.api.client.http.WebTarget;
import com.obnebex.api.common.model.oauth.TokenInfo;

public class TokenInfoResource {
  private WebTarget target;

  public TokenInfoResource(WebTarget apiRoot) {
    this.target = apiRoot.path("oauth/tokeninfo");
  }

  /**
   * Get the token information.
   * 
   * @param accessToken
   * @return
   * @throws HttpException
   */
  public TokenInfo get(String accessToken) {
    HttpInvocation invocation = target.request();
    invocation.queryParam("access_token", accessToken, true);
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.get(TokenInfo.class);
  }
}
