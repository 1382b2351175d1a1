// Stand-in for the DashBoard host's device model: an external object that cannot be given.
package com.tallarix.gear.device;

public class ExternalObjectException extends Exception {
	private static final long serialVersionUID = 1L;

	public ExternalObjectException(String message) {
		super(message);
	}
}
