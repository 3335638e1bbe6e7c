/*
 * Central API client: holds the Jackson mapper, root WebTarget, HTTP invoker, OAuth client
 * credentials and a pluggable TokenStore. setTokenStore must be called before setUserTokens,
 * execute's token recovery or getOAuth2Filter, because those read tokenStore without a null check.
 * execute runs an ApiRunnable and, on certain exceptions, fetches or refreshes tokens through
 * TokenResource before running it again. setCookieManager keeps a single CookieHandlerFilter in
 * the lazily created filter list.
 */
package com.obnebex.api.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.obnebex.api.client.exception.UnauthorizedException;
import com.obnebex.api.client.http.CookieHandlerFilter;
import com.obnebex.api.client.http.CookieManager;
import com.obnebex.api.client.http.ExceptionMappingFilter;
import com.obnebex.api.client.http.GenericEntity;
import com.obnebex.api.client.http.GenericEntityFactory;
import com.obnebex.api.client.http.HttpException;
import com.obnebex.api.client.http.HttpInvocationFilter;
import com.obnebex.api.client.http.HttpInvoker;
import com.obnebex.api.client.http.JacksonMappedEntity;
import com.obnebex.api.client.http.OAuth2Filter;
import com.obnebex.api.client.http.UrlConnectionInvoker;
import com.obnebex.api.client.http.WebTarget;
import com.obnebex.api.client.model.OAuth2Tokens;
import com.obnebex.api.client.resource.TokenResource;

import java.util.ArrayList;
import java.util.List;

public class SpritzApiClient {
    
    /**
     * Chooses which stored token getOAuth2Filter puts in the filter. preferUser falls back to the
     * client token when no user token is stored.
     */
    public enum AccessType {client, user, preferUser}
    
    private WebTarget apiRoot;
    private String clientId;
    private String clientSecret;
    private GenericEntityFactory genericEntityFactory;
    private TokenStore tokenStore;
    /**
     * One mapper is shared by ExceptionMappingFilter, GenericEntityFactoryImpl and every
     * TokenResource this class creates, so the settings made in the constructor apply to all of
     * them.
     */
    private ObjectMapper mapper = new ObjectMapper();
    private HttpInvoker invoker;
    private List<HttpInvocationFilter> filters;
    /**
     * The cookie filter most recently added by setCookieManager, kept so it can be removed when it
     * is replaced or cleared.
     */
    private CookieHandlerFilter cookieHandlerFilter;
    private OAuthClientInfo oauthClientInfo;

    public SpritzApiClient(String apiUri) {
        // Response fields unknown to the model classes are ignored instead of failing
        // deserialization.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, true);
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        apiRoot = new WebTarget(this, apiUri);
        apiRoot.addFilter(new ExceptionMappingFilter(mapper));
        // The inner class reads clientId and clientSecret at each call, so setOAuth2ClientInfo
        // takes effect even after construction.
        oauthClientInfo = new OAuthClientInfoImpl();
        genericEntityFactory = new GenericEntityFactoryImpl();
        invoker = new UrlConnectionInvoker();
    }

    public WebTarget getApiRoot() {
        return apiRoot;
    }
    
    public OAuthClientInfo getOAuthClientInfo() {
        return oauthClientInfo;
    }

