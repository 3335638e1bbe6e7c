/*
 * Encodes bytes as Base64 using Android's Base64 class with NO_WRAP, so the output contains no
 * line breaks.
 */
package com.brirevik.api.client.util;

import android.util.Base64;

import com.obnebex.api.client.util.Base64Provider;

public class Base64AndroidProvider implements Base64Provider {

    @Override
    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

}
