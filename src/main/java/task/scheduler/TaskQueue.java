/*
 * A named queue that inserts tasks into its scheduler's shared, time-ordered list under the
 * scheduler's lock, then wakes the running runner or starts one.
 */
package task.scheduler;

public final class TaskQueue {
    public final TaskScheduler scheduler;
    public final String name;

    public TaskQueue(TaskScheduler scheduler, String name) {
        this.scheduler = scheduler;
        this.name = name;
    }

    /**
     * Runs the task after delayNanos, starting a runner when none is active.
     */
    public final void schedule(Task task, long delayNanos) {
        synchronized (scheduler) {
            task.queue = this;
            task.scheduledTime = scheduler.backend.currentTime() + delayNanos;
            int index = 0;
            // The task goes after every task due at or before its time, so equal times keep their
            // order. With due times [5, 10, 10], a new 10 lands at index 3.
            while (index < scheduler.tasks.size() && scheduler.tasks.get(index).scheduledTime <= task.scheduledTime)
                index++;
            scheduler.tasks.add(index, task);
            if (scheduler.running) {
                // Wakes the timed wait in nextTask, so the runner checks again whether the new
                // task is now the earliest.
                scheduler.notifyAll();
            } else {
                // Set before execute, so a second schedule call cannot start another runner;
                // nextTask clears it once the list is empty.
                scheduler.running = true;
                scheduler.backend.execute(new TaskRunner(scheduler));
            }
        }
    }

    @Override
    public final String toString() {
        return name;
    }
}
