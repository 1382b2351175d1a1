// Stand-in for the DashBoard host's licensing library: the licensable features of the host.
package com.tallarix.keys.core.controller;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.LicenseDescriptor;

/**
 * Gives the features that can be licensed.
 */
public interface ILicenseDescriptorManager {
	/** @return the feature descriptors, always in the same order */
	LicenseDescriptor[] getDescriptors(boolean refresh) throws RKException;
}
