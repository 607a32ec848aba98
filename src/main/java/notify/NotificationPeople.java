package notify;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class NotificationPeople {

    /**
     * Each person as a string: its uri, or "name:" and its name when it has none.
     */
    public static List<String> fromPersons(List<NotificationPerson> persons) {
        List<String> people = new ArrayList<String>();
        for (NotificationPerson person : persons) {
            if (person.uri != null)
                people.add(person.uri);
            else if (person.name != null)
                people.add("name:" + person.name);
        }
        return people;
    }

    /**
     * Both lists in order, without repeats.
     */
    public static List<String> combine(List<String> first, List<String> second) {
        LinkedHashSet<String> people = new LinkedHashSet<String>(first);
        people.addAll(second);
        return new ArrayList<String>(people);
    }
}
