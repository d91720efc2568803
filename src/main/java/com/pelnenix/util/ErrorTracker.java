/*
 * Reads the build sha from the application's manifest meta-data through the package manager.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Build details for error reports.
 */
public class ErrorTracker {
    private static final String BUILD_SHA_KEY = "build_sha";

    /**
     * @return the build sha from the application's meta-data in the manifest, or null when it
     * has none
     */
    public static String loadBuildVersionFromBundle(Context context) {
        try {
            // GET_META_DATA is needed for metaData to be filled in; without it the field stays
            // null and the method returns null.
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(BUILD_SHA_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is reported as null, the same as a missing key.
            return null;
        }
    }
}
