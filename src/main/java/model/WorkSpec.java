package model;

import java.util.Set;

/**
 * A piece of work by id, with the constraints it waits for.
 */
public final class WorkSpec {
    public final String id;
    public final Set<String> constraints;

    public WorkSpec(String id, Set<String> constraints) {
        this.id = id;
        this.constraints = constraints;
    }

    public boolean hasConstraints() {
        return !constraints.isEmpty();
    }
}
