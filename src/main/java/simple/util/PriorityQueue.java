package simple.util;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The request queue: holds up to its capacity of items and gives back the one of highest
 * priority first, in arrival order among equals.
 */
public class PriorityQueue<T> implements QueueMonitor {

    /**
     * The monitor of the request queue in use: the one made last.
     */
    public static final AtomicReference<QueueMonitor> monitor = new AtomicReference<QueueMonitor>();

    static {
        // Until a request queue is made, an empty one with no capacity is in use.
        new PriorityQueue<Object>(0);
    }

    private final java.util.PriorityQueue<Entry<T>> queue = new java.util.PriorityQueue<Entry<T>>();
    private final int capacity;
    private long arrivals = 0;

    public PriorityQueue(int capacity) {
        this.capacity = capacity;
        // Each queue made becomes the monitored one, so the static empty queue gives way to the
        // first queue made elsewhere.
        monitor.set(this);
    }

    /**
     * @return false, leaving the queue as it was, when the queue is full
     */
    public synchronized boolean offer(T item, int priority) {
        // A capacity of zero or less refuses every item.
        if (queue.size() >= capacity) {
            return false;
        }
        // Numbered under the lock, so every entry gets a distinct arrival and equal priorities
        // come out first in, first out.
        return queue.add(new Entry<T>(item, priority, arrivals++));
    }

    /**
     * @return the item of highest priority, or null when the queue is empty
     */
    public synchronized T poll() {
        Entry<T> entry = queue.poll();
        return entry == null ? null : entry.item;
    }

    @Override
    public int getCapacity() {
        return capacity;
    }

    @Override
    public synchronized int getCount() {
        return queue.size();
    }

    private record Entry<T>(T item, int priority, long arrival) implements Comparable<Entry<T>> {

        @Override
        public int compareTo(Entry<T> other) {
            // Arguments are reversed so a higher priority sorts first: priority 3 comes out before
            // 1.
            int order = Integer.compare(other.priority, priority);
            return order != 0 ? order : Long.compare(arrival, other.arrival);
        }
    }
}
