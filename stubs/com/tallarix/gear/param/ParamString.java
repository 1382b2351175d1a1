// Stand-in for the DashBoard host's device model: a string parameter (type 7).
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

public class ParamString extends Param<String> {

	public ParamString(Device device, String name, ObjectID oid, int access, int type, int widget, String[] values, int maxLength, int flags) {
		super(device, name, oid, access, type, widget, values);
	}
}
