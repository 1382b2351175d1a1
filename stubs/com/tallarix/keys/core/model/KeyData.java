// Stand-in for the DashBoard host's licensing library: a licence key, which is never decoded here.
package com.tallarix.keys.core.model;

import com.tallarix.keys.core.RKException;

/**
 * A decoded licence key. No key is ever decoded here: the constructor always throws.
 */
public class KeyData {
	private final String key;

	/**
	 * @throws RKException always, since no licence key can be decoded
	 */
	public KeyData(String key, HardwareID hardwareID) throws RKException {
		this.key = key;
		throw new RKException("License key cannot be decoded");
	}

	/** @return the full feature id the key is for (unreachable: no instance exists) */
	public long getFullFeatureID() {
		return 0L;
	}

	public String getKeyString() {
		return key;
	}
}
