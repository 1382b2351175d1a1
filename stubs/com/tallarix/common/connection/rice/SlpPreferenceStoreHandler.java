// Stand-in for the DashBoard host's connection library: the auto-detect preference (host
// setting "dashboard.autoDetect", default true); observers are told of changes.
package com.tallarix.common.connection.rice;

import java.util.Observable;

public class SlpPreferenceStoreHandler extends Observable {
	private static final SlpPreferenceStoreHandler INSTANCE = new SlpPreferenceStoreHandler();
	private volatile boolean autoDetect = Boolean.parseBoolean(System.getProperty("dashboard.autoDetect", "true"));

	public static SlpPreferenceStoreHandler getInstance() {
		return INSTANCE;
	}

	public boolean isAutoDetectEnabled() {
		return autoDetect;
	}

	public void setAutoDetectEnabled(boolean enabled) {
		if (autoDetect != enabled) {
			autoDetect = enabled;
			setChanged();
			notifyObservers(Boolean.valueOf(enabled));
		}
	}
}
