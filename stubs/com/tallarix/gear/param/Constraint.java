// Stand-in for the DashBoard host's device model: the choices a parameter offers.
package com.tallarix.gear.param;

import com.tallarix.common.util.NamedChoice;

public abstract class Constraint {
	private final NamedChoice[] choices;

	protected Constraint(NamedChoice[] choices) {
		this.choices = choices.clone();
	}

	public NamedChoice[] getChoices() {
		return choices.clone();
	}
}
