/*
 * Eclipse/OSGi plug-in activator that holds a static reference to the running instance between
 * start and stop. It offers static helpers to reach this bundle's context and to register services
 * through it. Both helpers return null when the plug-in is not started or the platform cannot find
 * the bundle by PLUGIN_ID, so callers must handle a null result.
 */
package com.tallarix.rice.dashboard.device;

import java.util.Dictionary;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The activator class controls the plug-in life cycle
 */
public class DBDeviceActivator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.tallarix.rice.dashboard.device";

	// The shared instance
	private static DBDeviceActivator plugin;

	/**
	 * Looks the bundle up by ID through Platform instead of keeping the context passed to start.
	 */
	public static BundleContext getBundleContext() {
		if (DBDeviceActivator.getDefault() == null){
		    return null;
		}
		Bundle bundle = Platform.getBundle(PLUGIN_ID);
		if (bundle != null){
		    return bundle.getBundleContext();
		}
        return null;
	}

    /**
     * Returns the ServiceRegistration, or null when the plug-in is stopped or no context is
     * available.
     */
    public static ServiceRegistration registerService (String clazz, Object service, Dictionary props) {
        if (DBDeviceActivator.getDefault() == null){
            return null;
        }
        BundleContext ctx = getBundleContext();
        if (ctx != null)
            return ctx.registerService (clazz, service, props);
        return null;
    }

	/**
	 * The constructor
	 */
	public DBDeviceActivator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Assigned after super.start, so the helpers see a started instance only once startup has
		// completed.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so the helpers already return null while shutdown proceeds.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static DBDeviceActivator getDefault() {
		return plugin;
	}
}
