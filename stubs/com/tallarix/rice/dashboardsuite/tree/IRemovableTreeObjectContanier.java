// Stand-in for the DashBoard host's tree API: a container frame whose children are devices.
package com.tallarix.rice.dashboardsuite.tree;

public interface IRemovableTreeObjectContanier {

	TreeObject[] getRemoveableTreeObjects();
}
