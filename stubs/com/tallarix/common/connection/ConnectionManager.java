// Stand-in for the DashBoard host's connection library: the automatic connections are the
// devices the host has discovered, given by the host setting "dashboard.discovered" as
// "node-id|name|address;..." (no network discovery runs here).
package com.tallarix.common.connection;

import java.util.ArrayList;
import java.util.List;

public class ConnectionManager {
	private static final ConnectionManager DEFAULT = new ConnectionManager();

	public static ConnectionManager getDefault() {
		return DEFAULT;
	}

	public AutomaticConnections getAutomaticConnections() {
		return new AutomaticConnections();
	}

	/**
	 * The discovered connections.
	 */
	public static class AutomaticConnections {

		public List<ConnectionSettings> getConnections(boolean includeHidden) {
			List<ConnectionSettings> list = new ArrayList<>();
			for (String entry : System.getProperty("dashboard.discovered", "").split(";")) {
				String[] parts = entry.split("\\|", -1);
				if (parts.length == 3) {
					ConnectionSettings settings = new ConnectionSettings();
					settings.setPersistentSetting("node-id", parts[0]);
					settings.setPersistentSetting("node-name", parts[1]);
					settings.setPersistentSetting("address", parts[2]);
					list.add(settings);
				}
			}
			return list;
		}
	}
}
