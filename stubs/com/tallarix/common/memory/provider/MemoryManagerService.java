// Stand-in for the DashBoard host's memory library: measures the JVM heap every second and tells listeners.
package com.tallarix.common.memory.provider;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures the used fraction of the JVM heap once a second and tells the registered listeners.
 * The measuring timer (a daemon) starts when the first listener registers.
 */
public class MemoryManagerService {
	private static final Logger log = LoggerFactory.getLogger(MemoryManagerService.class);
	private static final long PERIOD_MS = 1000;
	private static final MemoryManagerService INSTANCE = new MemoryManagerService();

	private final List<IMemoryUsageListener> listeners = new CopyOnWriteArrayList<>();
	private Timer timer;

	private MemoryManagerService() {
	}

	/**
	 * @return the shared service
	 */
	public static MemoryManagerService getInstance() {
		return INSTANCE;
	}

	/**
	 * @param listener told of every measurement from now on
	 */
	public void registerListener(IMemoryUsageListener listener) {
		listeners.add(listener);
		synchronized (this) {
			if (timer == null) {
				timer = new Timer("Memory usage monitor", true);
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						measure();
					}
				}, PERIOD_MS, PERIOD_MS);
			}
		}
	}

	/**
	 * @param listener told of no more measurements
	 */
	public void unregisterListener(IMemoryUsageListener listener) {
		listeners.remove(listener);
	}

	private void measure() {
		Runtime rt = Runtime.getRuntime();
		long max = rt.maxMemory();
		if (max == Long.MAX_VALUE)
			max = rt.totalMemory();
		double fraction = (double) (rt.totalMemory() - rt.freeMemory()) / max;
		MemoryUsageEvent event = new MemoryUsageEvent(fraction);
		for (IMemoryUsageListener l : listeners) {
			try {
				l.memoryUsageStateChanged(event);
			} catch (RuntimeException e) {
				log.error("Memory usage listener failed", e);
			}
		}
	}
}
