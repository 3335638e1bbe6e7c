/*
 * Holds the app's credentials and the current user session. At construction it restores a
 * logged-in user from a PrefStore and seeds an AndroidApiClientImpl with the stored app, guest and
 * user tokens. Token changes reported by that API client come back through a state listener into
 * the protected on...Changed methods, which persist them. Login starts by adding a tagged
 * LoginStateFragment; logout flushes tracking events and clears the user when the flush completes.
 * Methods that change login state must run on the thread that constructed the client, and
 * listeners are called synchronously on the calling thread.
 */
package com.brirevik.android.sdk;

import android.app.FragmentManager;
import android.content.Context;

import com.brirevik.android.sdk.tracking.service.FlushEventsTask;
import com.brirevik.api.client.AndroidApiClientImpl;
import com.brirevik.api.client.AndroidApiRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpritzClient implements SpritzApiExecutor {
    public static final String DEFAULT_API_ROOT = "https://api.reader-service.example/api-server/v1/";
    /**
     * Fragment tag that loginUser uses to detect a login already in progress, so a second call
     * while that fragment exists neither fires onLoginStart nor adds another fragment.
     */
    private static final String TAG_LOGIN_STATE = "SpritzLoginState";
    private static final Logger logger = LoggerFactory.getLogger(SpritzClient.class);
    private AndroidApiClientImpl apiClient;
    private final String apiRoot;
    private final Context context;
    /**
     * Generated once per instance, so every new client gets a fresh session id that stays fixed
     * for the client's lifetime.
     */
    private final String applicationSessionId = UUID.randomUUID().toString();
    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private PrefStore prefStore = null;
    private SpritzUserSettings userSettings = null;
    private SpritzUser loggedInUser = null;
    /**
     * Captured in the constructor; checkThread compares the current thread against it by identity.
     */
    private Thread ownerThread = null;
    /**
     * In-memory user tokens, set at construction from PrefStore and by setLoggedInUser;
     * onUserTokensChanged persists refreshed tokens without updating these fields.
     */
    private String userAccessToken = null;
    private String userRefreshToken = null;
    /**
     * Copy-on-write lists let a listener add or remove listeners while a fire method iterates,
     * because each loop walks a snapshot.
     */
    private CopyOnWriteArrayList<SpritzSDK.LoginEventListener> loginEventListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<SpritzSDK.LoginStatusChangeListener> loginStatusChangeListeners = new CopyOnWriteArrayList<>();

    /**
     * Persistence contract for tokens, user identity and cache capacity; the constructor installs
     * DefaultPrefStore.
     */
    public interface PrefStore {
        String getAppToken();

        long getCacheCapacity();

        String getGuestAccessToken();

        String getGuestId();

        String getUserAccessToken();

        String getUserId();

        String getUserNickname();

        String getUserRefreshToken();

        void setAppToken(String token);

        void setCacheCapacity(long cacheCapacity);

        void setGuestData(String guestId, String token);

        void setUserData(String userId, String nickname, String accessToken, String refreshToken);
    }

    /**
     * Order matters here: the PrefStore must exist before the stored user is read, and the user
     * and tokens must be restored before initApiClient, which passes them to the API client. With
     * no stored user id, the stored user tokens are not loaded.
     */
    SpritzClient(Context context, String clientId, String clientSecret, String redirectUri, String apiRoot) {
        this.context = context;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.apiRoot = apiRoot;
        this.ownerThread = Thread.currentThread();
        this.prefStore = new DefaultPrefStore(context);
        String userId = this.prefStore.getUserId();
        if (userId == null) {
            this.loggedInUser = null;
        } else {
            String userNickname = this.prefStore.getUserNickname();
            this.userAccessToken = this.prefStore.getUserAccessToken();
            this.userRefreshToken = this.prefStore.getUserRefreshToken();
            this.loggedInUser = new SpritzUser(userId, userNickname);
        }
        // Settings start from the defaults; nothing in this class loads saved settings.
        this.userSettings = defaultUserSettings();
        initApiClient();
    }

    public final String getApplicationSessionId() {
        return this.applicationSessionId;
    }

    public final String getApiRoot() {
        return this.apiRoot;
    }

    public final String getClientId() {
        return this.clientId;
    }

    public final String getGuestId() {
        return this.prefStore.getGuestId();
    }

    public SpritzUser getLoggedInUser() {
        return this.loggedInUser;
    }

    /**
     * A null userId means logout, and if nobody is logged in it returns without touching storage
     * or notifying anyone. Any non-null userId overwrites the session and fires a logged-in
     * change, even when it is the same user. updateApiClient is false when the API client itself
     * reported the change, so the client is not told again.
     */
    public void setLoggedInUser(String userId, String userNickname, String userAccessToken, String userRefreshToken, boolean updateApiClient) {
        checkThread("setLoggedInUser()");
        if (userId == null) {
            if (isUserLoggedIn()) {
                this.loggedInUser = null;
                this.userAccessToken = null;
                this.userRefreshToken = null;
                // Clearing the persisted data as well means the next construction starts logged
                // out.
                this.prefStore.setUserData(null, null, null, null);
                if (updateApiClient && this.apiClient != null) {
                    this.apiClient.setUserInfo(null, null, null);
                }
                fireOnUserLoginStatusChange(false);
                return;
            }
            return;
        }
        this.loggedInUser = new SpritzUser(userId, userNickname);
        this.userAccessToken = userAccessToken;
        this.userRefreshToken = userRefreshToken;
        this.prefStore.setUserData(userId, userNickname, userAccessToken, userRefreshToken);
        if (updateApiClient && this.apiClient != null) {
            this.apiClient.setUserInfo(userId, userAccessToken, userRefreshToken);
        }
        fireOnUserLoginStatusChange(true);
    }

    public String getLoggedInUserId() {
        if (this.loggedInUser == null) {
            return null;
        }
        return this.loggedInUser.getUserId();
    }

    public final String getRedirectUri() {
        return this.redirectUri;
    }

    /**
     * Defaults are speed 250 and a ramp-up list of 100, 50, 30. A new settings object and list are
     * built on each call, so callers can change the result without affecting one another.
     */
    public static SpritzUserSettings defaultUserSettings() {
        List<Integer> rampUp = new ArrayList<>();
        rampUp.add(100);
        rampUp.add(50);
        rampUp.add(30);
        SpritzUserSettings userSettings = new SpritzUserSettings();
        userSettings.setSpeed(250);
        userSettings.setRampUp(rampUp);
        return userSettings;
    }

    public boolean isUserLoggedIn() {
        return this.loggedInUser != null;
    }

    SpritzUserSettings getUserSettings() {
        return this.userSettings;
    }

    PrefStore getPreferencesStore() {
        return this.prefStore;
    }

    /**
     * Returns false for a listener already registered, so a repeated registration does not add a
     * second entry.
     */
    public boolean addLoginEventListener(SpritzSDK.LoginEventListener listener) {
        if (this.loginEventListeners.contains(listener)) {
            return false;
        }
        return this.loginEventListeners.add(listener);
    }

    public boolean addLoginStatusChangeListener(SpritzSDK.LoginStatusChangeListener listener) {
        if (this.loginStatusChangeListeners.contains(listener)) {
            return false;
        }
        return this.loginStatusChangeListeners.add(listener);
    }

    public SpritzUserSettings defaultSettings() {
        return defaultUserSettings();
    }

    /**
     * Delegates to the API client, which initApiClient creates during construction, so it is set
     * before any call can arrive.
     */
    @Override
    public void execute(AndroidApiRunnable runnable) {
        this.apiClient.execute(runnable);
    }

    /**
     * Does nothing if a user is already logged in. Listeners get onLoginStart before the fragment
     * is added, and start(this) is called after the commit so the fragment can report back through
     * this client.
     */
    public void loginUser(FragmentManager fragmentManager) {
        checkThread("loginUser");
        if (!isUserLoggedIn()) {
            LoginStateFragment loginFragment = (LoginStateFragment) fragmentManager.findFragmentByTag(TAG_LOGIN_STATE);
            if (loginFragment == null) {
                fireOnLoginStart();
                loginFragment = LoginStateFragment.newInstance(TAG_LOGIN_STATE);
                fragmentManager.beginTransaction().add(loginFragment, TAG_LOGIN_STATE).commit();
                loginFragment.start(this);
            }
        }
    }

    /**
     * Events are flushed first; the user is cleared once the flush has completed, so its requests
     * still run as the user they belong to.
     */
    public void logoutUser() {
        checkThread("logoutUser()");
        flushEvents();
    }

    /**
     * Returns false when the listener was never registered.
     */
    public boolean removeLoginEventListener(SpritzSDK.LoginEventListener listener) {
        if (this.loginEventListeners.contains(listener)) {
            return this.loginEventListeners.remove(listener);
        }
        return false;
    }

    public boolean removeLoginStatusChangeListener(SpritzSDK.LoginStatusChangeListener listener) {
        if (this.loginStatusChangeListeners.contains(listener)) {
            return this.loginStatusChangeListeners.remove(listener);
        }
        return false;
    }

    /**
     * Each fire method returns false when no listener is registered and true otherwise. It calls
     * every listener in registration order on the caller's thread, and a listener that throws
     * stops the rest.
     */
    protected boolean fireOnLoginFail(String message, Throwable t) {
        if (this.loginEventListeners.isEmpty()) {
            return false;
        }
        for (SpritzSDK.LoginEventListener listener : this.loginEventListeners) {
            listener.onLoginFail(message, t);
        }
        return true;
    }

    protected boolean fireOnLoginStart() {
        if (this.loginEventListeners.isEmpty()) {
            return false;
        }
        for (SpritzSDK.LoginEventListener listener : this.loginEventListeners) {
            listener.onLoginStart();
        }
        return true;
    }

    protected boolean fireOnLoginSuccess() {
        if (this.loginEventListeners.isEmpty()) {
            return false;
        }
        for (SpritzSDK.LoginEventListener listener : this.loginEventListeners) {
            listener.onLoginSuccess();
        }
        return true;
    }

    protected boolean fireOnUserLoginStatusChange(boolean isLoggedIn) {
        if (this.loginStatusChangeListeners.isEmpty()) {
            return false;
        }
        for (SpritzSDK.LoginStatusChangeListener listener : this.loginStatusChangeListeners) {
            listener.onUserLoginStatusChanged(isLoggedIn);
        }
        return true;
    }

    /**
     * Client and guest tokens are only persisted, so they survive into the next construction; no
     * in-memory field changes.
     */
    protected void onClientTokenChanged(String clientAccessToken) {
        this.prefStore.setAppToken(clientAccessToken);
    }

    protected void onGuestTokenChanged(String guestId, String guestAccessToken) {
        this.prefStore.setGuestData(guestId, guestAccessToken);
    }

    /**
     * A null access token is treated as the API client ending the user session, so the user is
     * logged out without echoing the change back. New tokens with no logged-in user are logged and
     * dropped. Otherwise they are persisted under the current user's id and nickname.
     */
    protected void onUserTokensChanged(String userAccessToken, String userRefreshToken) {
        if (userAccessToken == null) {
            setLoggedInUser(null, null, null, null, false);
        } else if (this.loggedInUser == null) {
            logger.warn("Received onUserTokensChanged event with actual tokens, but no user is currently logged in");
        } else {
            this.prefStore.setUserData(this.loggedInUser.getUserId(), this.loggedInUser.getNickname(), userAccessToken, userRefreshToken);
        }
    }

    /**
     * Compares thread identity, so a call from any thread other than the constructing one throws
     * IllegalStateException.
     */
    private void checkThread(String method) {
        if (this.ownerThread != Thread.currentThread()) {
            throw new IllegalStateException(method + "can only be called form the main application thread");
        }
    }

    /**
     * The user and guest ids are read before the task is built, so the flush carries the session
     * that was active when logout began.
     */
    private void flushEvents() {
        String userId = getLoggedInUserId();
        String guestId = getGuestId();
        FlushEventsTask task = new FlushEventsTask(this, this.context, userId, guestId) {
            @Override
            public void onCompleted() {
                // Passing true also clears the user from the API client.
                setLoggedInUser(null, null, null, null, true);
            }
        };
        task.flush();
    }

    /**
     * The listener forwards to this class's protected methods, so subclasses that override them
     * see API token changes. The client is always seeded with the stored app token and guest data,
     * and with user tokens only when a user was restored.
     */
    private void initApiClient() {
        AndroidApiClientImpl.StateChangeListener stateChangeListener = new AndroidApiClientImpl.StateChangeListener() {
            @Override
            public void onClientTokenChanged(String clientAccessToken) {
                SpritzClient.this.onClientTokenChanged(clientAccessToken);
            }

            @Override
            public void onGuestTokenChanged(String guestId, String guestAccessToken) {
                SpritzClient.this.onGuestTokenChanged(guestId, guestAccessToken);
            }

            @Override
            public void onUserTokensChanged(String userAccessToken, String userRefreshToken) {
                SpritzClient.this.onUserTokensChanged(userAccessToken, userRefreshToken);
            }
        };
        this.apiClient = new AndroidApiClientImpl(this.context, stateChangeListener, this.apiRoot, this.clientId, this.clientSecret);
        this.apiClient.setClientAccessToken(this.prefStore.getAppToken());
        this.apiClient.setGuestInfo(this.prefStore.getGuestId(), this.prefStore.getGuestAccessToken());
        if (isUserLoggedIn()) {
            SpritzUser user = getLoggedInUser();
            this.apiClient.setUserInfo(user.getUserId(), this.userAccessToken, this.userRefreshToken);
        }
    }
}
