// Stand-in for the DashBoard host's share centre: shares devices with remote DashBoards by slot.
package com.tallarix.gear.sharecentre;

import com.tallarix.gear.device.Device;

public interface IGearProxyServer {

	void shareDevice(int slot, Device device);

	void unshareDevice(int slot);
}
