/*
 * Mirrors license-server reachability into the server-status alarm parameter of the dashboard
 * system device. init registers this object with the activation singleton's grace-period notifier,
 * but only if that singleton is already initialized, and then requests a connectivity check when
 * product keys exist. Later notifications arrive through update, which turns reachability into an
 * alarm value and writes it as a Report update. When the device is null or has no such parameter,
 * the value is dropped without error.
 */
package com.tallarix.rice.dashboard.device;

import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.licensing.activation.ActivationUtils;
import com.tallarix.licensing.activation.FeatureManager;
import com.tallarix.licensing.grace.IGracePeriodListener;
import com.tallarix.licensing.model.LicenseServerState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to licensing events and updates the server status accordingly.
 *
 */
public class ActivationGracePeriodListener implements IGracePeriodListener {

	/**
	 * Parameter key looked up on the dashboard system device each time the alarm is written.
	 */
	private static final String SERVER_STATUS_ALARM = "licensing.activation.license_server_state";
	
	private static final Logger logger = LoggerFactory
			.getLogger(ActivationGracePeriodListener.class);

	private final DashBoardSystemDevice dashBoardSystemDevice;

	public ActivationGracePeriodListener(
			DashBoardSystemDevice dashBoardSystemDevice) {
		this.dashBoardSystemDevice = dashBoardSystemDevice;
	}

	@Override
	public void update(LicenseServerState licenseServerState) {
		// Writes 0 when the server is reachable and 2 otherwise; passing false makes every
		// notification a Report update rather than an Init update.
		int alarmValue = licenseServerState.isServerReachable() ? 0 : 2; 
		updateGracePeriodNotificationAlarm(alarmValue, false);	
	}

	private void updateGracePeriodNotificationAlarm(int alarmValue, boolean isInitializing) {
		// Without a device there is no parameter to look up, so the notification is ignored.
		if (this.dashBoardSystemDevice == null) {
			return;
		}
		
		Param<?> serverStatusAlarmParam = dashBoardSystemDevice.locateParam(SERVER_STATUS_ALARM);		
		Param.UpdateType updateType = DashBoardDeviceUtils.getUpdateType(isInitializing);
		
		if(serverStatusAlarmParam != null) {
			try {
				// The device itself is passed as the update source of the new value.
				serverStatusAlarmParam.setValue(dashBoardSystemDevice, alarmValue, updateType);
			} catch (ParameterEncodingException e) {
				// Encoding failures are logged and swallowed, so a bad write never propagates back
				// to the notifier.
				logger.error("Failed to update grace period notification alarm", e);
			}
		}
	}	
	
	/**
	 * Adds itself as a {@link IGracePeriodListener} if the {@link ActivationUtils} is already initialized,
	 * then triggers a check of the license server connectivity.
	 */
	public void init() {
		ActivationUtils activationUtils = ActivationUtils.getInstance();
		// init must run after ActivationUtils is initialized; otherwise this listener is never
		// registered and no check is requested.
		if(activationUtils.isInitialized()) {
			activationUtils.addListenerToGracePeriodNotifier(this);
			isServerReachable();
		}
	}
	
	/**
	 * Despite its name it returns nothing; it only triggers a connectivity check, under the same
	 * initialization guard.
	 */
	private void isServerReachable() {
		ActivationUtils activationUtils = ActivationUtils.getInstance();
		if(!activationUtils.isInitialized()) {
			return;
		}
		FeatureManager featureManager = activationUtils.getFeatureManager();
		// A missing feature manager or an empty key list skips the check entirely.
		if(featureManager == null || featureManager.getProductKeys().isEmpty()) {
			//no need to check for server reachability if there are no product keys
			return;
		}
		activationUtils.checkServerConnectivity();
	}
}
