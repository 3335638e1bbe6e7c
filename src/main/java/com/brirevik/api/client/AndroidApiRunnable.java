package com.brirevik.api.client;

public interface AndroidApiRunnable {

    /**
     * Should return null if request requires no user auth
     */
    String getUserId();

    /**
     * May run more than once, after each token renewal, so it should be repeatable.
     */
    void run(ApiConfig apiConfig);
}
