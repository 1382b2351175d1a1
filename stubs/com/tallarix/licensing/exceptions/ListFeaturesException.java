// Stand-in for the DashBoard host's licensing library: the error of listing a product key's features.
package com.tallarix.licensing.exceptions;

/**
 * Raised when the features of a product key cannot be listed.
 */
public class ListFeaturesException extends Exception {
	private static final long serialVersionUID = 1L;

	public ListFeaturesException(String message) {
		super(message);
	}
}
