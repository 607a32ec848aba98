/*
 * An immutable name and uri for a person tied to a notification; the nested converter builds the
 * platform android.app.Person carrying the same two values.
 */
package notify;

import android.app.Person;

public final class NotificationPerson {
    public final CharSequence name;
    public final String uri;

    public NotificationPerson(CharSequence name, String uri) {
        this.name = name;
        this.uri = uri;
    }

    public static final class Converter {
        public static Person toPlatformPerson(NotificationPerson person) {
            return new Person.Builder().setName(person.name).setUri(person.uri).build();
        }
    }
}
