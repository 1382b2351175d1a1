// Stand-in for the DashBoard host's common utilities: an object that must be closed after use.
package com.tallarix.common.util;

/**
 * An object holding resources that must be released by calling {@link #close()}.
 */
public interface IMustBeClosed {

	/**
	 * Releases the resources held by this object.
	 */
	void close();
}
