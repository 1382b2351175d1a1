// Stand-in for the DashBoard host's device model: the frame (chassis) a device sits in.
package com.tallarix.gear.device;

public interface GearFrame {

	String getName();

	String getFrameID();

	String getHardwareIdentifier();
}
