// Stand-in for the DashBoard host's OGLML library: the registered DashBoard systems.
package com.tallarix.common.oglml.system;

import com.tallarix.rice.dashboardsuite.system.IDashBoardSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DBSystemFactory {
	private static final List<IDashBoardSystem> systems = new CopyOnWriteArrayList<>();

	public static void registerSystem(IDashBoardSystem system) {
		systems.add(system);
	}

	public static List<IDashBoardSystem> getSystems() {
		return systems;
	}
}
