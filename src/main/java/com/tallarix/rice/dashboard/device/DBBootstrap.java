package com.tallarix.rice.dashboard.device;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.system.DBSystemFactory;
import com.tallarix.common.oglml.utils.ILoaderPanelFactory;
import com.tallarix.gear.datasafe.DummyGearFrame;
import com.tallarix.gear.rice.tree.DefaultDeviceWrapper;
import com.tallarix.gear.sharecentre.IGearProxyServer;
import com.tallarix.gear.ui.impl.DeviceUIResourceService;
import com.tallarix.licensing.activation.ActivationUtils;
import com.tallarix.rice.dashboard.device.services.ServiceManager;
import com.tallarix.rice.dashboardsuite.system.IDashBoardSystem;
import com.tallarix.rice.dashboardsuite.system.IWindowManager;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.PropertyUtils;
import com.tallarix.swingbean.ILoaderPanel;

/**
 * Bootstraps the Ultritouch system in response to the activation of
 * the plugin.
 */
public class DBBootstrap {
    private static final String REMOTE_CONFIG = "remoteconfig";
	private static final String DB_ULTRITOUCH_FRAME = "db-ultritouch-frame";
	private static final String DASH_BOARD_ULTRITOUCH = "DashBoard Ultritouch";
	private DefaultDeviceWrapper treeObj;
	private DashBoardSystemDevice dashboardSystemDevice;
	private ProductTreeManager productTreeManager;
    private IWindowManager interfaceWindowsManager;
    private ActivationUtils activationUtils;

    /**
     *
     * @return boolean indicated if this has the remote tablet configuration
     */
    public boolean isRemoteConfigurable() {
        String remoteConfigString = PropertyUtils.getLaunchProperty (REMOTE_CONFIG);
        if (remoteConfigString == null) {
            // no setting then default to true since default is remote configurable
            return true;
        }
        // Any value other than a case-insensitive "true" turns remote configuration off.
        return remoteConfigString.equalsIgnoreCase (Boolean.TRUE.toString());
    }

	/**
	 * Registers either the Ultritouch system device or the DashBoard system.
	 */
	public void activate() {
	    ProductTreeManager pm = productTreeManager;
    	activationUtils  = ActivationUtils.getInstance();
    	// Activation waits until the tree manager, window manager and licensing are all ready; a
    	// call made too early does nothing and has to be repeated.
    	if( pm == null || interfaceWindowsManager == null || !activationUtils.isInitialized()){
    		return;
    	}
    	
        // if touch UI then register the target device
		if (UIUtils.isTouchUI() && isRemoteConfigurable() && dashboardSystemDevice == null) {
			dashboardSystemDevice = new DashBoardSystemDevice(new DummyGearFrame(DASH_BOARD_ULTRITOUCH,
					DB_ULTRITOUCH_FRAME ));
			TreeParent serviceParent = pm.getProductTreeRoot("Services");
			if (this.treeObj == null) {
				treeObj = new DefaultDeviceWrapper(serviceParent, dashboardSystemDevice);
				serviceParent.addChild(treeObj);
			} else if (this.treeObj.getParent() != serviceParent) {
				serviceParent.addChild(treeObj);
			}
			// The service manager must be started before the refresh so the tree shows the running
			// services.
			startServiceManager();
			treeObj.refresh();	
		} else if (dashboardSystemDevice == null) { 
            // In the non-touch path, each call registers a new DashBoardSystem service, with
            // nothing stopping duplicates; once the touch device exists, a call registers nothing.
            IDashBoardSystem system = new DashBoardSystem();
	        DBSystemFactory.registerSystem(system);
	        DBDeviceActivator.registerService(IDashBoardSystem.class.getName(), system, null);
		}
	}
	
	private void startServiceManager() {
		ServiceManager serviceManager = new ServiceManager();
		// Both service lookups assume the bundle context and the services exist; if either is
		// missing, a null is dereferenced here.
		serviceManager.setDashBoardSystem(DBDeviceActivator.getBundleContext().getService(DBDeviceActivator.getBundleContext().getServiceReference(IDashBoardSystem.class)));
		serviceManager.setProxyServer(DBDeviceActivator.getBundleContext().getService(DBDeviceActivator.getBundleContext().getServiceReference(IGearProxyServer.class)));
		serviceManager.setProductTreeManager(productTreeManager);
		serviceManager.activate();
		DBDeviceActivator.registerService(ServiceManager.class.getName(), serviceManager, null);
	}

	/**
	 * Performs no teardown.
	 */
	public void deactivate() {
	}

    /**
     * Sets a window manager that is invoked when the Ultritouch System is to be activated.
     */
    public void setWindowManager(final IWindowManager windowManager) {
        if (windowManager == null) return;
        // The factory holds on to the window manager given here, so panels are always created by
        // the most recent non-null manager.
        DeviceUIResourceService.getSingleton().setLoaderPanelFactory (
                new ILoaderPanelFactory() {
                    @Override
                    public ILoaderPanel createLoaderPanel() {
                        return windowManager.createLoaderPanel();
                    }
                }
        );
        this.interfaceWindowsManager = windowManager;
    }

    /**
     * Sets the product tree manager that is invoked when the Ultritouch System is to be activated.
     * @param productTreeManager the {@link ProductTreeManager} to be used to set as the active tree manager
     * for this system
     */
    public void setProductManager(ProductTreeManager productTreeManager) {
        // A null argument is ignored, so the previous manager stays in place.
        if (productTreeManager == null) return;
        this.productTreeManager = productTreeManager;
    }
    
    
    public void setActivationUtils(ActivationUtils activationUtils) {
    	this.activationUtils = activationUtils;
    }
}
