// Stand-in for the DashBoard host's share centre: a device that remote DashBoards change.
package com.tallarix.gear.sharecentre;

import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;

public interface IRemoteChangeDevice {

	boolean requestRemoteParamChange(String remoteID, Param<?> param, Object newValue) throws ParameterEncodingException;

	boolean requestRemoteParamChange(String remoteID, Param<?> param, int index, Object newValue) throws ParameterEncodingException;

	Object getParamValue(String remoteID, Param<?> param, int index) throws ParameterEncodingException;

	Object[] getParamValue(String remoteID, Param<?> param) throws ParameterEncodingException;

	Command createCommand(String remoteID, ObjectID oid);
}
