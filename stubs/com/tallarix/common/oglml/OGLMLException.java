// Stand-in for the DashBoard host's OGLML library: the checked error raised when OGLML content fails.
package com.tallarix.common.oglml;

/**
 * Raised when OGLML content cannot be loaded or rebuilt.
 */
public class OGLMLException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public OGLMLException(String message) {
		super(message);
	}
}
