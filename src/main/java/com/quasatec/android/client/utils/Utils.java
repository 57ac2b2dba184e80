/*
 * Static helpers: the version name and code come from PackageManager for the app's own package,
 * with "" and 0 as fallbacks, and the user agent combines the package name, the version name and
 * Build fields.
 */
package com.quasatec.android.client.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Small helpers for version numbers, user agents and hex text.
 */
public class Utils {

    /** Reads hex text such as "1f" as an int (31). */
    public static int hex2decimal(String hex) {
        // Upper case works too; a value past Integer.MAX_VALUE, such as "ffffffff", throws
        // NumberFormatException.
        return Integer.parseInt(hex, 16);
    }

    /** User agent of the app: "package/version (Android release; manufacturer model)". */
    public static String generateUserAgent(Context context) {
        // With an empty version name, the string is the package name and "/" followed directly by
        // the bracketed part.
        return context.getPackageName() + "/" + getAppVersionName(context)
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    /** The app's version name, or "" when the package info is missing. */
    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The app's version code, or 0 when the package info is missing. */
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask for no extra data; a missing package is turned into null for the
            // callers.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
