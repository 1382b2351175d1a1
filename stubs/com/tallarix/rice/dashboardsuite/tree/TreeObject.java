// Stand-in for the DashBoard host's tree API: a tree node. Listeners on a node are told of
// changes to it and to all its descendants; adapters answer the interfaces a node implements.
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.rice.dashboardsuite.util.IDisplayNameProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TreeObject implements IDisplayNameProvider {
	private volatile String displayName;
	private volatile TreeParent parent;
	private final List<ITreeParentListener> listeners = new CopyOnWriteArrayList<>();

	public TreeObject() {
		this("");
	}

	public TreeObject(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public TreeParent getParent() {
		return parent;
	}

	protected void setParent(TreeParent parent) {
		this.parent = parent;
	}

	public TreeObject getRoot() {
		TreeObject root = this;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		return root;
	}

	public void addTreeObjectListener(ITreeParentListener listener) {
		listeners.add(listener);
	}

	public Object getAdapter(Class<?> adapter) {
		return adapter.isInstance(this) ? this : null;
	}

	/**
	 * Tells this node's and its ancestors' listeners that it changed.
	 */
	public void fireUpdated() {
		for (TreeObject t = this; t != null; t = t.getParent()) {
			for (ITreeParentListener l : t.listeners) {
				l.treeObjectUpdated(this);
			}
		}
	}

	void fireAdded(TreeParent where, TreeObject child, boolean added) {
		for (TreeObject t = where; t != null; t = t.getParent()) {
			for (ITreeParentListener l : t.listeners) {
				if (added) {
					l.treeObjectAdded(where, child);
				} else {
					l.treeObjectRemoved(where, child);
				}
			}
		}
	}

	@Override
	public String toString() {
		return displayName;
	}
}
