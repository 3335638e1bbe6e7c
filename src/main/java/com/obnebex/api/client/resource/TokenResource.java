/*
 * Gets OAuth2 tokens from the "oauth/token" endpoint, using HTTP Basic authentication with the
 * client id and secret. Each method posts a form with a different grant_type (client credentials,
 * refresh token, password or external authority) and reads an OAuth2Tokens reply as JSON. The
 * three user-token methods send failures through mapException, which turns a 400 reply with a JSON
 * error body into an AuthenticationException. The client-credentials call lets an HttpException
 * pass up unchanged.
 */
package com.obnebex.api.client.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obnebex.api.client.AuthenticationException;
import com.obnebex.api.client.OAuthClientInfo;
import com.obnebex.api.client.http.ClientResponse;
import com.obnebex.api.client.http.FormEntity;
import com.obnebex.api.client.http.HttpBasicAuthFilter;
import com.obnebex.api.client.http.HttpException;
import com.obnebex.api.client.http.HttpInvocation;
import com.obnebex.api.client.http.MediaType;
import com.obnebex.api.client.http.WebTarget;
import com.obnebex.api.client.model.OAuth2Tokens;

import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenResource {
  private static final Logger logger = LoggerFactory.getLogger(TokenResource.class);

  private WebTarget target;

  private ObjectMapper mapper;

  public TokenResource(WebTarget apiRoot, OAuthClientInfo clientInfo, ObjectMapper mapper) {
    this.target = apiRoot.path("oauth/token");
    this.target.addFilter(new HttpBasicAuthFilter(clientInfo.getClientId(), clientInfo
        .getClientSecret()));
    this.mapper = mapper;
  }

  /**
   * Get the access tokens for client credentials
   * 
   * @return
   * @throws HttpException
   */
  public OAuth2Tokens getClientAccessToken() {
    FormEntity entity = new FormEntity(1);
    entity.add("grant_type", "client_credentials");
    HttpInvocation invocation = target.request();
    invocation.accept(MediaType.APPLICATION_JSON);
    return invocation.post(entity, OAuth2Tokens.class);
  }

  /**
   * Refresh user access tokens
   * 
   * @param refreshToken
   * @return
   * @throws HttpException
   */
  public OAuth2Tokens getUserTokens(String refreshToken) {
    FormEntity entity = new FormEntity(2);
    entity.add("grant_type", "refresh_token");
    entity.add("refresh_token", refreshToken);
    HttpInvocation invocation = target.request();
    invocation.accept(MediaType.APPLICATION_JSON);
    try {
      return invocation.post(entity, OAuth2Tokens.class);
    } catch (HttpException e) {
      // mapException returns the exception instead of throwing it, so this throw is what ends the
      // call. It throws either the original HttpException or an AuthenticationException.
      throw mapException(e);
    }
  }

  /**
   * Get the tokens given the username/password
   * 
   * @param username
   * @param password
   * @return
   * @throws HttpException
   */
  public OAuth2Tokens getUserTokens(String username, String password) {
    FormEntity entity = new FormEntity(3);
    entity.add("grant_type", "password");
    entity.add("username", username);
    entity.add("password", password);
    HttpInvocation invocation = target.request();
    invocation.accept(MediaType.APPLICATION_JSON);
    try {
      return invocation.post(entity, OAuth2Tokens.class);
    } catch (HttpException e) {
      throw mapException(e);
    }
  }

  /**
   * 
   * @param authority
   * @param token
   * @return
   */
  public OAuth2Tokens getUserTokensForExternalAuthentication(String authority, String token) {
    FormEntity entity = new FormEntity(3);
    entity.add("grant_type", "external_authority");
    entity.add("authority", authority);
    entity.add("token", token);
    HttpInvocation invocation = target.request();
    invocation.accept(MediaType.APPLICATION_JSON);
    try {
      return invocation.post(entity, OAuth2Tokens.class);
    } catch (HttpException e) {
      throw mapException(e);
    }
  }

  /**
   * Returns the exception to raise and never throws it. It falls back to the original
   * HttpException when there is no response, when the status is not 400, when the body is missing,
   * when the content type is not compatible with JSON, or when parsing fails.
   */
  private RuntimeException mapException(HttpException httpException) {
    // Need to massage any authentication exceptions into AuthenticationException
    if (httpException.getResponse() == null) {
      return httpException;
    }
    RuntimeException mapped = httpException;
    ClientResponse response = httpException.getResponse();
    if (// Authentication exceptions are a 400 error
    response.getStatus() == HttpURLConnection.HTTP_BAD_REQUEST &&
    // Authentication exceptions have JSON content
        response.getEntity() != null) {
      // Content data should be parsable as JSON
      if (MediaType.APPLICATION_JSON.compatibleWith(response.getContentType())) {
        try {
          // The entity is cast to byte[]. If it holds some other type, the ClassCastException is
          // caught below in the same way as a parse failure.
          JsonNode rootNode = mapper.readTree((byte[]) response.getEntity());
          // A missing "error" field gives an empty string, and a missing "error_description" gives
          // null. For example, a 400 body of {"error":"invalid_grant"} becomes
          // AuthenticationException(400, "invalid_grant", null).
          String error = rootNode.has("error") ? rootNode.get("error").asText() : "";
          String errorDescription =
              rootNode.has("error_description") ? rootNode.get("error_description").asText() : null;
          mapped = new AuthenticationException(response.getStatus(), error, errorDescription);
        } catch (Exception e) {
          // The raw body is logged so the server's error can still be seen when it is not the
          // expected JSON; `mapped` keeps the original HttpException, which is then returned.
          logger.warn("Unable to parse JSON error information:" + response.getEntityAsString(), e);
        }
      }
    }
    return mapped;
  }
}
