// Stand-in for the DashBoard host's memory library: told how much of the heap is in use.
package com.tallarix.common.memory.provider;

/**
 * Listens to heap usage measurements of the {@link MemoryManagerService}.
 */
public interface IMemoryUsageListener {

	/**
	 * @param event the latest measurement
	 */
	void memoryUsageStateChanged(MemoryUsageEvent event);
}
