// Stand-in for the DashBoard host's connection library: a thread that runs queued work in order.
package com.tallarix.common.connection.util;

/**
 * Runs queued tasks in order on its own thread.
 */
public interface IQueueThread {

	/**
	 * @return <code>true</code> if the caller is running on the queue's thread
	 */
	boolean isInQueueThread();

	/**
	 * @param task queued to run after the tasks already queued
	 */
	void invokeLater(Runnable task);
}
