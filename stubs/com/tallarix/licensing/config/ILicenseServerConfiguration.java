// Stand-in for the DashBoard host's licensing library: the saved licence server settings.
package com.tallarix.licensing.config;

import com.tallarix.licensing.model.LicenseServer;

/**
 * Saves and reads the licence server settings.
 */
public interface ILicenseServerConfiguration {
	/** Saves the server settings. */
	void saveLicenseServerConfiguration(LicenseServer licenseServer);

	/** Reads the saved server settings again. */
	void readLicenseServerConfiguration();

	/** @return the server last read or saved */
	LicenseServer getLicenseServer();
}
