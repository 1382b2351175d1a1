// Stand-in for the DashBoard host's licensing library: the host's licence managers.
package com.tallarix.keys.rice;

import com.tallarix.keys.core.controller.LicenseUtils;

/**
 * Gives the licence managers of the host.
 */
public final class DashBoardLicenseUtils {
	private static final LicenseUtils DEFAULT = new LicenseUtils();

	private DashBoardLicenseUtils() {
	}

	/**
	 * @return the one {@link LicenseUtils}: features from the system property
	 *         {@value LicenseUtils#FEATURES_PROPERTY}, no licence data, ids of this machine
	 */
	public static LicenseUtils getDefault() {
		return DEFAULT;
	}
}
