/*
 * Runs tasks on the current thread until the scheduler's nextTask returns null, calling nextTask
 * while holding the scheduler's lock. When FINE logging is enabled, each task's start and its
 * finish or failure are logged with the time elapsed on the backend clock.
 */
package task.scheduler;

import androidx.activity.AppHelper;

import java.util.logging.Level;

public final class TaskRunner implements Runnable {
    public final TaskScheduler scheduler;

    public TaskRunner(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public final void run() {
        while (true) {
            Task task;
            synchronized (this.scheduler) {
                task = this.scheduler.nextTask();
            }
            if (task == null) {
                return;
            }
            TaskQueue queue = task.queue;
            long start = -1L;
            // The flag is read once per task, so the start, finish and failure logs of one run
            // always agree, and start keeps -1 when logging is off.
            boolean isLoggable = TaskScheduler.logger.isLoggable(Level.FINE);
            if (isLoggable) {
                start = queue.scheduler.backend.currentTime();
                AppHelper.log(task, queue, "starting");
            }
            try {
                TaskScheduler.runTask(this.scheduler, task);
            } catch (Throwable e) {
                // keep the worker thread alive by handing the loop to a new runner
                try {
                    // This runner is resubmitted before the throwable is rethrown, so this loop
                    // ends and the new submission keeps draining tasks. The finally block still
                    // logs the failure.
                    this.scheduler.backend.execute(this);
                    throw e;
                } finally {
                    if (isLoggable) {
                        long elapsed = queue.scheduler.backend.currentTime() - start;
                        AppHelper.log(task, queue, new StringBuilder("failed a run in ").append(AppHelper.formatDuration(elapsed)).toString());
                    }
                }
            }
            if (isLoggable) {
                long elapsed = queue.scheduler.backend.currentTime() - start;
                AppHelper.log(task, queue, new StringBuilder("finished run in ").append(AppHelper.formatDuration(elapsed)).toString());
            }
        }
    }
}
