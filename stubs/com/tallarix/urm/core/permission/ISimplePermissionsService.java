// Stand-in for the DashBoard host's user rights library.
package com.tallarix.urm.core.permission;

public interface ISimplePermissionsService {
}
