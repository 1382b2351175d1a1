// Stand-in for the DashBoard host's tree API: the service holding the named tree roots.
package com.tallarix.rice.dashboardsuite.tree;

import java.beans.PropertyChangeListener;

public interface ITreeRootService {

	void addPropertyChangeListener(String property, PropertyChangeListener listener);
}
