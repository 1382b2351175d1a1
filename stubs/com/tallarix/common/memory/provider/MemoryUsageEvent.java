// Stand-in for the DashBoard host's memory library: one heap usage measurement.
package com.tallarix.common.memory.provider;

/**
 * A heap usage measurement.
 */
public class MemoryUsageEvent {
	private final double fraction;

	/**
	 * @param fraction the used fraction of the heap, 0 to 1
	 */
	public MemoryUsageEvent(double fraction) {
		this.fraction = fraction;
	}

	/**
	 * @return the used fraction of the heap, 0 to 1 (multiply by 100 for a percentage)
	 */
	public double getUsageInPercent() {
		return fraction;
	}
}
