// Stand-in for the DashBoard host's licensing library: the checked error of the licence key calls.
package com.tallarix.keys.core;

/**
 * Raised when licence data, descriptors, hardware ids or keys cannot be had.
 */
public class RKException extends Exception {
	private static final long serialVersionUID = 1L;

	public RKException(String message) {
		super(message);
	}
}
