package simple.util;

/**
 * Reports the size of a request queue.
 */
public interface QueueMonitor {

    int getCapacity();

    int getCount();
}
