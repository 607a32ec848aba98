// Stand-in for androidx.work.impl.constraints.WorkConstraintsTracker (not served by the registries
// here): it keeps the specs whose constraints are watched.
package androidx.work.impl.constraints;

import java.util.ArrayList;
import java.util.List;

import model.WorkSpec;

public class WorkConstraintsTracker {
    public final List<WorkSpec> tracked = new ArrayList<WorkSpec>();

    public void replace(Iterable<WorkSpec> workSpecs) {
        synchronized (tracked) {
            tracked.clear();
            for (WorkSpec spec : workSpecs)
                tracked.add(spec);
        }
    }
}
