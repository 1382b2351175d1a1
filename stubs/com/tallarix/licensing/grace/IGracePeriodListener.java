// Stand-in for the DashBoard host's licensing library: told of the licence server's state.
package com.tallarix.licensing.grace;

import com.tallarix.licensing.model.LicenseServerState;

/**
 * Told whether the licence server can be reached.
 */
public interface IGracePeriodListener {
	void update(LicenseServerState licenseServerState);
}
