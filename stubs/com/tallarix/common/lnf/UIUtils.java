// Stand-in for the DashBoard host's look-and-feel library: touch UI comes from the host
// setting "dashboard.touchUI" (default true).
package com.tallarix.common.lnf;

public class UIUtils {

	public static boolean isTouchUI() {
		return Boolean.parseBoolean(System.getProperty("dashboard.touchUI", "true"));
	}
}
