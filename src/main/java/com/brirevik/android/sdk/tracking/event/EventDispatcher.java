package com.brirevik.android.sdk.tracking.event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This is an implementation of the Observer pattern.
 * <p>
 * This is essentially a simple event bus: handlers are registered per event name and held through weak references.
 * </p>
 */
public class EventDispatcher {

    private ConcurrentMap<String, Set<WeakReference<? extends EventHandler>>> registrations;

    public EventDispatcher() {
        registrations = new ConcurrentHashMap<>(5);
    }

    /**
     * Handlers are matched by reference identity, so unregister must be given the same
     * WeakReference object that was registered. Returns false if it was already present.
     */
    public boolean register(String eventName, WeakReference<? extends EventHandler> eventHandlerRef) {
        Set<WeakReference<? extends EventHandler>> handlers = registrations.get(eventName);

        if (handlers == null) {
            handlers = new HashSet<>();
            // If another thread inserted a set first, adopt that set so both registrations end up
            // in the same one.
            Set<WeakReference<? extends EventHandler>> previousHandlers = registrations.putIfAbsent(eventName, handlers);

            if (previousHandlers != null)
                handlers = previousHandlers;
        }

        synchronized (handlers) {
            return handlers.add(eventHandlerRef);
        }
    }

    public boolean unregister(String eventName, WeakReference<? extends EventHandler> eventHandlerRef) {
        Set<WeakReference<? extends EventHandler>> handlers = registrations.get(eventName);
        if (handlers == null)
            return false;

        synchronized (handlers) {
            return handlers.remove(eventHandlerRef);
        }
    }

    public boolean post(String eventName, Object event) {
        boolean handled = false;

        Set<WeakReference<? extends EventHandler>> handlers = registrations.get(eventName);

        if (handlers != null) {
            // Handlers are invoked while this event's set is locked, so registration changes for
            // the same event from other threads wait until dispatch finishes. A handler's own
            // changes go to the set, not to the copy being iterated.
            synchronized (handlers) {
                List<WeakReference<? extends EventHandler>> removals = null;

                for (WeakReference<? extends EventHandler> handlerRef : new ArrayList<>(handlers)) {
                    EventHandler handler = handlerRef.get();

                    if (handler == null) {
                        // Referent is gone, remove the handler entry
                        if (removals == null)
                            removals = new ArrayList<>();

                        // Dead entries are collected and removed after the loop; removing them
                        // while iterating the HashSet would throw ConcurrentModificationException.
                        removals.add(handlerRef);
                    }
                    else {
                        handler.handle(event);
                        handled = true;
                    }
                }

                if (removals != null) {
                    handlers.removeAll(removals);
                }
            }
        }

        // True only if at least one live handler received the event. False for unknown events or
        // when all referents are gone.
        return handled;
    }

}
