/*
 * Builds the rows of a license table parameter from the license descriptors, license data and
 * hardware IDs reached through LicenseUtils, and installs or removes license keys.
 * updateLicenseInformation walks the descriptors, asks getLicenseData for each row's status,
 * request code, key and used count, then writes the rows and resets the refresh button parameter.
 * Every request code made while building rows is appended to requestCodes, which installLicenseKey
 * searches by full feature ID; a key can therefore only be installed after a table update has
 * produced a request code for its feature. A successful install or removal notifies Observable
 * observers.
 */
package com.tallarix.rice.dashboard.device;

import com.tallarix.gear.param.IUpdateSource;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.IHardwareIDManager;
import com.tallarix.keys.core.controller.ILicenseDataManager;
import com.tallarix.keys.core.controller.ILicenseDescriptorManager;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RequestCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides shared logic needed by table managers which need a license
 * 
 *
 */
public class RossKeysLicenseTableManager extends Observable implements IUpdateSource {
	final public static int MAXIMUM_LICENSE_KEY_SIZE = 23;

	/**
	 * Colour markers placed in the status cell: GREEN_DOT follows the status text of a feature
	 * with license data, and RED_DOT alone is the status of a feature without it.
	 */
	final public static String GREEN_DOT = "<#7CFC00>";
	final public static String RED_DOT = "<#ff0000>";
	final public static String YELLOW_DOT = "<#FFFF00>";	
	private LicenseUtils utils;
	/**
	 * Shared between table building and key install: getLicenseData appends here on every update
	 * and getRequestCode reads it, so repeated updates add duplicates and lookups return the
	 * earliest match.
	 */
	private List<RequestCode> requestCodes = new ArrayList<>();
	private static final Logger logger = LoggerFactory.getLogger(RossKeysLicenseTableManager.class);

	/**
	 * Ctor
	 */
	public RossKeysLicenseTableManager(LicenseUtils utils) {
		this.utils = utils;		
	}

	/**
	 * Updates the license parameters within the database
	 * 
	 * @param licenseTable parameter
	 * @param refreshButton parameter
	 * @param isInitializing is initializing
	 */
	public void updateLicenseInformation(Param<?> licenseTable, Param<?> refreshButton, boolean isInitializing) {
		ILicenseDataManager ldm = utils.getLicenseDataManager();
		ILicenseDescriptorManager ldescm = utils.getLicenseDescriptorManager();
		if (ldm == null || ldescm == null || licenseTable == null || refreshButton == null) {
			return;
		}
		LicenseDescriptor[] descriptors = null;
		try {
			// On RKException the descriptors stay null and the method returns without touching
			// either parameter.
			descriptors = ldescm.getDescriptors(true);
		} catch (RKException e) {
			logger.error("Could not get license descriptors");
		}
		if (descriptors == null) {
			return;
		}
		List<Map<String, Object>> db = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < descriptors.length; i++) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			db.add(row);
			
