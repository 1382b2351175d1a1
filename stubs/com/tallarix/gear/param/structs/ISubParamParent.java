// Stand-in for the DashBoard host's device model: a table row, whose fields are parameters.
package com.tallarix.gear.param.structs;

import com.tallarix.gear.param.Param;

public interface ISubParamParent {

	ISubParam getSubParam(String name);

	/**
	 * A field of a row.
	 */
	interface ISubParam {
		Param<?> getParam();
	}
}
