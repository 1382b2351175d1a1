// Stand-in for the DashBoard host's device model: an integer parameter (types 2, 4 and 12).
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

public class ParamInt extends Param<Integer> {

	public ParamInt(Device device, String name, ObjectID oid, int access, int type, int widget, Number[] values, int precision) {
		super(device, name, oid, access, type, widget, values);
	}
}