			// Default a missing feature id or name to an empty string
			String featureId = descriptors[i].getFullFeatureIDString();
			if (featureId == null)
				featureId = "";
			String featureName = descriptors[i].getProductFeatureName();
			if (featureName == null)
				featureName = "";
			// getLicenseData fetches the descriptors again and indexes them by i, so rows line up
			// only while getDescriptors returns the same order each call; a null result leaves the
			// row with empty status, request code and key and a count of 0.
			List<Object> lineInfo = getLicenseData(i);
			updateLicenseRowInformation(row, featureId, featureName, lineInfo);
		}
		// With no descriptors a single blank row is written, so the table value is never an empty
		// array.
		if (db.isEmpty()) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			updateLicenseRowInformation(row, "", "", null);
			db.add(row);
		}
		try {
			Object[] actualDb = db.toArray();
			Param.UpdateType updateType = DashBoardDeviceUtils.getUpdateType(isInitializing);
			licenseTable.setValue(this, actualDb, updateType);
			// The refresh button is set to 0 with the same update type as the table.
			refreshButton.setValue(this, Integer.valueOf(0), updateType);
		} catch (ParameterEncodingException e) {
			logger.error("Failed to update license info");
		}
	}

	/** 
	 * Updates the row information for the license table
	 * 
	 * @param row
	 * @param feature
	 * @param featureName
	 * @param keyData
	 */
	@SuppressWarnings("boxing")
	private void updateLicenseRowInformation(Map<String, Object> row, String feature, String featureName,
			List<Object> keyData) {
		if (row == null) {
			return;
		}
		final String keyLicenseStatus = "license_status";
		final String keyLicenseKey = "license_key";
		final String keyRequestCode = "request_code";
		final String keyFeatureId = "feature_id";
		final String keyFeatureName = "feature_name";
		final String keyCount = "count";
		Object licenseStatusField = "";
		Object requestCodeField = "";
		Object licenseKeyField = "";
		Object countField = 0;
		// keyData must hold four entries in the order getLicenseData builds them: status, request
		// code string, key, used count; a shorter list would throw IndexOutOfBoundsException.
		if (keyData != null) {
			licenseStatusField = keyData.get(0);
			requestCodeField = keyData.get(1);
			licenseKeyField = keyData.get(2);
			countField = keyData.get(3);
		}

		row.put(keyLicenseStatus, licenseStatusField);
		row.put(keyFeatureId, feature);
		row.put(keyFeatureName, featureName);
		row.put(keyRequestCode, requestCodeField);
		row.put(keyLicenseKey, licenseKeyField);
		row.put(keyCount, countField);
	}

	/**
	 * Gets the license data based on the license descriptor
	 * 
	 * @param licenseDescriptorIndex
	 * @return
	 */
	@SuppressWarnings("boxing")
	private List<Object> getLicenseData(int licenseDescriptorIndex) {
		ILicenseDataManager ldm = utils.getLicenseDataManager();
		ILicenseDescriptorManager ldescm = utils.getLicenseDescriptorManager();
		if (ldm == null || ldescm == null) {
			return null;
		}
		LicenseDescriptor[] descriptors = null;
		try {
			descriptors = ldescm.getDescriptors(true);
		} catch (RKException e) {
			logger.error("Could not get license descriptors while getting license data");
		}
		// An index outside the current descriptor array yields null rather than an exception.
		if (descriptors == null || licenseDescriptorIndex < 0 || licenseDescriptorIndex >= descriptors.length) {
			return null;
		}
		LicenseData licenseData = null;
		try {
			licenseData = ldm.getLicenseData(descriptors[licenseDescriptorIndex]);
		} catch (RKException e) {
			logger.error("Could not get license data while getting license data");
		}
		RequestCode requestCode = null;
		String licenseStatus = "";
		int count = 0;
		String key = "";
		// No license data means the feature is unlicensed: a request code is built from the
		// descriptor's company, product and feature IDs with the first hardware ID, the status is
		// RED_DOT, the key stays empty and the count 0.
		if (licenseData == null) {
			try {
				IHardwareIDManager hwidm = utils.getHardwareIDManager();
				if (hwidm == null) {
					return null;
				}
				HardwareID[] hwids = hwidm.getHardwareIDs(true);
				if (hwids == null || hwids.length == 0) {
					return null;
				}
				LicenseDescriptor licenseDescriptor = descriptors[licenseDescriptorIndex];
				requestCode = new RequestCode(licenseDescriptor.getCompanyID(), licenseDescriptor.getProductID(),
						licenseDescriptor.getProductFeatureID(), hwids[0]);
				licenseStatus = RED_DOT;
			} catch (RKException e) {
				logger.error("Could not get hardware ids while getting license data");
			}
		} else {
			requestCode = licenseData.getRequestCode();
			licenseStatus = licenseData.getStatusString();
			count = licenseData.getUsedCount();
			// A license is shown only when every piece is present; a missing request code, status,
			// key data or key string returns null for the whole row data.
			if (requestCode == null || licenseStatus == null) {
				return null;
			}
			// For example a status string "X" becomes "X<#7CFC00>".
			licenseStatus += GREEN_DOT;

			if (licenseData.getKeyData() == null) {
				return null;
			}
			if (licenseData.getKeyData().next() == null) {
				return null;
			}
			if (licenseData.getKeyData().next().getKeyString() == null) {
				return null;
			}
			key = licenseData.getKeyData().next().getKeyString();
		}
		// Recorded so installLicenseKey can later find the request code for a decoded key's
		// feature ID.
		requestCodes.add(requestCode);
		// The order here is the order updateLicenseRowInformation reads by index.
		List<Object> keyData = new ArrayList<Object>(Arrays.asList(licenseStatus, requestCode.getRequestCode(), key,
				count));
		return keyData;
	}

	/**
	 * Installs a key
	 * @param key
	 * @throws RKException
	 */
	public void installLicenseKey(String key) throws RKException {
		if (key == null) {
			return;
		}
		KeyData keyData = getKeyData(key);

		if (keyData == null) {
			return;
		}
		// Without a request code recorded by an earlier table update for this feature, the method
		// returns silently and installs nothing.
		RequestCode requestCode = getRequestCode(keyData.getFullFeatureID());

		if (requestCode == null) {
			return;
		}
		utils.getLicenseDataManager().installKey(keyData, requestCode);

		// Observable delivers notifyObservers only after setChanged, so dropping this call would
		// leave observers unaware of the change.
		setChanged();
		notifyObservers();
	}

	/**
	 * Removes a license key from the license
	 * 
	 * @param key
	 * @throws RKException
	 */
	public void removeLicenseKey(String key) throws RKException {
		if (key == null) {
			return;
		}
		KeyData keyData = getKeyData(key);
		if (keyData == null) {
			return;
		}
		// Removal needs only the feature ID decoded from the key, not a request code.
		utils.getLicenseDataManager().removeLicense(keyData.getFullFeatureID());

		setChanged();
		notifyObservers();
	}

	/**
	 * Gets the request code using the feature id
	 * 
	 * @param featureId
	 * @return
	 */
	private RequestCode getRequestCode(long featureId) {
		for (RequestCode rCode : requestCodes) {
			if (rCode.getFullFeatureID() == featureId) {
				return rCode;
			}
		}
		return null;
	}

	/**
	 * Returns a key data object using the license key string
	 * @param key
	 * @return
	 * @throws RKException
	 */
	private KeyData getKeyData(String key) throws RKException {
		// Tries each hardware ID in turn and returns the first KeyData that decodes without
		// RKException, logging each failure; if none decodes, including when the array is empty,
		// RKException is thrown.
		IHardwareIDManager hwidm = utils.getHardwareIDManager();
		for (HardwareID hwid : hwidm.getHardwareIDs(true)) {
			try {
				KeyData keyData = new KeyData(key, hwid);
				return keyData;
			} catch (RKException e) {
				logger.error("Unable to decode license key", e);
			}
		}

		throw new RKException("Unable to decode license key ");
	}
}
