// Stand-in for the DashBoard host's tree API: something that can be connected and disconnected.
package com.tallarix.rice.dashboardsuite.util;

public interface IDisconnectableObject {

	boolean isConnected();

	void connect();

	void disconnect();
}
