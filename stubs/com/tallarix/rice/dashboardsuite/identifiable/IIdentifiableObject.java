// Stand-in for the DashBoard host's tree API: something with a unique identifier.
package com.tallarix.rice.dashboardsuite.identifiable;

public interface IIdentifiableObject {

	String getPrimaryIdentifier();
}
