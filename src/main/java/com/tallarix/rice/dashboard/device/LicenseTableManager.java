package com.tallarix.rice.dashboard.device;

import com.tallarix.gear.param.IUpdateSource;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.Param.UpdateType;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills the license table params and installs or restores license keys per row.
 *
 */
public class LicenseTableManager implements IUpdateSource {
	
	/** Maximum size of a license key */
	public static final int MAXIMUM_LICENSE_KEY_SIZE = 23;
	
	/** Color strings used for displaying status in the license column */
	public static final String GREEN_DOT = "<#7CFC00>";
	/**
	 * Red marks a row with no installed license or a rejected key.
	 */
	public static final String RED_DOT = "<#ff0000>";
	/**
	 * Yellow is not used in this class.
	 */
	public static final String YELLOW_DOT = "<#FFFF00>";
	
	private LicenseUtils utils;
	
	/** Request codes collected for each license row */
	private List<RequestCode> requestCodes = new ArrayList<RequestCode>();
	
	public LicenseTableManager(LicenseUtils utils) {
		this.utils = utils;
	}
	
	/**
	 * Updates all columns of the license table param and resets the refresh button param
	 * @param licensingParam the table to update all columns of
	 * @param licensingRefreshButtonParam the refresh button param, reset to 0
	 * @param isInitializing whether the values are sent as Init instead of Report
	 */
	public void updateLicenseInformation(Param<?> licensingParam,
			Param<?> licensingRefreshButtonParam, boolean isInitializing) {

		final ILicenseDataManager ldm = utils.getLicenseDataManager();
		final ILicenseDescriptorManager ldesc = utils.getLicenseDescriptorManager();
		LicenseDescriptor[] ld = null;
		if (ldm == null || ldesc == null || licensingParam == null || licensingRefreshButtonParam == null) return;
		// A failure to read descriptors leaves ld null and ends the update without writing
		// anything.
		try { ld = ldesc.getDescriptors(true); } catch (RKException e) {}
		if (ld == null) return;
		
		// iterate the array of licenses
		List<Map<String, Object>> licInfo = new ArrayList<Map<String, Object>>();
		Map<String,Object> sInfo = null;
		
		for (int i = 0; i < ld.length; i++) {
			
			// A LinkedHashMap keeps the column keys in the order they are put.
			sInfo = new LinkedHashMap<String,Object>();
			licInfo.add(sInfo);
			
			String feature_id = ld[i].getFullFeatureIDString();
			if (feature_id == null) feature_id = "";
			String feature_name = ld[i].getProductFeatureName();
			if (feature_name == null) feature_name = "";
			
			// get license data
			List<Object> licInfoList = getLicenseData(i);
			// A row whose data cannot be determined abandons the whole update, so neither the
			// table nor the refresh button param is written.
			if (licInfoList == null) return;
			
			// insert data into the struct
			sInfo.put("license_status", licInfoList.get(0));
			sInfo.put("feature_id", feature_id);
			sInfo.put("feature_name", feature_name);
			sInfo.put("request_code", licInfoList.get(1));
			sInfo.put("license_key", licInfoList.get(2));
			sInfo.put("count", licInfoList.get(3));
			// install key and cancel key buttons
			sInfo.put("install_key", 0);
			sInfo.put("cancel_key", 0);
		}
		
		// add default entry if ld.length is 0
		if (licInfo.size() == 0) {
			sInfo = new LinkedHashMap<String,Object>();
			sInfo.put("license_status", "");
			sInfo.put("feature_id", "");
			sInfo.put("feature_name", "");
			sInfo.put("request_code", "");
			sInfo.put("license_key", "");
			sInfo.put("count", 0);
			sInfo.put("install_key", 0);
			sInfo.put("cancel_key", 0);
			licInfo.add(sInfo);
		}
			
		// update license information
		try {
			Object[] licInfoArray = licInfo.toArray();
			// Init is used while initializing, Report otherwise; the table and the refresh button
			// are sent with the same type.
			UpdateType type = UpdateType.Report;
			if (isInitializing)
				type = UpdateType.Init;
			licensingParam.setValue(this, licInfoArray, type);
			// Writing 0 resets the refresh button after the table is filled.
			licensingRefreshButtonParam.setValue(this, 0, type);
		} catch (ParameterEncodingException e) {
			return;
		}
			
	} // end updateLicenseInformation
	
	
	/**
	 * Returns the license status, the request code, license key, and count of a license descriptor
	 * @param index the index of the license descriptor
	 * @return A list containing the license status, the request code, license key, and count of the
	 * license descriptor at specified index, or null if they cannot be determined
	 */
	private List<Object> getLicenseData(int index) {

		final ILicenseDataManager ldm = utils.getLicenseDataManager();
		final ILicenseDescriptorManager ldesc = utils.getLicenseDescriptorManager();
		LicenseDescriptor[] ld = null;
		if (ldm == null || ldesc == null) return null;
		try {ld = ldesc.getDescriptors(true); } catch (RKException e) {}
		if (ld == null || index < 0 || index >= ld.length) return null;		
		
		LicenseData ldata = null;
		try { ldata = ldm.getLicenseData(ld[index]); } catch (RKException e) {}
		RequestCode req_code = null;
		String license_status = "";
		int count = 0;
		String license_key = "";
		
		if (ldata == null) {
			
			// no license data: construct a temporary request code
			try {
				IHardwareIDManager hidManager = utils.getHardwareIDManager();
				if (hidManager == null)
					return null;
				
				HardwareID hids[] = hidManager.getHardwareIDs(true);
				// The hardware ID is picked by the same index as the descriptor, so a descriptor
				// only gets a request code when at least index + 1 hardware IDs exist.
				if (index >= hids.length) 
					return null;
				
				LicenseDescriptor desc = ld[index];
				req_code = new RequestCode (desc.getCompanyID(), 
						desc.getProductID(), 
						desc.getProductFeatureID(), 
						hids[index]);
				
				// With no license data the row shows a red status, an empty key and a count of
				// zero.
				license_status = RED_DOT; // red dot
				// count stays zero
			} catch (RKException e) {}
		}
		else { 
			// gather entries needed for real license data
			req_code = ldata.getRequestCode();
			license_status = ldata.getStatusString();
			count = ldata.getUsedCount();
			license_key = "";

			// A row with license data but no request code, status or key string yields null, which
			// aborts the table update in the caller.
			if (req_code == null || license_status == null) return null;
			license_status += GREEN_DOT; // green dot: valid license is installed
			
			// Only the first key is shown, on the assumption that a license holds a single key.
			if (ldata.getKeyData() == null
					|| ldata.getKeyData().next() == null
					|| ldata.getKeyData().next().getKeyString() == null) return null;
			// fill license key string, assume only one key is associated with license data
			license_key = ldata.getKeyData().next().getKeyString();
		}

		// Appended on every successful call, so the list grows by one entry per row each time the
		// table is refreshed; updateLicenseKey reads it by row position.
		this.requestCodes.add(req_code);
		// Order is status, request code string, key, count; updateLicenseInformation reads these
		// positions 0 to 3.
		return new ArrayList<Object>(Arrays.asList(new Serializable[] {license_status, req_code.getRequestCode(), license_key , count}));
	}
	
	
	/**
	 * Restores the license key field and license key status field to the values stored
	 * for the selected row
	 * @param oid the oid of the param which was updated
	 * @param rowNumber the row number of the param which was selected
	 * @param licenseKeyParam the license key param to be updated, if necessary
	 * @param licenseKeyStatusParam the license key status param to be updated, if necessary
	 */
	public void cancelSelection(String oid, int rowNumber, Param<?> licenseKeyParam,
			Param<?> licenseKeyStatusParam) {

		final ILicenseDataManager ldm = utils.getLicenseDataManager();
		final ILicenseDescriptorManager ldesc = utils.getLicenseDescriptorManager();
		LicenseDescriptor[] ld = null;
		LicenseData ldata = null;
		if (ldm == null || ldesc == null || oid == null || 
				licenseKeyParam == null || licenseKeyStatusParam == null)
			return;
		try { ld = ldesc.getDescriptors(true); } catch (RKException e) {}
		// The row number must lie inside the current descriptor array.
		if (rowNumber < 0 || rowNumber >= ld.length) return;
		
		try { ldata = ldm.getLicenseData(ld[rowNumber]); } catch (RKException e) {}
		
		// update license key string
		try {
			// With no license data the key field is cleared and the status turns red; data without
			// a key string leaves both fields unchanged.
			if (ldata == null) {
				licenseKeyParam.setValue(this, "", Param.UpdateType.Report);
				licenseKeyStatusParam.setValue(this, RED_DOT, Param.UpdateType.Report);
			}
			else if (ldata != null) {
				if (ldata.getKeyData() != null
					&& ldata.getKeyData().next() != null
					&& ldata.getKeyData().next().getKeyString() != null) {
					licenseKeyParam.setValue(this, 
							ldata.getKeyData().next().getKeyString(), 
							UpdateType.Report);
					licenseKeyStatusParam.setValue(this,
							ldata.getStatusString() + GREEN_DOT,
							UpdateType.Report);
				}
			}
		} catch (ParameterEncodingException e) {
			return;
		}

	}
	
	
	/**
	 * Attempts to update the license key on the specified row number. If key is installed, the corresponding
	 * count and license status will be updated
	 * @param oid the oid of the param which was updated
	 * @param rowNumber the row number to install the key on
	 * @param licenseKeyParam the param with the new license key to install
	 * @param licenseKeyStatusParam the status field to update when there is a result
	 * @param countParam the param int associated with a count
	 */
	public void updateLicenseKey(String oid, int rowNumber, Param<?> licenseKeyParam, 
			Param<?> licenseKeyStatusParam, Param<?> countParam) {
		
		final ILicenseDataManager ldm = utils.getLicenseDataManager();
		final ILicenseDescriptorManager ldesc = utils.getLicenseDescriptorManager();
		LicenseDescriptor[] ld = null;
		LicenseData ldata = null;
		if (ldm == null || ldesc == null || licenseKeyParam == null || 
				licenseKeyStatusParam == null || countParam == null || oid == null) { 
			return;
		}
		try { ld = ldesc.getDescriptors(true); } catch (RKException e) {}
		// The row number indexes the request codes collected by getLicenseData, which appends one
		// entry per row in descriptor order, so row N maps to the Nth code added.
		if (rowNumber < 0 || rowNumber >= requestCodes.size()) return;
		
		KeyData key = null;
		RequestCode req_code = this.requestCodes.get(rowNumber);
		
		////////////////////////////////////////////////////////////////////////////////////////////////////////
		// if the entered key is already installed at this row, only refresh the status
		try { ldata = ldm.getLicenseData(ld[rowNumber]); } catch (RKException e) {} // license data load
		// Entering the key already stored for this row refreshes the status only and skips
		// reinstalling it.
		if (ldata != null 
				&& ldata.getKeyData() != null
				&& ldata.getKeyData().next() != null
				&& ldata.getKeyData().next().getKeyString() != null 
				&& ldata.getKeyData().next().getKeyString().equals(licenseKeyParam.getValueAsString())) {
			try { 
				licenseKeyStatusParam.setValue(this, ldata.getStatusString() + GREEN_DOT, UpdateType.Report);
			} catch (ParameterEncodingException e) {}
			return;
		}
		////////////////////////////////////////////////////////////////////////////////////////////////////////
		
		try { key = new KeyData(licenseKeyParam.getValueAsString(), req_code.getHardwareID()); } 
		catch (RKException e) { 
			// invalid license!
			try {licenseKeyStatusParam.setValue(this, "INVALID LICENSE" + RED_DOT, UpdateType.Report);
			} catch (ParameterEncodingException ex) {}			
		}
		
		if (key == null) return;

		// After installing, license data is read back so the fields show what was actually stored
		// rather than the text that was entered.
		ldm.installKey(key, req_code);

		try { 
			ldata = ldm.getLicenseData(ld[rowNumber]); // re-assigns ldata
		} catch (RKException e) {}
		
		// If the data cannot be read back or has no key string, the key, count and status fields
		// keep their previous values.
		try { 
			if (ldata == null) return;
			else if (ldata != null && ldata.getKeyData() != null 
					&& ldata.getKeyData().next() != null
					&& ldata.getKeyData().next().getKeyString() != null) {
				licenseKeyParam.setValue(this, ldata.getKeyData().next().getKeyString(), UpdateType.Report);
				countParam.setValue(this, ldata.getUsedCount(), UpdateType.Report);
				licenseKeyStatusParam.setValue(this, "Installed license key" + GREEN_DOT, UpdateType.Report);
			}
		} catch (ParameterEncodingException e) {}
	}

}
