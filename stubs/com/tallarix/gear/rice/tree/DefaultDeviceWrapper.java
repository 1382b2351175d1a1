// Stand-in for the DashBoard host's product tree: the tree node of a device of this application.
package com.tallarix.gear.rice.tree;

import com.tallarix.gear.device.Device;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IStatusProvider;

public class DefaultDeviceWrapper extends TreeObject implements IIdentifiableObject, IStatusProvider {
	private final Device device;

	public DefaultDeviceWrapper(TreeParent parent, Device device) {
		super(device.getDeviceName());
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}

	@Override
	public String getDisplayName() {
		return device.getDeviceName();
	}

	@Override
	public String getPrimaryIdentifier() {
		return device.getPrimaryIdentifier();
	}

	@Override
	public int getStatus() {
		return device.isInitialized() ? 0 : 2;
	}

	@Override
	public String getStatusMessage() {
		return device.isInitialized() ? "OK" : "Not initialised";
	}

	public void refresh() {
		fireUpdated();
	}
}
