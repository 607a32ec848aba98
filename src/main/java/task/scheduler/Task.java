/*
 * Base for scheduled work: each task carries a name, also returned by toString, a daemon flag, its
 * owning queue and a scheduledTime that starts at -1.
 */
package task.scheduler;

public abstract class Task {
    public TaskQueue queue;
    public final String name;
    public final boolean daemon;
    public long scheduledTime;

    public Task(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
        this.scheduledTime = -1L;
    }

    public Task() {
        throw null;
    }

    public abstract long execute();

    @Override
    public final String toString() {
        return this.name;
    }
}
