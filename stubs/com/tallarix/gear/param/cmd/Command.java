// Stand-in for the DashBoard host's device model: a command of a device with its arguments.
package com.tallarix.gear.param.cmd;

import com.tallarix.gear.param.ObjectID;

import java.util.LinkedHashMap;
import java.util.Map;

public class Command {
	private final ObjectID commandID;
	private final Map<String, Object> arguments = new LinkedHashMap<>();

	public Command(ObjectID commandID) {
		this.commandID = commandID;
	}

	public ObjectID getCommandID() {
		return commandID;
	}

	/**
	 * @return the arguments, which the sender fills in
	 */
	public Map<String, Object> getArguments() {
		return arguments;
	}
}
