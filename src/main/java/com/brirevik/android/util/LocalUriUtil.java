package com.brirevik.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class LocalUriUtil {

    // Android local-resource uris conform to this format:
    // localResource://[client id]/[apk bundle id]/[apk version]/[source type]/[resource]

    /**
     * Provide uri in form of '/fonts/file_name.otf' or 'fonts/file_name.otf'
     */
    public static String constructLocalResourceUri(String uri, String sourceType, Context context, String clientId) {
        String bundleId = context.getPackageName();

        String apkVersion = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            apkVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "localResource://" + clientId + "/" + bundleId + "/" + apkVersion + "/" + sourceType + "/" + (uri.startsWith("/") ? uri.substring(1) : uri);
    }


    public static String getLocalResourceUri(String uri) {
        // localResourceUri:
        // 0: "localResource:"   [ie. protocol]
        // 1: ""
        // 2: clientId       [ie. domain]
        // 3: bundleId       [ie. root dir]
        // 4: appVersion
        // 5: sourceType
        // 6: {resource}           [may span several path segments]

        String[] segments = uri.split("/");

        StringBuilder builder = new StringBuilder();
        // Needs at least seven segments; with fewer the builder stays empty and removing the
        // trailing slash throws.
        for (int i = 6; i < segments.length; i++) {
            builder.append(segments[i] + "/");
        }

        // remove trailing '/'
        builder.deleteCharAt(builder.length() - 1);

        return builder.toString();
    }

    public static String getLocalResourceSourceType(String uri) {
        String[] segments = uri.split("/");

        // Needs at least six segments, else this index throws.
        return segments[5];
    }
}
