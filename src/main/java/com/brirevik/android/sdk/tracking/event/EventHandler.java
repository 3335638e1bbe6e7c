/*
 * Callback that EventDispatcher.post calls with each event posted under a name the handler is
 * registered for.
 */
package com.brirevik.android.sdk.tracking.event;

public interface EventHandler {

    void handle(Object event);

}
