// Stand-in for the DashBoard host's licensing library: whether the licence server is reachable.
package com.tallarix.licensing.model;

/**
 * The state of the licence server.
 */
public class LicenseServerState {
	private final boolean serverReachable;

	public LicenseServerState(boolean serverReachable) {
		this.serverReachable = serverReachable;
	}

	public boolean isServerReachable() {
		return serverReachable;
	}
}
