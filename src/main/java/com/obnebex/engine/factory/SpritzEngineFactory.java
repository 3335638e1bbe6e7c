/*
 * Lazily finds a SpritzEngine through ServiceLoader and caches the first provider as a shared
 * singleton using double-checked locking.
 */
package com.obnebex.engine.factory;

import com.obnebex.engine.SpritzEngine;

import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpritzEngineFactory {

    /**
     * Volatile so the unlocked null check sees a fully published engine.
     */
    private static volatile SpritzEngine instance;
    private static final Logger logger = LoggerFactory.getLogger(SpritzEngineFactory.class);
    private static final Lock loaderLock = new ReentrantLock();

    public static SpritzEngine getInstance() {
        if (instance == null) {
            loaderLock.lock();
            try {
                // Rechecked because another thread may have loaded it while this one waited for
                // the lock.
                if (instance == null) {
                    final ServiceLoader<SpritzEngine> loader = ServiceLoader
                            .load(SpritzEngine.class);
                    Iterator<SpritzEngine> iterator = loader.iterator();
                    if (iterator.hasNext()) {
                        instance = iterator.next();
                        logger.info("Loaded Spritz Engine " + instance.getVersion());
                    } else {
                        // Nothing is cached here, so each later call retries the lookup and throws
                        // again.
                        throw new RuntimeException("Unable to find an implementation of SpritzEngine");
                    }
                }
            } finally {
                // In finally so a failed lookup does not leave the lock held.
                loaderLock.unlock();
            }
        }
        return instance;
    }
}
