/*
 * Runs API requests with one of three bearer tokens (client, guest or user) and keeps those tokens
 * current. execute picks a token with getToken, hands the runnable an ApiConfigImpl carrying it,
 * and on UnauthorizedException calls renewToken and retries. All token fields are read and written
 * under stateLock, and token requests run while it is held, so concurrent renewals happen one at a
 * time. Each renewal reports its new values to the StateChangeListener, either directly on the
 * constructing thread or by posting to the main looper and waiting with stateLock released.
 */
package com.brirevik.api.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.brirevik.api.client.http.AndroidCookieManagerImpl;
import com.obnebex.api.client.OAuthClientInfo;
import com.obnebex.api.client.SpritzApiClient;
import com.obnebex.api.client.exception.UnauthorizedException;
import com.obnebex.api.client.http.OAuth2Filter;
import com.obnebex.api.client.http.WebTarget;
import com.obnebex.api.client.model.OAuth2Tokens;
import com.obnebex.api.client.resource.GuestTokenResource;
import com.obnebex.api.client.resource.TokenResource;
import com.obnebex.api.common.model.oauth.TokenData;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidApiClientImpl implements AndroidApiClient {

    private static final Logger logger = LoggerFactory.getLogger(AndroidApiClientImpl.class);

    /**
     * Receives every value a renewal sets, including nulls after a failed renewal.
     */
    public interface StateChangeListener {

        void onClientTokenChanged(String token);
        void onGuestTokenChanged(String guestId, String token);
        void onUserTokensChanged(String accessToken, String refreshToken);

    }


    private SpritzApiClient apiClient;
    /**
     * Guards every token and user field below. The setters, getToken and renewToken take it, and
     * the listener helpers release it briefly while they wait.
     */
    private Lock stateLock = new ReentrantLock();
    private StateChangeListener stateChangeListener;

    /**
     * Compared with the current thread to decide whether a listener callback runs inline.
     */
    private Thread ownerThread;
    /**
     * Bound to the main looper rather than the constructing thread's, so posted callbacks run on
     * the main thread.
     */
    private Handler ownerHandler;

    private String guestId;
    private String guestAccessToken;

    private String clientAccessToken;

    private String userAccessToken;
    private String userId;
    private String userRefreshToken;

    /**
     * Decides whether execute gives a runnable with no user the guest token (true) or the client
     * token.
     */
    private boolean guestModeEnabled = true;


    public AndroidApiClientImpl(Context context, StateChangeListener listener, String apiRootUrl, String clientId, String clientSecret) {
        super();

        this.stateChangeListener = listener;

        //capture thread on which construction was executed so that we can callback on that thread
        this.ownerThread = Thread.currentThread();

        //get a handler on the main thread so that we can execute callbacks on that thread as well
        this.ownerHandler = new Handler(Looper.getMainLooper());

        this.apiClient = new SpritzApiClient(apiRootUrl);
        this.apiClient.setOAuth2ClientInfo(clientId, clientSecret);

        // Creates the CookieSyncManager singleton before the CookieManager is fetched and wrapped
        // for the API client's cookies.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        this.apiClient.setCookieManager(new AndroidCookieManagerImpl(cookieManager));
    }


    @Override
    public void execute(final AndroidApiRunnable runnable) {
        // A user id other than the logged-in user's throws IllegalStateException here, before any
        // request is made.
        TokenHolder tokenHolder = getToken(runnable.getUserId(), this.guestModeEnabled);

        boolean success = false;
        final ApiConfigImpl apiConfig = new ApiConfigImpl();
        apiConfig.setToken(tokenHolder.getToken());

        // Retries with no limit until run finishes without UnauthorizedException. Other exceptions
        // end the loop, including the IllegalStateException renewToken throws once a failed
        // refresh has cleared the user.
        do {
            try {
                runnable.run(apiConfig);
                success = true;
            } catch (UnauthorizedException e) {
                success = false;
                // Passing the holder that failed lets renewToken tell a stale token from one that
                // another thread has already replaced.
                tokenHolder = renewToken(runnable.getUserId(), tokenHolder);
                apiConfig.setToken(tokenHolder.getToken());
            }
        } while (!success);
    }


    @Override
    public String getClientAccessToken() {
        // Always returns the client token, even in guest mode, and fetches one first if none is
        // known.
        TokenHolder clientTokenHolder = getToken(null, false);
        return clientTokenHolder.getToken();
    }


    /**
     * The setters only store values under the lock and do not notify the listener.
     */
    public void setClientAccessToken(String clientAccessToken) {
        this.stateLock.lock();
        try {
            this.clientAccessToken = clientAccessToken;
        } finally {
            this.stateLock.unlock();
        }
    }

    public void setGuestInfo(String guestId, String guestAccessToken) {
        this.stateLock.lock();
        try {
            this.guestId = guestId;
            this.guestAccessToken = guestAccessToken;
        } finally {
            this.stateLock.unlock();
        }
    }


    public void setUserInfo(String userId, String userAccessToken, String userRefreshToken) {
        this.stateLock.lock();
        try {
            this.userId = userId;
            this.userAccessToken = userAccessToken;
            this.userRefreshToken = userRefreshToken;
        } finally {
            this.stateLock.unlock();
        }
    }

    @Override
    public String renewClientAccessToken(final String previousToken) {
        // Wraps the caller's token as a client holder, so a renewal happens only if that token
        // still equals the current client token.
        TokenHolder clientTokenHolder = renewToken(null, new TokenHolder(TokenType.client, previousToken));
        return clientTokenHolder.getToken();
    }


    /**
     * A null currentUserId selects the guest or client token, a matching id selects the user
     * token, and any other id fails with IllegalStateException. The token in the returned holder
     * may be null if a renewal produced none.
     */
    private TokenHolder getToken(final String currentUserId, final boolean tryGuestAccount) {
        TokenHolder result = null;
        IllegalStateException ise = null;

        this.stateLock.lock();
        try {
            if(currentUserId == null) {
                // The client token is obtained first even in guest mode, because renewGuestToken
                // sends it as the bearer of the guest-token request.
                if(this.clientAccessToken == null) {
                    renewClientToken();
                }

                if(tryGuestAccount) {
                    if(this.guestAccessToken == null) {
                        renewGuestToken();
                    }

                    result = new TokenHolder(TokenType.guest, this.guestAccessToken);
                } else  {
                    result = new TokenHolder(TokenType.client, this.clientAccessToken);
                }

            } else if(currentUserId.equals(this.userId)) {
                result = new TokenHolder(TokenType.user, this.userAccessToken);
            } else if(this.userId == null) {
                ise = new IllegalStateException("Unable to execute runnable for user " + currentUserId + ", because no user is currently logged in");
            } else {
                ise = new IllegalStateException("Unable to execute runnable for user " + currentUserId + ", because the user is not currently logged in");
            }
        } finally {
            this.stateLock.unlock();
        }

        if(ise != null) {
            throw ise;
        }

        return result;
    }


    private TokenHolder renewToken(final String currentUserId, final TokenHolder tokenHolder) {
        TokenHolder result = null;
        IllegalStateException ise = null;

        this.stateLock.lock();
        try {

            final TokenType tokenType = tokenHolder.getType();
            // Renews only when the failed token is still the current one. For example, if two
            // threads fail with token A, the first renews it to B, and the second sees that B
            // differs from A and reuses B without a second request.
            if(tokenType == TokenType.client) {
                // TextUtils.equals compares content and treats two nulls as equal, so a missing
                // client token also triggers a renewal.
                if(TextUtils.equals(tokenHolder.getToken(), this.clientAccessToken)) {
                    logger.info("Renewing client token");
                    renewClientToken();
                } else {
                    logger.info("Using previously renewed client token");
                }

                result = new TokenHolder(TokenType.client, this.clientAccessToken);
            } else if(tokenType == TokenType.guest) {
                // Compared by reference. The holder's token was read from this field, so a field
                // that has not changed still holds the same instance.
                if (tokenHolder.getToken() == this.guestAccessToken) {
                    logger.info("Renewing guest token");
                    renewGuestToken();
                } else {
                    logger.info("Using previously renewed guest token");
                }

                result = new TokenHolder(TokenType.guest, this.guestAccessToken);
            } else if(tokenType == TokenType.user) {
                // currentUserId is non-null here, because getToken creates user holders only for a
                // matching, non-null id.
                if (currentUserId.equals(this.userId)) {
                    if (tokenHolder.getToken() == this.userAccessToken) {
                        logger.info("Renewing user token");
                        renewUserTokens();
                    } else {
                        logger.info("Using previously renews user token");
                    }

                    result = new TokenHolder(TokenType.user, this.userAccessToken);
                } else if(this.userId == null) {
                    ise = new IllegalStateException("Unable to execute runnable for user " + currentUserId + ", because no user is currently logged in");
                } else {
                    ise = new IllegalStateException("Unable to execute runnable for user " + currentUserId + ", because the user is not currently logged in");
                }
            } else {
                // Reached only if TokenType gains a value that is not handled above.
                throw new IllegalArgumentException("Invalid TokenType: " + tokenType);
            }
        } finally {
            this.stateLock.unlock();
        }

        if(ise != null) {
            throw ise;
        }

        return result;
    }


    /**
     * Called with stateLock held, so other threads needing any token wait until this request
     * returns.
     */
    private void renewClientToken() {

        boolean success = false;
        OAuth2Tokens tokens = null;

        try {

            final TokenResource tokenResource = new TokenResource(this.apiClient.getApiRoot(), this.apiClient.getOAuthClientInfo(), this.apiClient.getMapper());
            tokens = tokenResource.getClientAccessToken();
            success = true;

        } finally {

            // Any failure, including an exception that then propagates, clears the token and
            // notifies the listener with null, so the next getToken requests a fresh one.
            this.clientAccessToken = success && tokens != null ? tokens.getAccessToken() : null;
            onClientTokenChanged(this.clientAccessToken);

        }

    }


    private void renewGuestToken() {

        boolean success = false;
        TokenData tokenData = null;

        try {

            final GuestTokenResource tokenResource = new GuestTokenResource(this.apiClient.getApiRoot(), new OAuth2Filter(this.clientAccessToken));
            tokenData = tokenResource.get();
            success = true;

        } finally {

            if(success) {
                // A null response clears the guest id and token, just as a failure does.
                guestId = tokenData == null ? null : tokenData.getUserid();
                guestAccessToken = tokenData == null ? null : tokenData.getToken();
            } else {
                guestId = null;
                guestAccessToken = null;
            }

            onGuestTokenChanged(guestId, guestAccessToken);

        }

    }


    private void renewUserTokens() {

        boolean success = false;
        OAuth2Tokens tokens = null;

        try {

            final TokenResource refreshResource = new TokenResource(this.apiClient.getApiRoot(), this.apiClient.getOAuthClientInfo(), this.apiClient.getMapper());
            // Sends the stored refresh token, and on success both the access and refresh tokens
            // are replaced.
            tokens = refreshResource.getUserTokens(this.userRefreshToken);
            success = true;

        } finally {

            if(success && tokens != null) {
                this.userAccessToken = tokens.getAccessToken();
                this.userRefreshToken = tokens.getRefreshToken();
            } else {
                // A failed refresh drops the user, so later getToken or renewToken calls for that
                // id throw the "no user is currently logged in" error.
                this.userId = null;
                this.userAccessToken = null;
                this.userRefreshToken = null;
            }

            onUserTokensChanged(this.userAccessToken, this.userRefreshToken);

        }

    }


    /**
     * The calling thread holds stateLock and releases it while it waits here, so the main looper
     * can take stateLock meanwhile.
     */
    private void onClientTokenChanged(final String token) {

        //check to see if we are on the same thread on which construction took place
        if(Thread.currentThread() == this.ownerThread) {
            this.stateChangeListener.onClientTokenChanged(token);
        } else {
            //we need to callback on the owner thread so we try to use the constructing thread's handler

            //call back on our originating thread
            final FutureTask<Void> runnable = new FutureTask<Void>(new Runnable() {
                @Override
                public void run() {
                    stateChangeListener.onClientTokenChanged(token);
                }
            }, null);
            // Wrapping the listener call in a FutureTask lets this thread block until it has run
            // and receive any exception it threw.
            ownerHandler.post(runnable);

            //wait for the call back to complete so that we don't shift to a new token before previously requested token is set
            this.stateLock.unlock();
            try {
                runnable.get();
            } catch (ExecutionException e) {
                // RuntimeExceptions from the listener are rethrown unchanged on this thread, and
                // other causes such as Errors are wrapped.
                if(e.getCause() != null && e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException)e.getCause();
                } else {
                    throw new RuntimeException("Error executing " + this.stateChangeListener.getClass().getName() + ".onClientTokenChanged()", e);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait without waiting for the listener, and the interrupt
                // flag is restored for the caller.
                Thread.currentThread().interrupt();
            } finally {
                // Reacquired in every case so that the caller's own unlock in its finally block
                // stays balanced.
                this.stateLock.lock();
            }
        }

    }


    /**
     * Uses the same inline-or-post hand-off as onClientTokenChanged, including releasing stateLock
     * while it waits.
     */
    private void onGuestTokenChanged(final String guestId, final String guestAccessToken) {

        //check to see if we are on the same thread on which construction took place
        if(Thread.currentThread() == this.ownerThread) {
            this.stateChangeListener.onGuestTokenChanged(guestId, guestAccessToken);
        } else {
            //we need to callback on the owner thread so we try to use the constructing thread's handler

            //call back on our originating thread
            final FutureTask<Void> runnable = new FutureTask<Void>(new Runnable() {
                @Override
                public void run() {
                    stateChangeListener.onGuestTokenChanged(guestId, guestAccessToken);
                }
            }, null);
            ownerHandler.post(runnable);

            //wait for the call back to complete so that we don't shift to a new token before previously requested token is set
            this.stateLock.unlock();
            try {
                runnable.get();
            } catch (ExecutionException e) {
                if(e.getCause() != null && e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException)e.getCause();
                } else {
                    throw new RuntimeException("Error executing " + this.stateChangeListener.getClass().getName() + ".onGuestTokenChanged()", e);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                this.stateLock.lock();
            }
        }

    }


    /**
     * Uses the same inline-or-post hand-off as onClientTokenChanged, including releasing stateLock
     * while it waits.
     */
    private void onUserTokensChanged(final String accessToken, final String refreshToken) {

        //check to see if we are on the same thread on which construction took place
        if(Thread.currentThread() == this.ownerThread) {
            this.stateChangeListener.onUserTokensChanged(accessToken, refreshToken);
        } else {
            //we need to callback on the owner thread so we try to use the constructing thread's handler

            //call back on our originating thread
            final FutureTask<Void> runnable = new FutureTask<Void>(new Runnable() {
                @Override
                public void run() {
                    stateChangeListener.onUserTokensChanged(accessToken, refreshToken);
                }
            }, null);
            this.ownerHandler.post(runnable);

            //wait for the call back to complete so that we don't shift to a new token before previously requested token is set
            this.stateLock.unlock();
            try {
                runnable.get();
            } catch (ExecutionException e) {
                if(e.getCause() != null && e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException)e.getCause();
                } else {
                    throw new RuntimeException("Error executing " + this.stateChangeListener.getClass().getName() + ".onUserTokensChanged()", e);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                this.stateLock.lock();
            }
        }

    }


    /**
     * Created for each execute call. The filter is built from the current token and cached until
     * the token changes.
     */
    private class ApiConfigImpl implements ApiConfig {

        private String token;
        /**
         * Built from token on first use and reused until setToken changes the token.
         */
        private OAuth2Filter filter;


        private void setToken(String token) {
            this.token = token;
            // Clearing the filter makes the next getOAuth2Filter call build one with the renewed
            // token instead of the old one.
            this.filter = null;
        }


        @Override
        public WebTarget getApiRoot() {
            return apiClient.getApiRoot();
        }


        @Override
        public OAuthClientInfo getOAuthClientInfo() {
            return apiClient.getOAuthClientInfo();
        }


        @Override
        public OAuth2Filter getOAuth2Filter() {
            if (filter == null) {
                filter = new OAuth2Filter(token);
            }
            return filter;
        }


        @Override
        public ObjectMapper getMapper() {
            return apiClient.getMapper();
        }

    }


    private enum TokenType { client, guest, user }

    /**
     * Pairs a token with its kind so that renewToken knows which field to compare and renew.
     */
    private static class TokenHolder {

        private final TokenType type;
        private final String token;


        public TokenHolder(final TokenType type, final String token) {
            this.type = type;
            this.token = token;
        }


        public TokenType getType() {
            return this.type;
        }


        public String getToken() {
            return this.token;
        }

    }


    @Override
    public WebTarget getApiRoot() {
        // A fresh config is used only to delegate to apiClient, so no token is involved.
        ApiConfigImpl config = new ApiConfigImpl();
        return config.getApiRoot();
    }

}
