package com.obnebex.api.client;

/**
 * A runnable task that is normally executed inside the execute method of the {@link SpritzApiClient}.
 * Executed runnables will automatically handle certain situations like trying to obtain
 * the access tokens.
 */
public interface ApiRunnable {

    /**
     * May be called more than once, since execute runs it again after getting or refreshing a
     * token.
     */
    void run(SpritzApiClient spritzApi);
}
