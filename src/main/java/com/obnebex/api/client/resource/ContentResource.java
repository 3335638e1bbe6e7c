/*
 * Calls the "content" endpoint through an OAuth2 filter to create, delete and fetch content items
 * and to list them a page at a time. Each method builds a fresh invocation from the shared target,
 * asks for JSON and lets the invocation turn the body into the model type. Single-item calls add
 * the id as a path segment, and list calls add query parameters and read a paged result.
 */
package com.obnebex.api.client.resource;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obnebex.api.client.http.GenericEntity;
import com.obnebex.api.client.http.HttpInvocation;
import com.obnebex.api.client.http.MediaType;
import com.obnebex.api.client.http.OAuth2Filter;
import com.obnebex.api.client.http.WebTarget;
import com.obnebex.api.client.model.Pageable;
import com.obnebex.api.common.model.Content;

public class ContentResource {
  private WebTarget target;

  public ContentResource(WebTarget apiRoot, OAuth2Filter oauth2Filter) {
    this.target = apiRoot.path("content");
    this.target.addFilter(oauth2Filter);
  }

  /**
   * Create content
   * 
   * @param content
   * @return
   * @throws HttpException
   */
  public Content create(Content content) {
    HttpInvocation invocation = target.request();
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.post(new GenericEntity(content), Content.class);
  }

  /**
   * Delete content
   * 
   * @param contentId
   * @return
   * @throws HttpException
   */
  public boolean delete(String contentId) {
    // The local variable shadows the field; the id is used as an extra path segment for this
    // request only.
    WebTarget target = this.target.path(contentId);
    HttpInvocation invocation = target.request();
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.delete(Boolean.class);
  }

  /**
   * Get content
   * 
   * @param id
   * @return
   * @throws HttpException
   */
  public Content get(String id) {
    WebTarget target = this.target.path(id);
    HttpInvocation invocation = target.request();
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.get(Content.class);
  }

  /**
   * Retrieve a page of all content
   * 
   * @param page
   * @param pageSize
   * @return
   * @throws HttpException
   */
  public Pageable<Content> getAll(int page, int pageSize) {
    HttpInvocation invocation = this.target.request();
    // No range check is made here: page 2 and pageSize 25 are sent as the strings "2" and "25",
    // and the server decides what they mean.
    invocation.queryParam("page", String.valueOf(page));
    invocation.queryParam("pageSize", String.valueOf(pageSize));
    invocation.accept(MediaType.APPLICATION_JSON);
    // The anonymous TypeReference subclass keeps the full generic type Pageable<Content>, so
    // Jackson builds Content elements rather than untyped maps.
    return invocation.get(new TypeReference<Pageable<Content>>() {
    });
  }

  /**
   * Get content by URL
   * 
   * @param url
   * @return
   * @throws HttpException
   */
  public Pageable<Content> getByUrl(String url) {
    HttpInvocation invocation = this.target.request();
    // The URL is the only filter and is passed to queryParam as given; no page or pageSize
    // parameters are sent.
    invocation.queryParam("url", url);
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.get(new TypeReference<Pageable<Content>>() {
    });
  }
}
