/*
 * Calls the "publisher" endpoint through an OAuth2 filter to create a publisher, fetch one by id,
 * and list publishers either unfiltered or by host name. Each call builds its invocation from the
 * shared target, requests JSON and deserializes the body into a Publisher or a Pageable of
 * Publisher.
 */
package com.obnebex.api.client.resource;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obnebex.api.client.http.GenericEntity;
import com.obnebex.api.client.http.HttpInvocation;
import com.obnebex.api.client.http.MediaType;
import com.obnebex.api.client.http.OAuth2Filter;
import com.obnebex.api.client.http.WebTarget;
import com.obnebex.api.client.model.Pageable;
import com.obnebex.api.common.model.Publisher;

public class PublisherResource {
  private WebTarget target;

  public PublisherResource(WebTarget apiRoot, OAuth2Filter oauth2Filter) {
    this.target = apiRoot.path("publisher");
    this.target.addFilter(oauth2Filter);
  }

  /**
   * Create a publisher
   * 
   * @param publisher
   * @return
   * @throws HttpException
   */
  public Publisher create(Publisher publisher) {
    HttpInvocation invocation = target.request();
    invocation.accept(MediaType.APPLICATION_JSON);
    // GenericEntity wraps the whole Publisher as the POST body, and the returned Publisher is read
    // from the response body.
    return invocation.post(new GenericEntity(publisher), Publisher.class);
  }

  /**
   * 
   * @param id
   * @return
   * @throws HttpException
   */
  public Publisher get(String id) {
    WebTarget target = this.target.path(id);
    HttpInvocation invocation = target.request();
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.get(Publisher.class);
  }

  /**
   * 
   * @param page
   * @param pageSize
   * @return
   * @throws HttpException
   */
  public Pageable<Publisher> getAll(int page, int pageSize) {
    HttpInvocation invocation = this.target.request();
    invocation.queryParam("page", String.valueOf(page));
    invocation.queryParam("pageSize", String.valueOf(pageSize));
    invocation.accept(MediaType.APPLICATION_JSON);
    // As in the other resources, page 0 and pageSize 10 are sent as the strings "0" and "10", with
    // no check on either value.
    return invocation.get(new TypeReference<Pageable<Publisher>>() {
    });
  }

  /**
   * Retrieve a page of publishers filter by hostname.
   * 
   * @param host
   * @return
   * @throws HttpException
   */
  public Pageable<Publisher> getByHostname(String host) {
    HttpInvocation invocation = this.target.request();
    // Unlike getAll, this sends no page or pageSize parameters, only the host.
    invocation.queryParam("host", host);
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.get(new TypeReference<Pageable<Publisher>>() {
    });
  }
}
