// Stand-in for a piece of androidx.appcompat (not served by the registries here): the API 29
// notification calls, passed to the platform.
package androidx.appcompat.widget;

import android.app.Notification;

public final class v_2 {
    public static void j(Notification.Action.Builder builder) {
        builder.setContextual(false);
    }

    public static void k(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }

    public static void l(Notification.Builder builder, boolean allowed) {
        builder.setAllowSystemGeneratedContextualActions(allowed);
    }
}
