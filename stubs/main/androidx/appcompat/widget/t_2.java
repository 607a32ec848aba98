// Stand-in for a piece of androidx.appcompat (not served by the registries here): the API 28
// notification calls, passed to the platform.
package androidx.appcompat.widget;

import android.app.Notification;
import android.app.Person;

public final class t_2 {
    public static void m(Notification.Action.Builder builder) {
        builder.setSemanticAction(0);
    }

    public static void n(Notification.Builder builder, Person person) {
        builder.addPerson(person);
    }
}
