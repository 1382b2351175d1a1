// Stand-in for the DashBoard host's OGLML library: the event that asks a container to rebuild.
package com.tallarix.common.oglml;

import java.util.EventObject;

/**
 * Asks an {@link IReloadableContainer} to rebuild its content.
 */
public class RebuildEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * @param source the object that asked for the rebuild
	 */
	public RebuildEvent(Object source) {
		super(source);
	}
}
