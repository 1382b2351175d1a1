// Stand-in for the DashBoard host's licensing library: a hardware id of this machine.
package com.tallarix.keys.core.model;

import java.util.Objects;

/**
 * A hardware id that licences can be bound to.
 */
public class HardwareID {
	private final String id;

	public HardwareID(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HardwareID && Objects.equals(id, ((HardwareID) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return id;
	}
}
