/*
 * Tests TaskScheduler and TaskQueue with a backend that only collects runnables, so each test
 * decides when the scheduler's runner executes. A queue schedules tasks with a delay, and the
 * runner runs the tasks that are due. A task whose execute returns a delay runs again, while -1
 * ends it. When a task throws, the runner is resubmitted to the backend, and start and finish are
 * logged with the elapsed time. One test uses TaskScheduler.INSTANCE, which runs tasks without a
 * manual runner.
 */
package task.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class TaskRunnerTest {
    final List<Runnable> runners = new ArrayList<Runnable>();
    /**
     * Recording instead of running means nothing executes until a test calls run on an entry, on
     * the test thread.
     */
    final TaskScheduler scheduler = new TaskScheduler(new TaskScheduler.Backend() {
        @Override
        public void execute(Runnable runnable) {
            runners.add(runnable);
        }
    });
    final TaskQueue queue = new TaskQueue(scheduler, "Q1");

    @Test
    public void aScheduledActionRunsOnceThroughTheRunner() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        TaskQueue threaded = new TaskQueue(TaskScheduler.INSTANCE, "threaded");
        // TaskScheduler.INSTANCE runs the task without the test calling a runner, so the test
        // waits on the latch for up to five seconds.
        threaded.schedule(new ActionTask(ran::countDown, "job"), 0);
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        final int[] runs = { 0 };
        queue.schedule(new ActionTask(() -> runs[0]++, "count"), 0);
        // Scheduling hands exactly one runnable to the backend.
        assertEquals(1, runners.size());
        runners.get(0).run();
        assertEquals(1, runs[0]);
        // After the run, the scheduler holds no tasks.
        assertTrue(scheduler.tasks.isEmpty());
    }

    @Test
    public void aTaskThatAsksForADelayRunsAgain() {
        final List<Long> times = new ArrayList<Long>();
        queue.schedule(new Task("twice", true) {
            @Override
            public long execute() {
                times.add(System.nanoTime());
                // Returns a 20 ms delay, written in nanoseconds, after the first run and -1 after
                // the second. Exactly two runs therefore happen within one run() call, at least 20
                // ms apart.
                return times.size() < 2 ? 20000000L : -1L;
            }
        }, 0);
        runners.get(0).run();
        assertEquals(2, times.size());
        assertTrue(times.get(1) - times.get(0) >= 20000000L);
    }

    @Test
    public void aFailingTaskHandsTheLoopToANewRunner() {
        final int[] later = { 0 };
        // The failing task is due at once, and the good one 1 ms later.
        queue.schedule(new ActionTask(() -> { throw new IllegalStateException("broke"); }, "bad"), 0);
        queue.schedule(new ActionTask(() -> later[0]++, "good"), 1000000L);
        Runnable runner = runners.get(0);
        assertEquals("broke", assertThrows(IllegalStateException.class, runner::run).getMessage());
        // The exception propagates out of run, but the same runnable has already been handed back
        // to the backend, so running it again still executes the later task.
        assertSame(runner, runners.get(1));
        runners.get(1).run();
        assertEquals(1, later[0]);
    }

    @Test
    public void startAndFinishAreLoggedWithTheTimeTaken() {
        final List<String> lines = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { lines.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        TaskScheduler.logger.addHandler(handler);
        // FINE is needed to see the start and finish lines. The finally block removes the handler
        // and sets the level back to null, so the logger inherits its level again.
        TaskScheduler.logger.setLevel(Level.FINE);
        try {
            queue.schedule(new ActionTask(() -> { }, "quiet"), 0);
            runners.get(0).run();
        } finally {
            TaskScheduler.logger.removeHandler(handler);
            TaskScheduler.logger.setLevel(null);
        }
        assertEquals("Q1 quiet: starting", lines.get(0));
        // Expects one or more spaces before the number, followed by ns, µs, ms, or s with a
        // trailing space.
        assertTrue(lines.get(1), lines.get(1).matches("Q1 quiet: finished run in +\\d+ (ns|µs|ms|s )"));
    }
}
