package com.obnebex.api.client.resource;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obnebex.api.client.http.ByteStreamSourceEntity;
import com.obnebex.api.client.http.HttpInvocation;
import com.obnebex.api.client.http.MediaType;
import com.obnebex.api.client.http.OAuth2Filter;
import com.obnebex.api.client.http.WebTarget;
import com.obnebex.api.client.model.Pageable;
import com.obnebex.api.client.model.Sort;
import com.obnebex.api.common.InputStreamSource;
import com.obnebex.api.common.model.ContentVersion;
import com.obnebex.api.common.util.net.URLUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

public class ContentVersionResource {
  /**
   * One shared type token, so each paged lookup reuses it instead of creating a new anonymous
   * subclass per call.
   */
  private static final TypeReference<Pageable<ContentVersion>> TYPE_Pageable_ContentVersion =
      new TypeReference<Pageable<ContentVersion>>() {
      };

  private WebTarget target;

  public ContentVersionResource(WebTarget apiRoot, OAuth2Filter oauth2Filter) {
    this.target = apiRoot.path("contentVersion");
    this.target.addFilter(oauth2Filter);
  }

  /**
   * Create a version
   * 
   * @param contentId
   * @param retrievedDate
   * @param contentLength
   * @param contentType
   * @param content
   * @param includePlainText
   * @param includeSpritzableText
   * @return
   * @throws HttpException
   */
  public ContentVersion create(String contentId, Date retrievedDate, int contentLength,
      String contentType, InputStreamSource content, boolean includePlainText,
      boolean includeSpritzableText) {
    // Format the date as ISO 8601 and URL encode it
    String retrievedDateString = URLUtil.formatISO8601Date(retrievedDate);
    String retrievedDateEncoded = URLUtil.urlEncode(retrievedDateString);
    HttpInvocation invocation = this.target.request();
    // String.valueOf turns a null contentId into the text "null" rather than leaving the parameter
    // out.
    invocation.queryParam("contentId", String.valueOf(contentId));
    invocation.queryParam("retrievedDate", retrievedDateEncoded);
    invocation.queryParam("includePlainText", String.valueOf(includePlainText));
    invocation.queryParam("includeSpritzableText", String.valueOf(includeSpritzableText));
    invocation.accept(MediaType.APPLICATION_JSON);
    // The raw bytes form the request body, and all metadata travels in the query string.
    // contentLength and contentType describe the stream and must match it.
    return invocation.post(new ByteStreamSourceEntity(content, contentLength, contentType),
        ContentVersion.class);
  }

  /**
   * Delete a content version
   * 
   * @param contentVersionId
   * @return
   * @throws HttpException
   */
  public boolean delete(String contentVersionId) {
    WebTarget target = this.target.path(contentVersionId);
    HttpInvocation invocation = target.request();
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.delete(Boolean.class);
  }

  /**
   * Lookup all versions of a specific content item
   * 
   * @param contentId
   * @param includePlainText
   * @param includeSpritzableText
   * @param allowFetch
   * @param forceFetch
   * @param page
   * @param pageSize
   * @param sort
   * @return
   * @throws HttpException
   */
  public Pageable<ContentVersion> findByContentId(String contentId, boolean includePlainText,
      boolean includeSpritzableText, boolean allowFetch, boolean forceFetch, int page,
      int pageSize, Sort sort) {
    HttpInvocation invocation = this.target.request();
    invocation.queryParam("contentId", contentId);
    invocation.queryParam("includePlainText", String.valueOf(includePlainText));
    invocation.queryParam("includeSpritzableText", String.valueOf(includeSpritzableText));
    invocation.queryParam("allowFetch", String.valueOf(allowFetch));
    invocation.queryParam("forceFetch", String.valueOf(forceFetch));
    invocation.queryParam("forceFetch", String.valueOf(forceFetch));
    invocation.queryParam("page", String.valueOf(page));
    invocation.queryParam("pageSize", String.valueOf(pageSize));
    // Sort is optional. With null, neither sortColumn nor sortDirection is sent.
    if (sort != null) {
      invocation.queryParam("sortColumn", sort.getProperty());
      // Direction is sent as its enum constant name. A Sort with a null direction throws
      // NullPointerException here.
      invocation.queryParam("sortDirection", sort.getDirection().name());
    }
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.get(TYPE_Pageable_ContentVersion);
  }

