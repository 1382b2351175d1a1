// Stand-in for the DashBoard host's tree root service: the named tree roots ("File Navigator"),
// with listeners told on "TreeRoots" when a root is set.
package com.tallarix.rice.dashboardsuite.tree;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TreeRootService implements ITreeRootService {
	private static final TreeRootService DEFAULT = new TreeRootService();
	private final Map<String, TreeObject> roots = new ConcurrentHashMap<>();
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	public static TreeRootService getDefault() {
		return DEFAULT;
	}

	public TreeObject getTreeRoot(String name) {
		return roots.get(name);
	}

	/**
	 * Sets or, with null, removes the root of this name.
	 */
	public void setTreeRoot(String name, TreeObject root) {
		TreeObject old = root == null ? roots.remove(name) : roots.put(name, root);
		support.firePropertyChange("TreeRoots", old, root);
	}

	@Override
	public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
		support.addPropertyChangeListener(property, listener);
	}
}
