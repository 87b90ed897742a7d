package simple.http.connect.pool;

import com.omnissa.vdi.logger.Logger;

import java.util.Enumeration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A threadpool which monitors connections passed to it, providing a provision
 * to give up on it at some future point.
 * 
 */
public class MonitoredPool extends ThreadPoolExecutor {
	
	private static final Logger log = Logger.getLogger("com.omnissa.vdi." +
		MonitoredPool.class.getName());

	//
	// rejections within this many ms of the previous one are counted
	// rather than reported individually
	//
	private final long rejectedExecutionQuashPeriod;
	private int rejectedExecutionCount = 0;
	private long timeOfLastRejectedExecution = 0;

	//
	// when a task is about to run, wait up to MAX_TRIES times for
	// MAX_DELAY ms each for its monitor to be registered
	//
	private static final int MAX_TRIES = 10;
	private static final long MAX_DELAY = 1000;

	private final Object sync = new Object(); // synchronization variable

	private final ConcurrentHashMap<Runnable, Monitor> monitor;

	/**
	 * Tracks one submitted task's Future and deadline; the deadline is set only when a pool thread
	 * starts it.
	 */
	private class Monitor {
		// the task we're checking
		private final Future<?> status;
		// we can run the task for this long (seconds)
		private final long lifetime;
		// when did the task start and when should it run until
		private volatile long startTime = 0, runUntil = 0;

		private MonitoredPoolNotifier mpn = null;

		protected Monitor(Future<?> status, MonitoredPoolNotifier mpn, long runTime) {
			this.status = status;
			this.lifetime = runTime;
			this.mpn = mpn;
		}

		protected boolean hasCompleted() { return status.isDone(); }

		// this can only return true if running has been called with a lifetime
		protected boolean isOverdue() {
			if (runUntil == 0 || lifetime <= 0) return false; // not started, or no time limit
			return (System.currentTimeMillis() > runUntil);
		}
		
		// number of SECONDS since the task started, or -1 if not started
		protected long getRunTime() {
			if (startTime == 0) return -1L;
			return (System.currentTimeMillis() - startTime) / 1000;
		}

		// mark the task as started and set its deadline
		protected void running() {
			startTime = System.currentTimeMillis();
			// Lifetime is in seconds: 30 s from a start at t ms gives t + 30000.
			runUntil = startTime + lifetime * 1000;
		}
		
		/**
		 * Cancellation runs on the terminator pool so the sweeping thread is not held up while the
		 * task is interrupted.
		 */
		protected void terminate() {
			Runnable poolTask = () -> {
				final long terminateStartTime = System.currentTimeMillis();
				final boolean cancelled = status.cancel(true);
				final long cancelTime = System.currentTimeMillis() - terminateStartTime;
	
				final long runTime = getRunTime();

				if (mpn != null) {
					mpn.cancelledExecution(runTime, cancelled);
				}
				log.trace("Monitored pool task terminated, runTime={} ms, cancelTime={} ms, overallTerminateTime={} ms",
					runTime, cancelTime, System.currentTimeMillis() - terminateStartTime);
			};
			
			Despatcher.getInstance().enqueueTerminatorTask(poolTask);
		
		}
	}

	/**
	 * expose the value so we don't have to code it more than once
	 * 
	 */
	public long getCountedRejectionQuashPeriod() {
		return rejectedExecutionQuashPeriod;
	}

	public int getMonitoredTaskCount() { return monitor.size(); }

	/**
	 * Create a new MonitoredPool with the specified queue & maximum thread
	 * count
	 * 
	 * @param workQueue
	 *            the work queue for the pool
	 * @param maximumPoolSize
	 *            the maximum threads for the executor
	 * @param keepAliveTime
	 *            the amount of time a thread is allowed to survive idle
	 *            NOTE if > 0 then the pool will be pre-started with
	 *            exactly one core thread
	 * @param quashTime
	 *            how long do we wait between full pool notifications (0 =
	 *            tell every time)
	 */
	public MonitoredPool(BlockingQueue<Runnable> workQueue,
			int maximumPoolSize, long keepAliveTime, long quashTime) {
		// Core size equals maximum when keep-alive is 0; otherwise one core thread with idle
		// extras timed out.
		super(keepAliveTime > 0 ? 1 : maximumPoolSize, maximumPoolSize,
				keepAliveTime, TimeUnit.SECONDS, workQueue);
		// Queue capacity sizes the monitor map, because about that many tasks can be waiting.
		int maxTasks = workQueue.size() + workQueue.remainingCapacity();
		monitor = new ConcurrentHashMap<Runnable, Monitor>(maxTasks);
		if (keepAliveTime > 0)
			prestartCoreThread();
		rejectedExecutionQuashPeriod = quashTime;
	}

