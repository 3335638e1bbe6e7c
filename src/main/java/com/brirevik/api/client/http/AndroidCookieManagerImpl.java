/*
 * Adapts Android's WebKit cookie store to the client's CookieManager interface. get adds the
 * cookies stored for a URI to the outgoing request headers, and put saves the Set-Cookie values of
 * a response under that URI.
 */
package com.brirevik.api.client.http;

import com.obnebex.api.client.http.CookieManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AndroidCookieManagerImpl implements CookieManager {
    
    private static final String OUTGOING_COOKIE_HEADER_NAME = "Cookie";
    
    private static final String INCOMING_COOKIE_HEADER_NAME = "Set-Cookie";
    
    private android.webkit.CookieManager cookieManager;
    
    public AndroidCookieManagerImpl(android.webkit.CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }
    
    @Override
    public void get(String uri, Map<String, List<String>> requestHeaders) {
        String cookieString = cookieManager.getCookie(uri);
        // A null or empty cookie string leaves the headers untouched, so no empty Cookie header is
        // ever added.
        if (cookieString != null && cookieString.length() > 0) {
            List<String> values = requestHeaders.get(OUTGOING_COOKIE_HEADER_NAME); 
            // Cookie values already in the map are kept. The map must accept put when the key is
            // absent.
            if (values == null) {
                values = new ArrayList<String>();
                requestHeaders.put(OUTGOING_COOKIE_HEADER_NAME, values);
            }
            values.add(cookieString);
        }
    }

    @Override
    public void put(String uri, Map<String, List<String>> responseHeaders) {
        List<String> cookieList = responseHeaders.get(INCOMING_COOKIE_HEADER_NAME);
        if ((cookieList != null) && !cookieList.isEmpty()) {
            for (String cookie : cookieList) {
                // Null and empty entries are skipped. Every other Set-Cookie value is stored by
                // its own setCookie call.
                if ((cookie != null) && !cookie.isEmpty()) {
                    cookieManager.setCookie(uri, cookie);
                }
            }
        }
    }

}
