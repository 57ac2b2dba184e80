/*
 * Checks the grant results of a permission request.
 */
package com.quasatec.android.client.utils;

import android.content.pm.PackageManager;

public class PermissionUtil {

    /**
     * True when there is at least one result and every one is granted.
     */
    public static boolean verifyCallPermissions(String[] permissions, int[] grantResults) {
        // Android delivers empty results when the request was cancelled, so that counts as denied.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            // A single denial fails the whole check.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
