// Stand-in for the DashBoard host's device UI service: holds the loader panel factory.
package com.tallarix.gear.ui.impl;

import com.tallarix.common.oglml.utils.ILoaderPanelFactory;

public class DeviceUIResourceService {
	private static final DeviceUIResourceService SINGLETON = new DeviceUIResourceService();
	private volatile ILoaderPanelFactory loaderPanelFactory;

	public static DeviceUIResourceService getSingleton() {
		return SINGLETON;
	}

	public void setLoaderPanelFactory(ILoaderPanelFactory factory) {
		loaderPanelFactory = factory;
	}

	public ILoaderPanelFactory getLoaderPanelFactory() {
		return loaderPanelFactory;
	}
}
