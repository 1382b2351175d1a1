// Stand-in for the DashBoard application's window manager: keeps the navigation bar state and
// records the editors it is asked to open.
package com.tallarix.rice.dashboardsuite.host;

import com.tallarix.rice.dashboardsuite.system.IWindowManager;
import com.tallarix.swingbean.ILoaderPanel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostWindowManager implements IWindowManager {
	private volatile boolean navigationBarVisible = true;
	private final List<Object> openedEditors = new CopyOnWriteArrayList<>();

	@Override
	public boolean isNavigationBarVisible() {
		return navigationBarVisible;
	}

	@Override
	public void setNavigationBarVisible(boolean visible) {
		navigationBarVisible = visible;
	}

	@Override
	public void openEditor(Object input) {
		openedEditors.add(input);
	}

	public List<Object> getOpenedEditors() {
		return openedEditors;
	}

	@Override
	public ILoaderPanel createLoaderPanel() {
		return new ILoaderPanel() {
		};
	}
}
