// Stand-in for the DashBoard host's OGLML library: tells whether content may be edited.
package com.tallarix.common.oglml.utils;

/**
 * Something whose content can be locked against editing.
 */
public interface IEditableStateProvider {

	/**
	 * @return <code>true</code> if editing is locked
	 */
	boolean isEditLocked();
}
