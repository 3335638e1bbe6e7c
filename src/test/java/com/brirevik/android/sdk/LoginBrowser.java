package com.brirevik.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays the browser's part for the SDK's login WebView, which loads nothing under Robolectric: it
 * requests the URL the WebView was told to load and hands the redirect to the WebView's client.
 * Call it on the main thread once the login dialog is showing.
 */
public final class LoginBrowser {

    private LoginBrowser() {
    }

    /** Signs in: follows the redirect the sign-in page answers with. */
    public static void signIn(Activity activity) throws IOException {
        WebView view = findLoginView(activity);
        follow(view, fetchRedirect(view));
    }

    /** The WebView of the activity's showing login dialog, or null while there is none. */
    public static WebView findLoginView(Activity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof LoginDialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                return find(((DialogFragment) fragment).getDialog().getWindow().getDecorView());
            }
        }
        return null;
    }

    /** Requests the page the WebView was told to load, without following redirects; returns the Location. */
    public static String fetchRedirect(WebView view) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        try {
            return connection.getHeaderField("Location");
        } finally {
            connection.disconnect();
        }
    }

    /** Navigates as a browser would: the WebView's client may take the URL over, else the view loads it. */
    public static void follow(WebView view, String url) {
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