	/**
	 * Give the pool some work to do
	 * 
	 * @param command
	 *            the command to run
	 * @param mpn
	 *            an object to handle details if this task times out
	 * @param runTime
	 *            the maximum runtme of this task, in SECONDS; 0 for no limit
	 * @return the number of attempts made to handle the task
	 * @throws NullPointerException
	 *             if the command is null
	 */
	public int despatch(Runnable command, MonitoredPoolNotifier mpn,
			long runTime) {

		// Quash 0 reports every rejection individually through the no-argument callback.
		boolean countedRejections = rejectedExecutionQuashPeriod > 0;
		int attempts = 0;
		Future<?> status = null;

		// Loops until submit succeeds; each failed pass also sweeps overdue tasks, which can free
		// threads.
		while (status == null) {
			// submit throws if the pool cannot accept the task, so retry
			attempts++;

			try {
				status = submit(command);
			} catch (RejectedExecutionException rxe) {
				if (mpn != null) {
					if (countedRejections) {
						int count = -1;
						long currentTime = System.currentTimeMillis();
						// wrap the synchronised block only
						synchronized (this) {
							// First rejection, or the first after a quiet quash period: report the
							// count so far and start again at zero. Inside the period, rejections
							// are only counted.
							if (timeOfLastRejectedExecution == 0
									|| currentTime
											- timeOfLastRejectedExecution > rejectedExecutionQuashPeriod) {
								// quash period has elapsed: report and
								// reset the count
								count = rejectedExecutionCount;
								rejectedExecutionCount = 0;
							} else {
								rejectedExecutionCount++;
							}
							timeOfLastRejectedExecution = currentTime;
						}
						if (count >= 0)
							mpn.rejectedExecution(count);
					} else {
						mpn.rejectedExecution();
					}
				}
			}
			if (status != null) {
				synchronized (sync) {
					// The key is the Future itself, because that is the Runnable the executor
					// passes to beforeExecute and afterExecute.
					monitor.put((Runnable) status, new Monitor(status, mpn, runTime));
					// Wakes a worker in beforeExecute that may have picked up the task before it
					// was registered here.
					sync.notifyAll();
				}
				// A task accepted on its first try after the quash period clears the counter, so
				// the next rejection is reported fresh.
				if (attempts == 1) {
					// tidy up
					long currentTime = System.currentTimeMillis();
					synchronized (this) {
						if (rejectedExecutionCount > 0
								&& currentTime - timeOfLastRejectedExecution > rejectedExecutionQuashPeriod) {
							// accepted first time after the quash period:
							// reset the rejection count
							timeOfLastRejectedExecution = 0;
							rejectedExecutionCount = 0;
						}
					}
				}
			}

			// remove completed jobs and terminate overdue ones
			Enumeration<Runnable> monitoredTasks = monitor.keys();
			while (monitoredTasks.hasMoreElements()) {
				Runnable task = monitoredTasks.nextElement();
				// The map holds Futures, so this check never matches a task.
				if (task != command) {
					Monitor mon = monitor.get(task);
					if (mon == null)
						continue; // already removed
					if (mon.hasCompleted()) {
						delete(task);
					} else if (mon.isOverdue()) {
						// Overdue only after running() set a deadline; queued tasks are never
						// terminated.
						mon.terminate();
						delete(task);
					}
				}
			}
		}
		return attempts;
	}

	/**
	 * We're about to execute this command - can we find the Monitor?
	 * 
	 * @see ThreadPoolExecutor#beforeExecute(Thread, Runnable)
	 */
	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		// The task can reach a worker before despatch stores its monitor; wait up to 10 × 1 s for
		// it.
		int i = 0;
		Monitor m;
		do {
			i++;
			synchronized (sync) {
				m = monitor.get(r);
				if (m != null)
					break;
				try {
					sync.wait(MAX_DELAY);
				} catch (InterruptedException ignore) {}
			}
		} while (m == null && i < MAX_TRIES);
		if (m != null) {
			if (i > 1 && log.isTraceEnabled()) {
				log.trace("Found monitor on try " + i);
			}
			m.running();
		} else {
			// the task still runs, but without a time limit
			log.warn("Cannot find monitor: task run time will not be monitored");
		}

		super.beforeExecute(t, r);
	}

	/**
	 * This task has finished executing
	 * 
	 * @see ThreadPoolExecutor#afterExecute(Runnable, Throwable)
	 */
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		// A task started by submit keeps its failure in its Future
		if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
			try {
				((Future<?>) r).get();
			} catch (ExecutionException e) {
				t = e.getCause();
			} catch (CancellationException | InterruptedException ignore) {}
		}
		// Failure reports go only to tasks whose monitor is still present; one already removed as
		// overdue gets no interrupted callback.
		if (t != null) {
			// got an exception
			Monitor m = null;
			synchronized (sync) {
				m = monitor.get(r);
			}
			if (m != null && m.mpn != null) {
				m.mpn.interruptedExecution(t);
			}
		}
		delete(r);
	}

	/**
	 * Remove the mention of Monitor for this task
	 * 
	 * @param r
	 *            the task to remove
	 */
	private void delete(Runnable r) {
		monitor.remove(r);
		// also remove the task from the work queue if still queued
		remove(r);
	}

}
