package com.calvitec.common;

/**
 * Interface needed on the receiving side to monitor the progression of a specific process
 *
 */
public interface ProgressListener {
	/**
	 * Method executed when the progression monitoring update callback function is called
	 */
	public abstract boolean updateMonitor(int total, int size, String text, String name, int monitorId);
}
