// Stand-in for the DashBoard host's connection library: one worker thread taking tasks from a queue in order.
package com.tallarix.common.connection.util;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs queued tasks in order on one worker thread. A task that throws is logged and the
 * worker carries on with the next one.
 */
public class QueueThread implements IQueueThread {
	private static final Logger log = LoggerFactory.getLogger(QueueThread.class);

	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
	private final Thread worker;

	/**
	 * Starts the worker thread.
	 *
	 * @param name the worker thread's name
	 * @param threads the number of workers asked for; this stand-in always uses one
	 * @param daemon whether the worker is a daemon thread
	 */
	public QueueThread(String name, int threads, boolean daemon) {
		worker = new Thread(this::runTasks, name);
		worker.setDaemon(daemon);
		worker.start();
	}

	private void runTasks() {
		while (true) {
			Runnable task;
			try {
				task = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				task.run();
			} catch (RuntimeException e) {
				log.error("Queued task failed on " + worker.getName(), e);
			}
		}
	}

	@Override
	public boolean isInQueueThread() {
		return Thread.currentThread() == worker;
	}

	@Override
	public void invokeLater(Runnable task) {
		queue.add(Objects.requireNonNull(task, "task"));
	}
}
