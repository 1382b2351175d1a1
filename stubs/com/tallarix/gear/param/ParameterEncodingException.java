// Stand-in for the DashBoard host's device model: a value a parameter cannot encode.
package com.tallarix.gear.param;

public class ParameterEncodingException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParameterEncodingException(String message) {
		super(message);
	}
}
