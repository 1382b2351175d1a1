// Stand-in for the DashBoard host's licensing library: access to the installed licence data.
package com.tallarix.keys.core.controller;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RequestCode;

/**
 * Reads, installs and removes licence data.
 */
public interface ILicenseDataManager {
	/** @return the licence data installed for a feature, or null when there is none */
	LicenseData getLicenseData(LicenseDescriptor descriptor) throws RKException;

	/** Installs a decoded key for the request code it answers. */
	void installKey(KeyData keyData, RequestCode requestCode);

	/** Removes the licence of a full feature id. */
	void removeLicense(long fullFeatureID);
}
