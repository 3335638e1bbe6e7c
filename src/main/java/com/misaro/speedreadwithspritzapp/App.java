package com.misaro.speedreadwithspritzapp;

import android.app.Application;

import com.brirevik.android.sdk.SpritzSDK;

/**
 * Initialises the reading SDK once per process, before any activity or the TTS service uses it.
 * The API root is a setting: the system property spritz.apiRoot, defaulting to the SDK's own root.
 */
public class App extends Application {

    private static final String API_ROOT_PROPERTY = "spritz.apiRoot";

    @Override
    public void onCreate() {
        super.onCreate();
        SpritzSDK.Options options = new SpritzSDK.Options();
        options.setClientId(getString(R.string.client_id));
        options.setClientSecret(getString(R.string.client_secret));
        options.setRedirectUri(getString(R.string.redirect_uri));
        options.setApiRoot(System.getProperty(API_ROOT_PROPERTY, options.getApiRoot()));
        SpritzSDK.init(this, options);
    }
}
