package com.tallarix.rice.dashboard.device;

import com.tallarix.gear.param.Param;

/**
 * Basic utilities to be used across the varied classes in this project.
 */
public class DashBoardDeviceUtils {
	
	/**
	 * true means Init, for init or report blocks; false means Report.
	 */
	static Param.UpdateType getUpdateType(boolean isInitializing) {
		return isInitializing ? Param.UpdateType.Init : Param.UpdateType.Report;
	}
}
