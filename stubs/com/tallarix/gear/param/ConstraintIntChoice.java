// Stand-in for the DashBoard host's device model: numbered choices of an int parameter.
package com.tallarix.gear.param;

import com.tallarix.common.util.NamedChoice;

public class ConstraintIntChoice extends Constraint {

	public ConstraintIntChoice(NamedChoice[] choices) {
		super(choices);
	}
}
