/*
 * Lets a notification action run without the device being unlocked first, using a setter added in
 * API 31.
 */
package compat;

import android.app.Notification;

public final class ActionBuilderApi31 {

    public static void apply(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }
}
