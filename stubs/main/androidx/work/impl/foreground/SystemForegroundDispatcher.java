// Stand-in for androidx.work.impl.foreground.SystemForegroundDispatcher (not served by the
// registries here): the specs it tracks, by id and as a set handed to the constraints tracker.
package androidx.work.impl.foreground;

import androidx.work.impl.constraints.WorkConstraintsTracker;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import model.WorkSpec;

public class SystemForegroundDispatcher {
    public final Object mLock = new Object();
    public final Map<String, WorkSpec> mWorkSpecById = new HashMap<String, WorkSpec>();
    public final Set<WorkSpec> mTrackedWorkSpecs = new LinkedHashSet<WorkSpec>();
    public final WorkConstraintsTracker mConstraintsTracker = new WorkConstraintsTracker();
}
