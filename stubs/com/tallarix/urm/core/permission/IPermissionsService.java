// Stand-in for the DashBoard host's user rights library: whether the user is an administrator.
package com.tallarix.urm.core.permission;

public interface IPermissionsService extends ISimplePermissionsService {

	boolean hasAdminPrivileges();
}
