/*
 * Holds the process-wide SDK singleton that owns the API client, the content cache and the
 * local-engine switch. One of the init overloads must run exactly once before getInstance, which
 * throws otherwise, and a second init throws as well. Other classes in the package, such as the
 * content loader, reach the API through getApiExecutor and getClient on that instance. Login and
 * listener calls are forwarded to the client, and each refuses with IllegalStateException when the
 * client is null, which these methods call offline mode.
 */
package com.brirevik.android.sdk;

import android.app.FragmentManager;
import android.content.Context;

import com.obnebex.engine.factory.SpritzEngineFactory;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpritzSDK {
    private static final Logger logger = LoggerFactory.getLogger(SpritzSDK.class);

    /**
     * Fixed value returned by getGuestSpeedLimit; nothing else in this class reads it.
     */
    private final static int GUEST_SPEED_LIMIT = 450;

    /**
     * Set once by init and never cleared here, so it lasts for the rest of the process.
     */
    private static SpritzSDK instance;

    /**
     * Random per class load and prefixed with ofl-; returned as the session id only when there is
     * no client.
     */
    private final static String offlineSessionId = "ofl-" + UUID.randomUUID().toString();

    private final SpritzContentCache contentCache;
    private final SpritzClient client;
    private final boolean localEngineEnabled;
    /**
     * Boxed so that null can mean not yet probed; isLocalEngineAvailable fills it on first use.
     */
    private Boolean localEngineAvailable;

    public static void init(Context context, String clientId, String clientSecret, String redirectUri) {
        // Uses the default API root and disables the local engine; callers needing either setting
        // must use the Options overload.
        init(context, clientId, clientSecret, redirectUri, "https://api.brirevik.com/api-server/v1/", false);
    }

    public static void init(Context context, Options options) {
        if (instance != null) {
            throw new IllegalStateException("SpritzSDK has already been initialized");
        }
        instance = new SpritzSDK(context, options);
    }

    public static SpritzSDK getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SpritzSDK has not been initialized");
        }
        return instance;
    }

    private static void init(Context context, String clientId, String clientSecret, String redirectUri, String apiRoot, boolean localEngineEnabled) {
        if (instance != null) {
            throw new IllegalStateException("SpritzSDK has already been initialized");
        }
        instance = new SpritzSDK(context, clientId, clientSecret, redirectUri, apiRoot, localEngineEnabled);
    }

    private SpritzSDK(Context context, String clientId, String clientSecret, String redirectUri, String apiRoot, boolean localEngineEnabled) {
        this.client = new SpritzClient(context, clientId, clientSecret, redirectUri, apiRoot);
        this.contentCache = new SpritzContentCache(context);
        this.localEngineEnabled = localEngineEnabled;
    }

    private SpritzSDK(Context context, Options options) {
        // Options values are read once here, so changing the Options object after init has no
        // effect on this instance.
        this.client = new SpritzClient(context,
                options.getClientId(),
                options.getClientSecret(),
                options.getRedirectUri(),
                options.getApiRoot());
        this.contentCache = new SpritzContentCache(context);
        this.localEngineEnabled = options.isLocalEngineEnabled();
    }

    public SpritzContentCache getContentCache() {
        return contentCache;
    }

    public int getGuestSpeedLimit() {
        return GUEST_SPEED_LIMIT;
    }

    public SpritzUser getLoggedInUser() {
        return client == null ? null : client.getLoggedInUser();
    }

    public boolean isLocalEngineAvailable() {
        if (this.localEngineEnabled) {
            // The probe runs at most once per instance while enabled: any Exception from
            // SpritzEngineFactory.getInstance caches false, a normal return caches true, and later
            // calls reuse the cached value. When disabled the factory is never touched.
            if (localEngineAvailable == null) {
                try {
                    SpritzEngineFactory.getInstance();
                    logger.info("Local spritz engine IS available");

                    localEngineAvailable = true;
                } catch (Exception e) {
                    logger.info("Local spritz engine IS NOT available");
                    localEngineAvailable = false;
                }
            }
            return localEngineAvailable;
        } else {
            return false;
        }
    }

    /**
     * Package-private access point the content loader uses to run API tasks; it returns the same
     * object as getClient.
     */
    SpritzClient getApiExecutor() {
        return client;
    }

    String getApplicationSessionId() {
        // With a client the session id comes from it; otherwise the static offline id is returned
        // for the whole process.
        return client == null ? offlineSessionId : client.getApplicationSessionId();
    }

    SpritzClient getClient() {
        return client;
    }

    String getGuestId() {
        return client == null ? null : client.getGuestId();
    }

    public boolean addLoginEventListener(LoginEventListener loginEventListener) {
        if (client == null) {
            throw new IllegalStateException("Unable to add LoginEventListener in offline mode");
        }
        return client.addLoginEventListener(loginEventListener);
    }

    public boolean addLoginStatusChangeListener(LoginStatusChangeListener loginStatusChangeListener) {
        if (client == null) {
            throw new IllegalStateException("Unable to add LoginStatusChangeListener in offline mode");
        }
        return client.addLoginStatusChangeListener(loginStatusChangeListener);
    }

    public boolean removeLoginEventListener(LoginEventListener loginEventListener) {
        if (client == null) {
            throw new IllegalStateException("Unable to remove LoginEventListener in offline mode");
        }
        return client.removeLoginEventListener(loginEventListener);
    }

    public boolean removeLoginStatusChangeListener(LoginStatusChangeListener loginStatusChangeListener) {
        if (client == null) {
            throw new IllegalStateException("Unable to add LoginStatusChangeListener in offline mode");
        }
        return client.removeLoginStatusChangeListener(loginStatusChangeListener);
    }

    public void loginUser(FragmentManager fragmentManager) {
        if (client == null) {
            throw new IllegalStateException("Unable to login a user in offline mode");
        }
        client.loginUser(fragmentManager);
    }

    public void logoutUser() {
        if (client == null) {
            throw new IllegalStateException("Unable to logout a user in offline mode");
        }
        client.logoutUser();
    }

    public interface LoginEventListener {
        void onLoginStart();
        void onLoginSuccess();
        void onLoginFail(String error, Throwable throwable);
    }

    public interface LoginStatusChangeListener {
        void onUserLoginStatusChanged(boolean userLoggedIn);
    }

    /**
     * Mutable settings for init(Context, Options); apiRoot starts at the default root and
     * localEngineEnabled at false, while the other fields stay null unless set.
     */
    public static class Options {
        private String clientId;
        private String clientSecret;
        private String redirectUri;
        private String apiRoot = "https://api.brirevik.com/api-server/v1/";
        private boolean localEngineEnabled;

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }

        public String getRedirectUri() {
            return redirectUri;
        }

        public void setRedirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
        }

        public String getApiRoot() {
            return apiRoot;
        }

        public void setApiRoot(String apiRoot) {
            this.apiRoot = apiRoot;
        }

        public boolean isLocalEngineEnabled() {
            return localEngineEnabled;
        }

        public void setLocalEngineEnabled(boolean localEngineEnabled) {
            this.localEngineEnabled = localEngineEnabled;
        }
    }
}
