// Stand-in for the DashBoard host's system: the touch panel's settings and hardware, kept in
// memory and seeded from the host's settings (system properties "dashboard.*", see README).
// Hardware actions (reboot, calibration) are only logged and recorded.
package com.tallarix.rice.dashboardsuite.system;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.rice.dashboardsuite.host.DashBoardHost;
import com.tallarix.rice.dashboardsuite.system.xmljaxb.beans.ActionType;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeRootService;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDashBoardSystem implements IDashBoardSystem {
	private static final Logger log = LoggerFactory.getLogger(AbstractDashBoardSystem.class);
	private static final Timer TIMER = new Timer("DashBoard system work", true);

	private String deviceName = setting("deviceName", "DashBoard Ultritouch");
	private int lcdBrightness = Integer.parseInt(setting("lcdBrightness", "80"));
	private int speakerLevel = Integer.parseInt(setting("speakerLevel", "50"));
	private boolean speakerMute = Boolean.parseBoolean(setting("speakerMute", "false"));
	private int lnf = Integer.parseInt(setting("lnf", "0"));
	private int timeout;
	private boolean needsRebootPrompt;
	private EthernetSettings ethernetSettings = new EthernetSettings(setting("mac", "00:00:00:00:00:00"),
			Boolean.parseBoolean(setting("dhcp", "false")), setting("ethernet.ip", getIP()), setting("ethernet.mask", "255.255.255.0"),
			setting("ethernet.gateway", getIP()), setting("ethernet.dns1", null), setting("ethernet.dns2", null));
	private final List<String> rebootRequests = new CopyOnWriteArrayList<>();
	private int calibrations;

	public AbstractDashBoardSystem() {
		init();
	}

	/**
	 * @return the host setting "dashboard.<name>", or the default
	 */
	protected static String setting(String name, String defaultValue) {
		return System.getProperty("dashboard." + name, defaultValue);
	}

	private static File folder(String name) {
		String path = setting(name, null);
		return path == null ? null : new File(path);
	}

	protected void init() {
		log.info("DashBoard system {} initialised", getClass().getSimpleName());
	}

	protected String getDefaultResponse(ActionType.ACTION_ID id) {
		return getDeviceId();
	}

	public void scheduleWork(Runnable work, long delayMillis) {
		TIMER.schedule(new TimerTask() {
			@Override
			public void run() {
				work.run();
			}
		}, delayMillis);
	}

	@Override
	public String getIP() {
		return setting("ip", InetAddress.getLoopbackAddress().getHostAddress());
	}

	@Override
	public Integer getWebServerPort() {
		String port = setting("webServerPort", null);
		return port == null ? null : Integer.valueOf(port);
	}

	@Override
	public File getCustomPanelRoot() {
		return folder("customPanelRoot");
	}

	@Override
	public File getServicePanelRoot() {
		return folder("servicePanelRoot");
	}

	@Override
	public File getUpgradePath() {
		return folder("upgradePath");
	}

	@Override
	public String getSerialNumber() {
		return setting("serial", null);
	}

	@Override
	public String getFirmwareVersion() {
		return setting("firmware", null);
	}

	@Override
	public String getDeviceId() {
		return setting("deviceId", null);
	}

	@Override
	public String getDeviceType() {
		return setting("deviceType", null);
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public void setDeviceName(String name) {
		deviceName = name;
	}

	@Override
	public int getLcdBrightness() {
		return lcdBrightness;
	}

	@Override
	public void setLcdBrightness(int brightness) {
		lcdBrightness = brightness;
	}

	/**
	 * @return the speaker level, 0 while muted
	 */
	@Override
	public int getSpeakerLevel() {
		return speakerMute ? 0 : speakerLevel;
	}

	@Override
	public void setSpeakerLevel(int level) {
		speakerLevel = level;
	}

	@Override
	public boolean isSpeakerMute() {
		return speakerMute;
	}

	@Override
	public void setSpeakerMute(boolean mute) {
		speakerMute = mute;
	}

	@Override
	public boolean isSpeakerEnabled() {
		return Boolean.parseBoolean(setting("speakerEnabled", "true"));
	}

	@Override
	public int getLnf() {
		return lnf;
	}

	@Override
	public void setLnf(int lnf) {
		this.lnf = lnf;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public void runCalibration() {
		log.info("Touch screen calibration requested");
		calibrations++;
	}

	public int getCalibrationCount() {
		return calibrations;
	}

	@Override
	public void rebootDevice(String deviceId) {
		log.info("Reboot requested for {}", deviceId);
		rebootRequests.add(deviceId);
	}

	public List<String> getRebootRequests() {
		return rebootRequests;
	}

	@Override
	public boolean isDHCPEnabled() {
		return Boolean.parseBoolean(setting("dhcpEnabled", "true"));
	}

	@Override
	public EthernetSettings getEthernetSettings() {
		return ethernetSettings;
	}

	/**
	 * Stores the settings; they take effect after a reboot, so the user is asked for one.
	 */
	@Override
	public void applyEthernetSettings(EthernetSettings settings) {
		ethernetSettings = new EthernetSettings(settings);
		needsRebootPrompt = true;
	}

	@Override
	public boolean needsRebootPrompt() {
		return needsRebootPrompt;
	}

	@Override
	public void setNeedsRebootPrompt(boolean prompt) {
		needsRebootPrompt = prompt;
	}

	@Override
	public IWindowManager getWindowManager() {
		return DashBoardHost.getWindowManager();
	}

	@Override
	public ProductTreeManager getProductTreeManager() {
		return DashBoardHost.getProductTreeManager();
	}

	@Override
	public TreeObject getTreeRootByName(String name) {
		return TreeRootService.getDefault().getTreeRoot(name);
	}

	@Override
	public void addDevice(ConnectionSettings settings) {
		getProductTreeManager().getProductTreeRoot().addChild(new FrameWrapper(settings));
	}

	@Override
	public void removeDevice(String nodeId) {
		ProductTreeManager ptm = getProductTreeManager();
		TreeObject node = ptm.findInTree(ptm.getProductTreeRoot().getChildren(), nodeId);
		if (node != null && node.getParent() != null) {
			node.getParent().removeChild(node);
		}
	}
}
