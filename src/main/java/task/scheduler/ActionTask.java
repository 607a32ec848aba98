/*
 * Wraps a worker job as a daemon task whose execute runs the job once and always returns -1.
 */
package task.scheduler;

import callback.Callback;
import worker.Worker;

public final class ActionTask extends Task {
    public final Callback action;

    public ActionTask(Worker.Job job, String name) {
        super(name, true);
        this.action = job;
    }

    @Override
    public final long execute() {
        this.action.invoke();
        return -1L;
    }
}
