// Stand-in for the DashBoard host's tree API: a status (0, 1, 2 or 4) with its message.
package com.tallarix.rice.dashboardsuite.util;

public interface IStatusProvider {

	int getStatus();

	String getStatusMessage();
}
