// Stand-in for the DashBoard host's system API: the touch panel's own settings and hardware.
package com.tallarix.rice.dashboardsuite.system;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.io.File;

public interface IDashBoardSystem {

	/**
	 * Told when the system's screen timeout changes.
	 */
	interface ISystemTimeOutListener {
		void timeoutChanged(int timeout);
	}

	String getIP();

	Integer getWebServerPort();

	File getCustomPanelRoot();

	File getServicePanelRoot();

	File getUpgradePath();

	String getSerialNumber();

	String getFirmwareVersion();

	String getDeviceId();

	String getDeviceType();

	String getDeviceName();

	void setDeviceName(String name);

	int getLcdBrightness();

	void setLcdBrightness(int brightness);

	int getSpeakerLevel();

	void setSpeakerLevel(int level);

	boolean isSpeakerMute();

	void setSpeakerMute(boolean mute);

	boolean isSpeakerEnabled();

	int getLnf();

	void setLnf(int lnf);

	void setTimeout(int timeout);

	void runCalibration();

	void rebootDevice(String deviceId);

	boolean isDHCPEnabled();

	EthernetSettings getEthernetSettings();

	void applyEthernetSettings(EthernetSettings settings);

	boolean needsRebootPrompt();

	void setNeedsRebootPrompt(boolean prompt);

	IWindowManager getWindowManager();

	ProductTreeManager getProductTreeManager();

	TreeObject getTreeRootByName(String name);

	void addDevice(ConnectionSettings settings);

	void removeDevice(String nodeId);
}
