/*
 * Thin wrappers over Activity's runtime-permission calls. One starts a request with a fixed
 * request code; the other asks whether the platform wants a rationale shown before asking again.
 */
package compat;

import android.app.Activity;

public final class PermissionCompat {

    /**
     * Asks with request code 10, the code MainActivity.onRequestPermissionsResult handles.
     */
    public static void requestPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 10);
    }

    public static final class PermissionRationaleChecker {
        public static boolean shouldShowRationale(Activity activity, String permission) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
    }
}
