package com.brirevik.api.client.util;

import android.util.Base64;

import com.obnebex.api.client.util.Base64Provider;

public class Base64AndroidProvider implements Base64Provider {

    @Override
    public String encode(byte[] bytes) {
        // Flag 0 is Base64.DEFAULT, which breaks the output into lines.
        return Base64.encodeToString(bytes, 0);
    }

}
