/*
 * Calls the "user" endpoint through an OAuth2 filter to create a user, read the current user, and
 * list users a page at a time. Each call requests JSON and deserializes the body into a User or a
 * Pageable of User.
 */
package com.obnebex.api.client.resource;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obnebex.api.client.http.GenericEntity;
import com.obnebex.api.client.http.HttpInvocation;
import com.obnebex.api.client.http.MediaType;
import com.obnebex.api.client.http.OAuth2Filter;
import com.obnebex.api.client.http.WebTarget;
import com.obnebex.api.client.model.Pageable;
import com.obnebex.api.common.model.User;

public class UserResource {
  private WebTarget target;

  public UserResource(WebTarget apiRoot, OAuth2Filter oauth2Filter) {
    this.target = apiRoot.path("user");
    this.target.addFilter(oauth2Filter);
  }

  /**
   * Create a user
   * 
   * @param user
   * @return
   * @throws HttpException
   */
  public User create(User user) {
    HttpInvocation invocation = target.request();
    invocation.accept(MediaType.APPLICATION_JSON);
    // GenericEntity wraps the whole User as the POST body, and the returned User is read from the
    // response.
    return invocation.post(new GenericEntity(user), User.class);
  }

  /**
   * Get the current user
   * 
   * @return
   * @throws HttpException
   */
  public User getCurrentUser() {
    // No id is passed; the fixed "/me" segment takes the place of an id.
    WebTarget target = this.target.path("/me");
    HttpInvocation invocation = target.request();
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.get(User.class);
  }

  /**
   * Retrieve a page of users.
   * 
   * @param page
   * @param pageSize
   * @return
   * @throws HttpException
   */
  public Pageable<User> getAll(int page, int pageSize) {
    HttpInvocation invocation = target.request();
    // Page 1 and pageSize 50 are sent as "1" and "50", and no bounds are checked here.
    invocation.queryParam("page", String.valueOf(page));
    invocation.queryParam("pageSize", String.valueOf(pageSize));
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.get(new TypeReference<Pageable<User>>() {
    });
  }
}
