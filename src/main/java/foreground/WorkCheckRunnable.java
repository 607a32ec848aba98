/*
 * Loads a WorkSpec by id and, if it has constraints, adds it to the dispatcher's tracked specs so
 * the constraint tracker watches it.
 */
package foreground;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.foreground.SystemForegroundDispatcher;

import model.WorkSpec;

public final class WorkCheckRunnable implements Runnable {
    public final SystemForegroundDispatcher dispatcher;
    public final WorkDatabase database;
    public final String workSpecId;

    public WorkCheckRunnable(SystemForegroundDispatcher dispatcher, WorkDatabase workDatabase, String id) {
        this.dispatcher = dispatcher;
        this.database = workDatabase;
        this.workSpecId = id;
    }

    @Override
    public final void run() {
        // The database read happens outside the lock. Only the map, set and tracker updates are
        // held under the dispatcher's mLock, so they change together.
        WorkSpec workSpec = this.database.workSpecDao().getWorkSpec(this.workSpecId);
        if (workSpec != null && workSpec.hasConstraints()) {
            synchronized (this.dispatcher.mLock) {
                this.dispatcher.mWorkSpecById.put(this.workSpecId, workSpec);
                this.dispatcher.mTrackedWorkSpecs.add(workSpec);
                // The tracker is given the whole tracked collection each time, not just the new
                // spec.
                this.dispatcher.mConstraintsTracker.replace(this.dispatcher.mTrackedWorkSpecs);
            }
        }
    }
}
