// Stand-in for the DashBoard host's licensing library: the hardware ids of this machine.
package com.tallarix.keys.core.controller;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.HardwareID;

/**
 * Gives the hardware ids licences can be bound to.
 */
public interface IHardwareIDManager {
	/** @return the hardware ids of this machine */
	HardwareID[] getHardwareIDs(boolean refresh) throws RKException;
}
