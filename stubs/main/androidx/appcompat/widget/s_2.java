// Stand-in for a piece of androidx.appcompat (not served by the registries here): starting a
// foreground service, as the platform does it from API 26.
package androidx.appcompat.widget;

import android.content.Context;
import android.content.Intent;

public final class s_2 {
    public static void p(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
