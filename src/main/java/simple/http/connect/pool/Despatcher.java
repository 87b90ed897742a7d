/*
 * Holds one shared dispatcher, built from system properties, that hands each accepted socket to a
 * bounded monitored thread pool. `despatch` wraps the socket in a `PooledProcessor`, submits it
 * with a run-time limit, optionally logs pool statistics, and then reports the queue length to the
 * congestion notifier. A separate pool of five threads runs the termination tasks that the
 * monitored pool enqueues for overdue work.
 */
package simple.http.connect.pool;

import com.omnissa.vdi.logger.Logger;

import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import simple.http.connect.Configurator;
import simple.http.connect.ConfigureProcessor;
import simple.http.connect.CongestionNotifier;
import simple.http.connect.SocketHandler;

public class Despatcher {
	
	private static final Logger log = Logger.getLogger("com.omnissa.vdi." + Despatcher.class.getName());
	
	private static final Despatcher singleton = new Despatcher();

	/** number of connections to queue, by default;
	 * if queue overflows we are effectively "full" and reject connections */
	private static final int TASKS = 30;
	
	/** maximum number of pool threads, by default */
	private static final int THREADS = 30;

	/** period, in seconds, over which rejections are counted, by default */
	private static final long QUASH_S = 120;
	
	public static Despatcher getInstance() { return singleton; }
	
	private final ArrayBlockingQueue<Runnable> queue;
	private final MonitoredPool pool;
	
	private final ExecutorService terminatorPool;
	
	private Despatcher() {
		
		// Each property defaults to "-1", which means unset; a non-numeric value makes the parse
		// throw while the class is being initialised.
		int tasks = Integer.parseInt(System.getProperty("simple.http.connect.pool.queuesize", "-1"));
		int threads = Integer.parseInt(System.getProperty("simple.http.connect.pool.poolsize", "-1"));
		long quash = Long.parseLong(System.getProperty("simple.http.connect.pool.quashperiod", "-1"));
		
		// The capacity falls back to 30 unless the property is positive, so 0 and -1 both give 30;
		// `true` makes the queue hand out waiting threads in FIFO order.
		queue = new ArrayBlockingQueue<Runnable>(tasks > 0? tasks: TASKS, true);
		// A keep-alive of 0 makes the core size equal the maximum. The quash period is converted
		// from seconds to milliseconds: unset gives 120 * 1000 = 120000 ms, and 0 is kept, so each
		// rejection is reported individually.
		pool = new MonitoredPool(queue, threads > 0? threads: THREADS, 0, (quash >= 0? quash: QUASH_S) * 1000);
		
		// `MonitoredPool.Monitor.terminate` queues its cancellation work here, so cancelling
		// overdue tasks never takes a thread from the main pool.
		terminatorPool = Executors.newFixedThreadPool(5);
		
		if (log.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder("Despatcher config");
			// The queue is still empty at this point, so its remaining capacity equals its full
			// size.
			sb.append(": queue: ").append(queue.remainingCapacity());
			sb.append(", pool: ").append(pool.getMaximumPoolSize());
			sb.append(", quash: ").append(pool.getCountedRejectionQuashPeriod() / 1000L).append('s');
			log.debug(sb.toString());
		}
	}

	/**
	 * Synchronised on the singleton, so calls run one at a time; because `MonitoredPool.despatch`
	 * retries until the task is accepted, a full pool stalls every caller here.
	 */
	public synchronized void despatch(CongestionNotifier notifier, Configurator configurator, SocketHandler handler,
		Socket sock, long lifetime, boolean glassbox, ConfigureProcessor cp) {
		
		PooledProcessor processor = new PooledProcessor(notifier, configurator, handler, sock, cp);
		int attempts = pool.despatch(processor, processor, lifetime);
	
		// Statistics are logged at debug level for glassbox connections, or at trace level for any
		// connection when trace is enabled.
		if ((glassbox && log.isDebugEnabled()) || log.isTraceEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Processor queued for execution on attempt: ").append(attempts);
			sb.append("\nDespatcher stats: queued: ").append(queue.size());
			sb.append(", in play: ").append(pool.getActiveCount());
			sb.append(", completed: ").append(pool.getCompletedTaskCount());
			sb.append(", monitors: ").append(pool.getMonitoredTaskCount());
			sb.append(", threads: ").append(pool.getPoolSize());
			sb.append(", threads HWM: ").append(pool.getLargestPoolSize());
			if (glassbox) {
				log.debug(sb.toString());
			} else {
				log.trace(sb.toString());
			}
		}
		
		// The queue size is read after submission, so it includes this processor if it was queued
		// rather than started at once.
		notifier.updateHandshakeQueueCount(queue.size());
	}
	
	public void enqueueTerminatorTask(Runnable task) {
		terminatorPool.execute(task);
	}
}
