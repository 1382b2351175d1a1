// Stand-in for the DashBoard host's common library: one choice of a choice constraint, a value
// (an int key or a string id) with the label shown for it.
package com.tallarix.common.util;

import java.util.Objects;

public class NamedChoice {
	private final Object value;
	private final String name;

	public NamedChoice(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public NamedChoice(int value, String name) {
		this.value = Integer.valueOf(value);
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NamedChoice && Objects.equals(value, ((NamedChoice) o).value) && Objects.equals(name, ((NamedChoice) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, name);
	}

	@Override
	public String toString() {
		return value + "=" + name;
	}
}
