// Stand-in for the DashBoard host's launcher: launch properties are read from system properties.
package com.tallarix.rice.dashboardsuite.util;

public class PropertyUtils {

	public static String getLaunchProperty(String name) {
		return System.getProperty(name);
	}
}
