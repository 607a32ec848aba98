package task.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Runs the tasks of its queues when they fall due, one TaskRunner at a time.
 */
public final class TaskScheduler {
    public static final Logger logger = Logger.getLogger(TaskScheduler.class.getName());
    public static final TaskScheduler INSTANCE = new TaskScheduler(new Backend());

    public final Backend backend;
    /** Scheduled tasks, earliest first. */
    public final List<Task> tasks = new ArrayList<Task>();
    public boolean running;

    public TaskScheduler(Backend backend) {
        this.backend = backend;
    }

    /**
     * Waits for the earliest task to fall due and takes it; null once no task is left, which
     * ends the runner. The caller holds this scheduler's lock.
     */
    public final Task nextTask() {
        while (!tasks.isEmpty()) {
            Task task = tasks.get(0);
            long wait = task.scheduledTime - backend.currentTime();
            if (wait <= 0) {
                tasks.remove(0);
                return task;
            }
            try {
                wait(wait / 1000000L, (int) (wait % 1000000L));
            } catch (InterruptedException e) {
                break;
            }
        }
        running = false;
        return null;
    }

    /**
     * Runs the task once, and schedules it again when it asks for another run (-1: done).
     */
    public static void runTask(TaskScheduler scheduler, Task task) {
        long delay = task.execute();
        if (delay >= 0)
            task.queue.schedule(task, delay);
    }

    public static class Backend {
        /** The clock, in nanoseconds. */
        public long currentTime() {
            return System.nanoTime();
        }

        public void execute(Runnable runnable) {
            Thread thread = new Thread(runnable, "TaskRunner");
            thread.setDaemon(true);
            thread.start();
        }
    }
}