    public void setOAuth2ClientInfo(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
    
    
    /**
     * The token is read from the store at the moment of the call. A null accessType makes the
     * switch throw NullPointerException, and default is not reached by any current AccessType
     * value.
     */
    public OAuth2Filter getOAuth2Filter(AccessType accessType) {
        OAuth2Filter filter;
        switch(accessType){
        case client:   
            filter = new OAuth2Filter(getTokenStore().getClientAccessToken());
            break;
        case user:
            filter = new OAuth2Filter(getTokenStore().getAccessToken());
            break;
        case preferUser:
            // Example: with no user token and a stored client token, the filter receives the
            // client token. If neither is stored, the filter receives null.
            String token = getTokenStore().getAccessToken();
            if (token == null) {
                token = getTokenStore().getClientAccessToken();
            }
            filter = new OAuth2Filter(token);
            break;
        default:
            throw new IllegalArgumentException("Invalid accessType: " + accessType);
        
        }
        return filter;
    }

    
    public GenericEntityFactory getGenericEntityFactory() {
        return genericEntityFactory;
    }
    
    public TokenStore getTokenStore() {
        return tokenStore;
    }

    
    public void setTokenStore(TokenStore tokenStore) {
        this.tokenStore = tokenStore;
    }
    
    /**
     * Delegates to the token store, so it throws NullPointerException if setTokenStore has not
     * been called.
     */
    public void setUserTokens(String accessToken, String refreshToken) {
        tokenStore.setUserTokens(accessToken, refreshToken);
    }

    
    /**
     * Use this method to execute any number of API operations through the {@link ApiRunnable} interface.
     * An {@link IllegalStateException} makes this method obtain a client access token and run again
     * when none is stored; an {@link UnauthorizedException} makes it refresh the user tokens and run
     * again if that succeeded. Otherwise the exception is rethrown.
     * <p>
     * Any other runtime exception is rethrown to the caller.
     * </p>
     * 
     * @param apiRunnable The api runnable to execute.
     */
    public void execute(ApiRunnable apiRunnable) {        
        boolean repeat = true;
        while (repeat) {
            // repeat is reset on each pass, so the runnable runs again only when a handler below
            // sets it to true.
            repeat = false;
            
            try {
                apiRunnable.run(this);
            } catch (IllegalStateException e) {
                // A stored client token shows that another one would not cure this exception.
                if (tokenStore != null && tokenStore.getClientAccessToken() != null) {
                    throw e;
                }
                // obtainClientAccessToken returns true or throws HttpException. If the rerun
                // throws IllegalStateException again and the fetched token was non-null, the
                // stored token makes the check above rethrow it, which ends the loop.
                repeat = obtainClientAccessToken();
            } catch (UnauthorizedException e) {
                // Runs again only when a refresh succeeded. Otherwise the UnauthorizedException
                // is rethrown.
                repeat = refreshUserToken();
                // There is no cap on rounds: each UnauthorizedException after a successful refresh
                // triggers another refresh and rerun. An AuthenticationException from the refresh
                // escapes in place of the original exception.
                if (!repeat) {
                    throw e;
                }
            } catch (RuntimeException e) {
                throw e;          
            }
        }
    }
    
    public ObjectMapper getMapper() {
        return mapper;
    }
    
    public HttpInvoker getInvoker() {
        return invoker;
    }

    public String getClientId() {
        return clientId;
    }   

    public void setCookieManager(CookieManager cookieManager) {
        // getFilters creates the list if needed, so removal and adding here always work on the
        // same list instance.
        List<HttpInvocationFilter> filters = getFilters();
        if (cookieManager == null) {
            // Passing null removes only the filter this method added earlier. Other filters stay.
            if (this.cookieHandlerFilter != null) {
                filters.remove(this.cookieHandlerFilter);
                this.cookieHandlerFilter = null;
            }
        } else {
            // The previous cookie filter is removed before the new one is added, so repeated calls
            // leave at most one CookieHandlerFilter from this method in the list.
            if (this.cookieHandlerFilter != null) {
                filters.remove(this.cookieHandlerFilter);
            }
            cookieHandlerFilter = new CookieHandlerFilter(cookieManager);
            filters.add(cookieHandlerFilter);
        }
    }
    
    public List<HttpInvocationFilter> getFilters() {
        // Created on first access, so callers always get a list, never null.
        if (filters == null) {
            filters = new ArrayList<HttpInvocationFilter>();
        }
        return filters;
    }
    
    
    
    /**
     * Never returns false. Any failure, including a null token store or null tokens, is wrapped in
     * HttpException with the cause attached.
     */
    private boolean obtainClientAccessToken() {
        try {
            TokenResource tokenResource = new TokenResource(apiRoot, getOAuthClientInfo(),mapper);
            OAuth2Tokens tokens = tokenResource.getClientAccessToken();
            tokenStore.setClientAccessToken(tokens.getAccessToken());
            return true;
        } catch (Throwable t) {
            throw new HttpException("Unable to obtain client access token", t);
        }
    }
    
    /**
     * Returns false without calling the server when no refresh token is stored.
     * AuthenticationException is propagated. Any other failure is swallowed and yields false, so
     * execute rethrows the original UnauthorizedException.
     */
    private boolean refreshUserToken() {
        boolean retry = false;
        
        String refreshToken = tokenStore.getRefreshToken();
        if (refreshToken != null) {
            try {
                TokenResource tokenResource = new TokenResource(apiRoot, getOAuthClientInfo(), mapper);
                OAuth2Tokens tokens = tokenResource.getUserTokens(refreshToken);
                // The refresh token from the response replaces the old one along with the access
                // token.
                tokenStore.setUserTokens(tokens.getAccessToken(), tokens.getRefreshToken());
                retry = true;
            } catch (AuthenticationException e) {
                throw e;
            } catch (Throwable t) {
                // Fail silently; the runnable is not retried.
            }
        }
        return retry;
    }

    /**
     * Rewraps only the entity's value in a JacksonMappedEntity bound to this client's mapper, so
     * whatever serialization the original wrapper had is not carried over.
     */
    private class GenericEntityFactoryImpl implements GenericEntityFactory {

        @Override
        public <T> GenericEntity<T> genericEntity(GenericEntity<T> entity) {
            return new JacksonMappedEntity<T>(entity.getValue(), mapper);
        }
       
    }

    /**
     * A non-static inner class, so it reads the enclosing client's current clientId and
     * clientSecret on every call.
     */
    private class OAuthClientInfoImpl implements OAuthClientInfo {

        @Override
        public String getClientId() {
            return clientId;
        }

        @Override
        public String getClientSecret() {
            return clientSecret;
        }
    }   
}
