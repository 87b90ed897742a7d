package simple.http.connect.pool;

/**
 * Callbacks from MonitoredPool about rejected, cancelled or failed tasks.
 */
public interface MonitoredPoolNotifier {
	
	//called on each rejection when rejections are not counted
	public void rejectedExecution();	
	/**
	 * Count is the number of rejections held back since the last report; 0 means none.
	 */
	public void rejectedExecution(int count);
	
	public void cancelledExecution(long runTime, boolean cancelled);
	public void interruptedExecution(Throwable t);
}
