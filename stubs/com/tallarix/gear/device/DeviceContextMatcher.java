// Stand-in for the DashBoard host's device library: finds the registered device that a panel's context names.
package com.tallarix.gear.device;

import com.tallarix.common.graphnav.ui.GridPanel;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.DashboardSettings;

import java.util.List;

/**
 * Matches a panel context to a device registered with the frame connection manager.
 */
public class DeviceContextMatcher {

	public DeviceContextMatcher() {
	}

	/**
	 * @param ctx a panel context
	 * @return the first registered device whose hardware identifier or name equals the device
	 *         the context names, or <code>null</code> when the context names none or none matches
	 */
	public Device getDevice(IStyledElementContext<?> ctx) {
		if (!(ctx instanceof GridPanel.GridContext))
			return null;
		String name = ((GridPanel.GridContext) ctx).getDeviceName();
		if (name == null)
			return null;

		List<Device> devices = DashboardSettings.getFrameConnectionManager().getDevices();
		if (devices == null)
			return null;
		for (Device d : devices) {
			if (name.equals(d.getHardwareIdentifier()) || name.equals(d.getDeviceName()))
				return d;
		}
		return null;
	}
}
