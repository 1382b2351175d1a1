// Stand-in for the DashBoard host's share server: keeps the shared devices by slot and reports
// its port (host setting "dashboard.sharePort"); it serves no network protocol here.
package com.tallarix.gear.sharecentre;

import com.tallarix.gear.device.Device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JsonShareServer implements IGearProxyServer {
	private static final JsonShareServer INSTANCE = new JsonShareServer();
	private final Map<Integer, Device> shared = new ConcurrentHashMap<>();

	public static JsonShareServer getInstance() {
		return INSTANCE;
	}

	@Override
	public void shareDevice(int slot, Device device) {
		shared.put(slot, device);
	}

	@Override
	public void unshareDevice(int slot) {
		shared.remove(slot);
	}

	public Device getSharedDevice(int slot) {
		return shared.get(slot);
	}

	public int getPort() {
		return Integer.getInteger("dashboard.sharePort", 5254);
	}
}
