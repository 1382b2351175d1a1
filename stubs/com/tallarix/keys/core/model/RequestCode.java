// Stand-in for the DashBoard host's licensing library: the code a user quotes to ask for a key.
package com.tallarix.keys.core.model;

/**
 * A request code for one feature on one hardware id.
 */
public class RequestCode {
	private final int company;
	private final int product;
	private final int feature;
	private final HardwareID hardwareID;

	public RequestCode(int company, int product, int feature, HardwareID hardwareID) {
		this.company = company;
		this.product = product;
		this.feature = feature;
		this.hardwareID = hardwareID;
	}

	/** @return the code, made of the three ids in hex and the hardware id */
	public String getRequestCode() {
		return String.format("%04X-%04X-%04X-", company, product, feature) + hardwareID;
	}

	public HardwareID getHardwareID() {
		return hardwareID;
	}

	/** @return company, product and feature packed as company&lt;&lt;32 | product&lt;&lt;16 | feature */
	public long getFullFeatureID() {
		return ((long) company << 32) | ((long) (product & 0xFFFF) << 16) | (feature & 0xFFFF);
	}
}
