// Stand-in for the DashBoard host's tree API: a node made from connection settings.
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.common.connection.ConnectionSettings;

public interface IConnectableTreeObject {

	ConnectionSettings getConnectionSettings();
}
