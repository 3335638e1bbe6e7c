/*
 * Fetches the API information object as JSON with a GET on the root target itself; unlike the
 * other resources it appends no path segment and adds no authorization filter.
 */
package com.obnebex.api.client.resource;

import com.obnebex.api.client.http.HttpInvocation;
import com.obnebex.api.client.http.MediaType;
import com.obnebex.api.client.http.WebTarget;
import com.obnebex.api.common.model.ApiInfo;

public class ApiInfoResource {
  private WebTarget target;

  public ApiInfoResource(WebTarget apiRoot) {
    target = apiRoot;
  }

  /**
   * Get information about the API
   * 
   * @return
   * @throws HttpException
   */
  public ApiInfo get() {
    HttpInvocation invocation = target.request();
    return invocation.accept(MediaType.APPLICATION_JSON).get(ApiInfo.class);
  }
}
