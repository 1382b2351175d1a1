// Stand-in for the DashBoard host's OGLML library: a container whose contents can be rebuilt.
package com.tallarix.common.oglml;

/**
 * A container of OGLML content that can be rebuilt and embedded in another container.
 */
public interface IReloadableContainer {

	/**
	 * @return the object this container belongs to, or <code>null</code>
	 */
	Object getParentObject();

	/**
	 * Rebuilds the container's content.
	 *
	 * @param evt the event that asked for the rebuild
	 * @return <code>true</code> if the content was rebuilt
	 * @throws OGLMLException if the content could not be rebuilt
	 */
	boolean rebuild(RebuildEvent evt) throws OGLMLException;

	/**
	 * @return <code>true</code> if the container is shown inside another one
	 */
	boolean isEmbedded();

	/**
	 * @param embedded whether the container is shown inside another one
	 */
	void setEmbedded(boolean embedded);
}
