// Stand-in for the DashBoard host's tree API: something with a name to show.
package com.tallarix.rice.dashboardsuite.util;

public interface IDisplayNameProvider {

	String getDisplayName();
}
