// Stand-in for the DashBoard host's tree API: a node whose children are sorted by name.
package com.tallarix.rice.dashboardsuite.tree;

import java.util.Arrays;
import java.util.Comparator;

public class SortedTreeParent extends TreeParent {

	@Override
	public TreeObject[] getChildren() {
		TreeObject[] children = super.getChildren();
		Arrays.sort(children, Comparator.comparing(TreeObject::getDisplayName, String.CASE_INSENSITIVE_ORDER));
		return children;
	}
}
