/*
 * Serves WorkSpec lookups from a HashMap that callers fill directly; an id with no entry yields
 * null.
 */
package model;

import java.util.HashMap;
import java.util.Map;

public final class WorkSpecDao_Impl implements WorkSpecDao {
    public final Map<String, WorkSpec> workSpecs = new HashMap<String, WorkSpec>();

    @Override
    public WorkSpec getWorkSpec(String id) {
        return workSpecs.get(id);
    }
}
