/*
 * Requests a guest token with a GET carrying a JSON Accept header on the "guest/token" path, with
 * the given OAuth2 filter attached to that target, and returns the TokenData the server sends
 * back.
 */
package com.obnebex.api.client.resource;

import com.obnebex.api.client.http.HttpInvocation;
import com.obnebex.api.client.http.MediaType;
import com.obnebex.api.client.http.OAuth2Filter;
import com.obnebex.api.client.http.WebTarget;
import com.obnebex.api.common.model.oauth.TokenData;

public class GuestTokenResource {
  private WebTarget target;

  public GuestTokenResource(WebTarget apiRoot, OAuth2Filter oauth2Filter) {
    this.target = apiRoot.path("guest/token");
    this.target.addFilter(oauth2Filter);
  }

  /**
   * Get a guest token
   * 
   * @return
   * @throws HttpException
   */
  public TokenData get() {
    HttpInvocation invocation = target.request();
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.get(TokenData.class);
  }
}
