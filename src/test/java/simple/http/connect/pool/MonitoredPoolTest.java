/*
 * Checks what MonitoredPool reports to a MonitoredPoolNotifier. Calls turns each callback into a
 * string in a queue, so a test can wait for a report with a timed poll or take a null poll as
 * proof that none came. blocking makes tasks that hold a pool thread until a latch opens, which
 * lets a test fill the pool and its queue at known moments.
 */
package simple.http.connect.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MonitoredPoolTest {

    /** Records each call that the pool makes. */
    private static final class Calls implements MonitoredPoolNotifier {

        /**
         * Unbounded and thread-safe, because callbacks may come from threads other than the
         * test's.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

        @Override
        public void rejectedExecution() {
            calls.add("rejected");
        }

        @Override
        public void rejectedExecution(int count) {
            calls.add("rejected " + count);
        }

        @Override
        public void cancelledExecution(long runTime, boolean cancelled) {
            // Only the cancelled flag is recorded; runTime is dropped.
            calls.add("cancelled " + cancelled);
        }

        @Override
        public void interruptedExecution(Throwable t) {
            calls.add("interrupted");
        }
    }

    private static Runnable blocking(CountDownLatch started, CountDownLatch release) {
        return () -> {
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the thread running the task can still see it.
                Thread.currentThread().interrupt();
            }
        };
    }

    @Test
    void aRunningTaskWithNoLifetimeIsNotCancelled() throws Exception {
        // The first task is despatched with a notifier and 0, then left running while a second
        // despatch happens; the test expects no callback for it.
        MonitoredPool pool = new MonitoredPool(new ArrayBlockingQueue<Runnable>(1), 2, 0, 0);
        Calls calls = new Calls();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        pool.despatch(blocking(started, release), calls, 0);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // Lets the first task run for a while before the second despatch.
        Thread.sleep(50);

        pool.despatch(() -> { }, null, 0);
        // Null means no callback arrived within 300 ms.
        assertNull(calls.calls.poll(300, TimeUnit.MILLISECONDS));
        release.countDown();
        // The blocked task is released before shutdown so its thread can finish.
        pool.shutdown();
    }

    private static Thread despatching(MonitoredPool pool, Runnable task, MonitoredPoolNotifier notifier) {
        // Despatch runs on its own thread because, with the pool full, the call keeps retrying and
        // would block the test.
        Thread thread = new Thread(() -> pool.despatch(task, notifier, 0));
        thread.start();
        return thread;
    }

    @Test
    void rejectionsOfAFullPoolAreCountedWithinTheQuashPeriod() throws Exception {
        MonitoredPool pool = new MonitoredPool(new ArrayBlockingQueue<Runnable>(1), 1, 0, 200);
        Calls calls = new Calls();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch rest = new CountDownLatch(1);
        pool.despatch(blocking(started, first), calls, 0);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // With the first task holding the thread, this one takes the queue's only slot.
        pool.despatch(blocking(new CountDownLatch(1), rest), calls, 0);

        // The pool and its queue are full: despatch keeps trying, and reports the first rejection.
        Thread waiting = despatching(pool, blocking(new CountDownLatch(1), rest), calls);
        // The first rejection is reported with a count of 0.
        assertEquals("rejected 0", calls.calls.poll(10, TimeUnit.SECONDS));
        Thread.sleep(50);
        // Freeing the thread lets the queued task run and the waiting despatch get in; the join
        // checks that it returned.
        first.countDown();
        waiting.join(10000);
        assertFalse(waiting.isAlive());

        // After a quiet quash period, the next rejection reports those counted since.
        Thread.sleep(300);
        // Both tasks waiting on rest now fill the thread and the queue again, so this despatch is
        // rejected until rest opens, and its report must count at least 1.
        waiting = despatching(pool, () -> { }, calls);
        String report = calls.calls.poll(10, TimeUnit.SECONDS);
        assertTrue(report.matches("rejected [1-9][0-9]*"), report);
        rest.countDown();
        waiting.join(10000);
        // No further report follows once the despatch succeeds.
        assertNull(calls.calls.poll());
        pool.shutdown();
    }
}
