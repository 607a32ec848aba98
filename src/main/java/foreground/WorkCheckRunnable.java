package foreground;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.foreground.SystemForegroundDispatcher;

import model.WorkSpec;
import model.WorkSpecDao;
import model.WorkSpecDao_Impl;

/**
 * Loads a work spec by id and starts tracking its constraints in the dispatcher. A missing spec,
 * or one without constraints, is ignored.
 */
public final class WorkCheckRunnable implements Runnable {
    public final SystemForegroundDispatcher processor;
    public final WorkDatabase database;
    public final String workSpecId;

    public WorkCheckRunnable(SystemForegroundDispatcher dispatcher, WorkDatabase workDatabase, String id) {
        this.processor = dispatcher;
        this.database = workDatabase;
        this.workSpecId = id;
    }

    @Override
    public final void run() {
        WorkSpecDao workSpecDao = this.database.workSpecDao();
        String id = this.workSpecId;
        WorkSpecDao_Impl workSpecDaoImpl = (WorkSpecDao_Impl) workSpecDao;
        WorkSpec workSpec = workSpecDaoImpl.getWorkSpec(id);
        if (workSpec != null && workSpec.hasConstraints()) {
            // The map, the tracked set and the tracker change together under the dispatcher lock,
            // so the tracker is always given the complete current set.
            synchronized (this.processor.mLock) {
                this.processor.mWorkSpecById.put(this.workSpecId, workSpec);
                this.processor.mTrackedWorkSpecs.add(workSpec);
                SystemForegroundDispatcher dispatcher = this.processor;
                dispatcher.mConstraintsTracker.replace(dispatcher.mTrackedWorkSpecs);
            }
        }
    }
}
