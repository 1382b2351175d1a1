package com.tallarix.rice.dashboard.device;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps each OgJson command string to a constant; the strings must stay unique because a later
 * duplicate would replace the earlier one in the lookup map.
 */
public enum OgjsonCommands
{
    ADD_DEVICE("cmds.add_device"), LOAD_DEVICES("cmds.load_devices"), REMOVE_DEVICE(
        "cmds.remove_device"), REBOOT_DEVICE("cmds.device.reboot"), REMOVE_FILE_FOLDER(
            "cmds.remove.file.folder"), INSTALL_LICENSE("cmds.license.install"), REMOVE_LICENSE(
                "cmds.license.remove"), ADD_ACTIVATION_LICENSE("cmds.license.activation.add"), UPDATE_ACTIVATION_LICENSE("cmds.license.activation.update"), DELETE_ACTIVATION_LICENSE("cmds.license.activation.delete");

    private String command;
    private static Map<String, OgjsonCommands> ENUM_MAP;

    static
    {
        Map<String, OgjsonCommands> map = new HashMap<>();
        for (OgjsonCommands instance : OgjsonCommands.values())
        {
            map.put(instance.getCommand(), instance);
        }
        // Built once when the class loads and read-only afterwards, so lookups need no locking.
        ENUM_MAP = Collections.unmodifiableMap(map);
    }

    OgjsonCommands(String command)
    {
        this.command = command;
    }

    /**
     * Get the OgJson command string.
     *
     * @return the OgJson command string.
     */
    public String getCommand()
    {
        return command;
    }

    /**
     * Command string assigned.
     * 
     * @return The command string
     */
    @Override
    public String toString()
    {
        return command;
    }

    /**
     * Get the enum constant for a command string.
     *
     * @param command The command string.
     *
     * @return The matching command, or null if there is none.
     */
    public static OgjsonCommands getParamNameForCommand(String command)
    {
        // Returns null for an unknown or null command string.
        return ENUM_MAP.get(command);
    }
}
