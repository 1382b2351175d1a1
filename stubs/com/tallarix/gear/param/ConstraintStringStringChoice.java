// Stand-in for the DashBoard host's device model: id/label choices of a string parameter.
package com.tallarix.gear.param;

import com.tallarix.common.util.NamedChoice;

import java.util.Arrays;

public class ConstraintStringStringChoice extends Constraint {
	private final boolean editable;

	public ConstraintStringStringChoice(NamedChoice[] choices, boolean editable) {
		super(choices);
		this.editable = editable;
	}

	public boolean isSameChoices(ConstraintStringStringChoice other) {
		return other != null && editable == other.editable && Arrays.equals(getChoices(), other.getChoices());
	}
}
