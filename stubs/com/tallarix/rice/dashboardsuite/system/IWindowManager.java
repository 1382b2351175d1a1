// Stand-in for the DashBoard host's window manager API.
package com.tallarix.rice.dashboardsuite.system;

import com.tallarix.swingbean.ILoaderPanel;

public interface IWindowManager {

	boolean isNavigationBarVisible();

	void setNavigationBarVisible(boolean visible);

	void openEditor(Object input);

	ILoaderPanel createLoaderPanel();
}
