// Stand-in for the DashBoard host's settings: the frame connection manager, which keeps the
// devices of this application and the user's permissions (host setting "dashboard.rpmAdmin").
package com.tallarix.gear.dashlight;

import com.tallarix.gear.device.Device;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.ISimplePermissionsService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DashboardSettings {
	private static final FrameConnectionManager MANAGER = new FrameConnectionManager();

	public static FrameConnectionManager getFrameConnectionManager() {
		return MANAGER;
	}

	/**
	 * The devices registered with the host.
	 */
	public static class FrameConnectionManager {
		private final List<Device> devices = new CopyOnWriteArrayList<>();

		public void registerDevice(Device device) {
			devices.add(device);
		}

		public void unregisterDevice(Device device) {
			devices.remove(device);
		}

		public List<Device> getDevices() {
			return devices;
		}

		public ISimplePermissionsService getPermissionsService() {
			return (IPermissionsService) () -> Boolean.getBoolean("dashboard.rpmAdmin");
		}
	}
}
