// Stand-in for the DashBoard host's device model: a frame that exists only in this application.
package com.tallarix.gear.datasafe;

import com.tallarix.gear.device.GearFrame;

public class DummyGearFrame implements GearFrame {
	private final String name;
	private final String frameID;
	private volatile String hardwareIdentifier;

	public DummyGearFrame(String name, String frameID) {
		this.name = name;
		this.frameID = frameID;
		this.hardwareIdentifier = frameID;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getFrameID() {
		return frameID;
	}

	@Override
	public String getHardwareIdentifier() {
		return hardwareIdentifier;
	}

	public void setHardwareIdentifier(String hardwareIdentifier) {
		this.hardwareIdentifier = hardwareIdentifier;
	}
}
