// Stand-in for the DashBoard host's device model: a floating point parameter (type 5).
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

public class ParamFloat extends Param<Float> {

	public ParamFloat(Device device, String name, ObjectID oid, int access, int widget, Number[] values) {
		super(device, name, oid, access, TYPE_FLOAT, widget, values);
	}
}
