// Stand-in for the DashBoard host's system API: the actions a system answers by default.
package com.tallarix.rice.dashboardsuite.system.xmljaxb.beans;

public class ActionType {

	public enum ACTION_ID {
		DEVICE_ID
	}
}