  /**
   * Lookup all versions of a specific content URL
   * 
   * @param contentUrl
   * @param includePlainText
   * @param includeSpritzableText
   * @param page
   * @param pageSize
   * @return
   * @throws HttpException
   */
  public Pageable<ContentVersion> findByContentUrl(String contentUrl, boolean includePlainText,
      boolean includeSpritzableText, int page, int pageSize) {
    String contentUrlEncoded;
    try {
      contentUrlEncoded = URLEncoder.encode(contentUrl, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch exists only to satisfy the checked
      // exception.
      throw new RuntimeException("Unsupported encoding: UTF-8", e);
    }
    HttpInvocation invocation = this.target.request();
    invocation.queryParam("contentUrl", contentUrlEncoded);
    invocation.queryParam("includePlainText", String.valueOf(includePlainText));
    invocation.queryParam("includeSpritzableText", String.valueOf(includeSpritzableText));
    invocation.queryParam("page", String.valueOf(page));
    invocation.queryParam("pageSize", String.valueOf(pageSize));
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.get(TYPE_Pageable_ContentVersion);
  }

  /**
   * Look for versions matching a particular raw source hash
   * 
   * @param rawSourceHash
   * @param includePlainText
   * @param includeSpritzableText
   * @param page
   * @param pageSize
   * @return
   * @throws HttpException
   */
  public Pageable<ContentVersion> findByRawSourceHash(String rawSourceHash,
      boolean includePlainText, boolean includeSpritzableText, int page, int pageSize) {
    HttpInvocation invocation = this.target.request();
    invocation.queryParam("rawSourceHash", rawSourceHash);
    invocation.queryParam("includePlainText", String.valueOf(includePlainText));
    invocation.queryParam("includeSpritzableText", String.valueOf(includeSpritzableText));
    invocation.queryParam("page", String.valueOf(page));
    invocation.queryParam("pageSize", String.valueOf(pageSize));
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.get(TYPE_Pageable_ContentVersion);
  }

  /**
   * Retrieve a specific version of content
   * 
   * @param id
   * @param includePlainText
   * @param includeSpritzableText
   * @return
   * @throws HttpException
   */
  public ContentVersion get(String id, boolean includePlainText, boolean includeSpritzableText) {
    // The id is a path segment, while the two text flags are query parameters on that single-item
    // request.
    WebTarget target = this.target.path(id);
    HttpInvocation invocation = target.request();
    invocation.queryParam("includePlainText", String.valueOf(includePlainText));
    invocation.queryParam("includeSpritzableText", String.valueOf(includeSpritzableText));
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.get(ContentVersion.class);
  }

  /**
   * Retrieve a page of versions
   * 
   * @param includeText
   * @param page
   * @param pageSize
   * @return
   * @throws HttpException
   */
  public Pageable<ContentVersion> getAll(boolean includeText, int page, int pageSize) {
    HttpInvocation invocation = this.target.request();
    // This lookup sends a single includeText flag rather than the separate plain and spritzable
    // flags used by the other lookups.
    invocation.queryParam("includeText", String.valueOf(includeText));
    invocation.queryParam("page", String.valueOf(page));
    invocation.queryParam("pageSize", String.valueOf(pageSize));
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.get(TYPE_Pageable_ContentVersion);
  }

  /**
   * Look for versions matching a hash
   * 
   * @param hash
   * @param includeText
   * @return
   * @throws HttpException
   */
  public Pageable<ContentVersion> getByHash(String hash, boolean includeText) {
    // Only the hash and includeText are sent. The caller cannot choose a page or page size here.
    HttpInvocation invocation = this.target.request();
    invocation.queryParam("includeText", String.valueOf(includeText));
    invocation.queryParam("hash", hash);
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.get(TYPE_Pageable_ContentVersion);
  }
}
