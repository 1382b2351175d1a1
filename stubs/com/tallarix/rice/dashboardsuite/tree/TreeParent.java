// Stand-in for the DashBoard host's tree API: a tree node with children.
package com.tallarix.rice.dashboardsuite.tree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TreeParent extends TreeObject {
	private final List<TreeObject> children = new CopyOnWriteArrayList<>();

	public TreeParent() {
	}

	public TreeParent(String displayName) {
		super(displayName);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public TreeObject[] getChildren() {
		return children.toArray(new TreeObject[0]);
	}

	public void addChild(TreeObject child) {
		if (child.getParent() != null) {
			child.getParent().removeChild(child);
		}
		child.setParent(this);
		children.add(child);
		fireAdded(this, child, true);
	}

	public boolean removeChild(TreeObject child) {
		if (!children.remove(child)) {
			return false;
		}
		child.setParent(null);
		fireAdded(this, child, false);
		return true;
	}
}
