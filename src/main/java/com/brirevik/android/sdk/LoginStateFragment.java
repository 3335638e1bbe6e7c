/*
 * Runs an OAuth implicit-grant login as a small state machine. A web view loads the authorize
 * page, and a redirect that carries a bearer token starts a background validation task. The result
 * of that task ends the flow with a success or failure callback on the client. The fragment is
 * retained across activity recreation, keeping the web view and its flags, and the dialog
 * fragments find it by tag and report their lifecycle to it. Each dialog has a wanted flag and a
 * shown flag, so a show or dismiss requested while paused waits until resume. Removal waits until
 * finishing is set and the dialogs and web view are gone.
 */
package com.brirevik.android.sdk;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brirevik.android.sdk.task.PostLoginTask;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginStateFragment extends Fragment {
    private static final String ARG_TAG = "tag";
    private static final String TAG_LOGIN_DIALOG = "SpritzLoginDialog";
    private static final String TAG_PROGRESS_DIALOG = "SpritzLoginProgressDialog";
    private static final String URL_SPRITZ_HOME = "http://www.brirevik.com/";
    private static final Logger logger = LoggerFactory.getLogger(LoginStateFragment.class);

    private State actualState;
    private String accessToken;
    private Context context;
    private Throwable error;
    /**
     * A non-null errorMessage at finish selects the failure callback; error carries a cause only
     * when token validation failed.
     */
    private String errorMessage;
    /**
     * True from web view creation until its first page finishes; the dialog reads it through
     * isLoading.
     */
    private boolean loading;
    /**
     * Set by a user cancel or by reaching COMPLETE; checkFinish does nothing until it is true.
     */
    private boolean finishing;
    private LoginDialogFragment loginDialog;
    /**
     * Show flags record what the flow wants; shown flags record whether a dialog fragment was
     * actually shown and has not yet been dismissed.
     */
    private boolean loginDialogShow;
    private boolean loginDialogShown;
    private WebView loginView;
    private LoginProgressDialogFragment progressDialog;
    private boolean progressDialogShow;
    private boolean progressDialogShown;
    /**
     * True between onResume and onPause; dialogs are shown only while it is set, because showing a
     * dialog fragment after the activity has saved its state would throw.
     */
    private boolean running;
    private SpritzClient spritzClient;
    private String tag;
    private String userId;
    private String nickname;

    private enum State {
        LOGIN,
        POST_LOGIN,
        COMPLETE
    }

    public static LoginStateFragment newInstance(String tag) {
        final Bundle args = new Bundle(1);
        args.putString(ARG_TAG, tag);
        LoginStateFragment instance = new LoginStateFragment();
        instance.setArguments(args);
        return instance;
    }

    public LoginStateFragment() {
        // Retained so the login state and the web view survive configuration changes instead of
        // being recreated with the activity.
        setRetainInstance(true);
    }

    boolean isLoading() {
        return loading;
    }

    @Override
    public void onPause() {
        running = false;
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context keeps the web view, which outlives any one activity, from
        // holding on to a destroyed activity.
        context = getActivity().getApplicationContext();

        tag = getArguments().getString(ARG_TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        running = true;
        // Shows any dialog that was requested while the fragment was paused.
        if (loginDialogShow && !loginDialogShown) {
            showLoginDialog();
        }
        if (progressDialogShow && !progressDialogShown) {
            showProgressDialog();
        }
    }

    void checkinLoginView(View view) {
        // The view is destroyed only once the login dialog is no longer wanted; until then it is
        // kept for the next dialog instance, for example after a rotation.
        if ((view != null) && (view == loginView) && !loginDialogShow) {
            loginView.destroy();
            loginView = null;
            checkFinish();
        }
    }

    View checkoutLoginView() {
        // Created lazily on first checkout, which also starts loading the authorize page; later
        // checkouts return the same view, already loaded.
        if (loginView == null) {
            loginView = new WebView(context);
            initLoginView();
        }
        return loginView;
    }

    void onLoginDialogDismiss(LoginDialogFragment dialog) {
        // A dismissal while the dialog is still wanted was not requested by hideLoginDialog, which
        // clears the flag first, so it is treated as a user cancel.
        if ((loginDialog == dialog) && loginDialogShow) {
            loginDialogShow = false;
            loginDialogShown = false;
            finishing = true;
            errorMessage = "Login canceled";
            checkFinish();
        }
    }

    void onLoginDialogPause(LoginDialogFragment dialog) {
        // Forgets a pausing dialog so that a dismissal waits for a resumed instance; the identity
        // check keeps a newer instance registered.
        if (loginDialog == dialog) {
            loginDialog = null;
        }
        checkFinish();
    }

    void onLoginDialogResume(LoginDialogFragment dialog) {
        loginDialog = dialog;
        // Carries out a hide that was requested while no dialog was registered.
        if (!loginDialogShow && loginDialogShown) {
            loginDialog.dismiss();
            loginDialogShown = false;
        }
    }

    void onProgressDialogDismiss(LoginProgressDialogFragment dialog) {
        // Same cancel rule as for the login dialog.
        if ((progressDialog == dialog) && progressDialogShow) {
            progressDialogShow = false;
            progressDialogShown = false;
            finishing = true;
            errorMessage = "Login canceled";
            checkFinish();
        }
    }

    void onProgressDialogPause(LoginProgressDialogFragment dialog) {
        if (progressDialog == dialog) {
            progressDialog = null;
        }
        checkFinish();
    }

    void onProgressDialogResume(LoginProgressDialogFragment dialog) {
        progressDialog = dialog;
        if (!progressDialogShow && progressDialogShown) {
            progressDialog.dismiss();
            progressDialogShown = false;
        }
    }

    /**
     * Entry point: the client is kept for the whole flow, and the login dialog is shown now or at
     * the next resume.
     */
    void start(SpritzClient spritzClient) {
        this.spritzClient = spritzClient;
        actualState = State.LOGIN;
        showLoginDialog();
    }

    private boolean checkAccessToken(String accessToken, String tokenType) {
        boolean valid;
        // Example: an access_token of abc with a token_type of bearer is valid, while a token_type
        // of Bearer fails because the comparison is case-sensitive, and the failure records an
        // error message.
        if ((accessToken == null) || (tokenType == null)) {
            valid = false;
            errorMessage = "No token data in response";
        } else if (!"bearer".equals(tokenType)) {
            valid = false;
            errorMessage = "Unexpected token type: " + tokenType;
        } else {
            valid = true;
        }
        return valid;
    }

    private void checkFinish() {
        // Both dialogs must be dismissed and unregistered and the web view destroyed, so finish
        // runs only when everything lent out has been returned.
        if (finishing &&
                !loginDialogShown && (loginDialog == null) &&
                !progressDialogShown && (progressDialog == null) &&
                (loginView == null)) {
            finish();
        }
    }

    private void clearSpritzSessionCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        try {
            // Example: an API root whose path is /api/v1/ yields the cookie path /api/. The
            // session cookie there is overwritten with one that has already expired and is then
            // purged.
            URL url = new URL(spritzClient.getApiRoot());
            String host = url.getHost();

            String path = url.getPath();
            path = path.replace("v1/", "");

            String cookie = "JSESSIONID=\"\"; Expires=Thu, 01-Jan-1970 00:00:10 GMT; Path=" + path;
            cookieManager.setCookie(host, cookie);
            cookieManager.removeExpiredCookie();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("apiRoot is not a valid URL", e);
        }
    }

    private void finish() {
        // Removes this fragment before notifying the client; a null error message selects success,
        // using the id, nickname and token from validation.
        getFragmentManager().beginTransaction().remove(this).commit();
        if (errorMessage == null) {
            spritzClient.setLoggedInUser(userId, nickname, accessToken, null, true);
            spritzClient.fireOnLoginSuccess();
        } else {
            spritzClient.fireOnLoginFail(errorMessage, error);
        }
    }

    private void hideLoginDialog() {
        loginDialogShow = false;
        // If the dialog is shown but not registered because it is paused, onLoginDialogResume
        // dismisses it later; if it was never shown, clearing the flag stops onResume from showing
        // it.
        if (loginDialogShown && (loginDialog != null)) {
            loginDialog.dismiss();
            loginDialogShown = false;
        }
    }

    private void hideProgressDialog() {
        progressDialogShow = false;
        if (progressDialogShown && (progressDialog != null)) {
            progressDialog.dismiss();
            progressDialogShown = false;
        }
    }

    private void initLoginView() {
        // Marked as loading before the first page, so a dialog created in the meantime shows its
        // indicator.
        loading = true;
        loginView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = loginView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSavePassword(false);

        // Expires any stored session cookie before loading, so the authorize page starts without
        // the previous session.
        clearSpritzSessionCookie();

        String url = spritzClient.getApiRoot();
        // The API root must end with a slash, because the path is appended directly; the query
        // values are appended as they are.
        url += "oauth/authorize?response_type=token";
        url += "&client_id=" + spritzClient.getClientId();
        url += "&redirect_uri=" + spritzClient.getRedirectUri();
        loginView.loadUrl(url);
    }

    private void moveToState(State state) {
        // Only POST_LOGIN and COMPLETE are handled; passing LOGIN does nothing.
        if (state == State.POST_LOGIN) {
            actualState = State.POST_LOGIN;
            hideLoginDialog();
            showProgressDialog();
            startPostLoginTask();
        } else if (state == State.COMPLETE) {
            actualState = State.COMPLETE;
            hideLoginDialog();
            hideProgressDialog();
            // COMPLETE covers success, a rejected token and a failed validation; errorMessage
            // decides which callback finish uses.
            finishing = true;
            checkFinish();
        }
    }

    private void onPostLoginComplete(PostLoginTask task, Throwable throwable) {
        // Runs on the UI thread through the executor's onPostExecute.
        if (throwable == null) {
            userId = task.getResolvedUserId();
            nickname = task.getResolvedUserNickname();
            accessToken = task.getAccessToken();
        } else {
            errorMessage = "Login failed, unable to validate token";
            error = throwable;
        }
        moveToState(State.COMPLETE);
    }

    private void showLoginDialog() {
        loginDialogShow = true;
        if (running) {
            // The tag plus a suffix gives the dialog its own fragment tag, while the dialog gets
            // only the state tag, which it uses to find this fragment.
            LoginDialogFragment dialog = LoginDialogFragment.newInstance(tag);
            dialog.show(getFragmentManager(), tag + "_" + TAG_LOGIN_DIALOG);
            loginDialogShown = true;
        }
    }

    private void showProgressDialog() {
        progressDialogShow = true;
        if (running) {
            LoginProgressDialogFragment dialog = LoginProgressDialogFragment.newInstance(tag);
            dialog.show(getFragmentManager(), tag + "_" + TAG_PROGRESS_DIALOG);
            progressDialogShown = true;
        }
    }

    private void startPostLoginTask() {
        // The client also serves as the executor, and the listener sends the result back into this
        // fragment.
        AsyncApiExecutor<PostLoginTask> task = new AsyncApiExecutor<PostLoginTask>(
                spritzClient,
                new PostLoginTask(
                        accessToken,
                        spritzClient.getClientId()
                ),
                new ApiTaskListener<PostLoginTask>() {
                    @Override
                    public void onComplete(PostLoginTask task, Throwable throwable) {
                        onPostLoginComplete(task, throwable);
                    }
                }
        );
        task.execute();
    }

    /**
     * Handles navigation in the login page: it intercepts the redirect, sends links to the home
     * site outside the dialog, and clears the loading flag on the first load.
     */
    private class MyWebViewClient extends WebViewClient {
        private boolean firstLoad = true;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The fragment carries the access token, so it is left out of the log
            logger.debug("shouldOverrideUrlLoading: " + url.split("#", 2)[0]);
            boolean override;
            // Example: the redirect URI followed by #access_token=abc&token_type=bearer gives the
            // fragment access_token=abc&token_type=bearer, which parses to the token abc and the
            // type bearer.
            if (url.startsWith(spritzClient.getRedirectUri())) {
                Uri uri = Uri.parse(url);
                String data = uri.getFragment();

                // A redirect without a fragment, such as an error in the query, carries no token.
                String[] kvps = data == null ? new String[0] : data.split("&");
                String accessToken = null;
                String tokenType = null;
                for (String kvp: kvps) {
                    int valueSeparator = kvp.indexOf("=");
                    String key;
                    String value = null;
                    // A pair without = gives a null value, so a bare access_token key fails the
                    // check; a repeated key keeps its last value.
                    if (valueSeparator == -1) {
                        key = kvp;
                    } else {
                        key = kvp.substring(0, valueSeparator);
                        value = kvp.substring(valueSeparator + 1);
                    }
                    if ("access_token".equals(key)) {
                        accessToken = value;
                    }
                    if ("token_type".equals(key)) {
                        tokenType = value;
                    }
                }
                if (checkAccessToken(accessToken, tokenType)) {
                    LoginStateFragment.this.accessToken = accessToken;
                    moveToState(State.POST_LOGIN);
                } else {
                    moveToState(State.COMPLETE);
                }
                override = true;
            } else if (url.startsWith(URL_SPRITZ_HOME)) {
                // Links to the home site are handed to whatever activity handles a view intent,
                // rather than loading in the dialog.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                override = true;
            } else {
                override = false;
            }
            return override;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            logger.debug("WebClient.onReceivedSslError: " + error);
            // Any SSL error cancels the load, so the page fails instead of continuing.
            handler.cancel();
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            logger.debug("WebClient.onPageStarted: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only the first finished page clears the flag; if no dialog is registered because it
            // is paused, the next dialog reads the flag in its onCreateView.
            if (firstLoad) {
                firstLoad = false;
                loading = false;
                if (loginDialog != null) {
                    loginDialog.updateLoadingStatus();
                }
            }
            logger.debug("WebClient.onPageFinished: " + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Errors are only logged; the flow keeps waiting, and the user can still cancel.
            logger.debug("WebClient.onReceivedError: " + errorCode);
            logger.debug("failingUrl: " + failingUrl);
        }
    }
}
