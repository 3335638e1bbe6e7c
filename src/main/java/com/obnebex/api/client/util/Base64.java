/*
 * Encodes bytes to Base64 by delegating to a Base64Provider found once and cached in a static
 * field. The first provider registered through ServiceLoader wins; if none is registered, two
 * named classes are tried in turn by reflection, and finding none raises a RuntimeException on the
 * first encode.
 */
package com.obnebex.api.client.util;

import java.util.Iterator;
import java.util.ServiceLoader;

public class Base64 {

    private static Base64Provider instance;
    private static ServiceLoader<Base64Provider> loader = ServiceLoader.load(Base64Provider.class);

    public static String encode(byte[] bytes) {
        return getInstance().encode(bytes);
    }

    /**
     * Lookup runs only while instance is null, so later calls reuse the same provider.
     */
    private static Base64Provider getInstance() {
        if(instance == null) {
            Iterator<Base64Provider> iterator = loader.iterator();
            Base64Provider impl;
            if(iterator.hasNext()) {
                impl = iterator.next();
            }
            else {
                // try for Android or Apache
                impl = tryAndroidImpl();
                if(impl == null) {
                    impl = tryApacheImpl();
                }
            }
            if(impl == null) {
                throw new RuntimeException("Unable to find Base64Provider");
            }
            instance = impl;
        }
        return instance;
    }

    private static Base64Provider tryAndroidImpl() {
        return tryClass("com.brirevik.api.client.util.Base64AndroidProvider");
    }

    private static Base64Provider tryApacheImpl() {
        return tryClass("com.obnebex.api.client.util.Base64ApacheProvider");
    }

    /**
     * Returns null instead of throwing when the class is absent or cannot be built with its
     * no-argument constructor, letting the caller fall through.
     */
    private static Base64Provider tryClass(String className) {
        Class<?> clazz;
        Base64Provider instance = null;
        try {
            clazz = Class.forName(className);
            instance = (Base64Provider)clazz.newInstance();
        }
        catch(ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // no-op...return null and keep trying
        }
        return instance;
    }
}
