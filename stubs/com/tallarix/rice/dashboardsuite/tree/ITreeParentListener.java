// Stand-in for the DashBoard host's tree API: told of changes to a tree node and its descendants.
package com.tallarix.rice.dashboardsuite.tree;

public interface ITreeParentListener {

	void treeObjectUpdated(TreeObject obj);

	void treeObjectClosed(TreeObject obj);

	void replaceTreeObject(TreeObject oldObject, TreeObject newObject);

	void treeObjectAdded(TreeParent parent, TreeObject newNode);

	void treeObjectRemoved(TreeParent parent, TreeObject removedNode);

	void treeChildrenCleared(TreeParent parent);
}
