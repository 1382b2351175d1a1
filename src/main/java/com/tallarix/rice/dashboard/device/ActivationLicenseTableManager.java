/*
 * Builds the rows of the licensing table parameter from the activation singleton's product keys
 * and their features, and carries out adding, updating and deleting keys. Results are reported to
 * Observers as strings. Add and update send an empty string on success, or else a failure, format
 * or not-found message. Delete sends an empty string only when the key was found and returns
 * silently otherwise. When no rows exist, a single row of empty strings is written, so the table
 * value is never an empty array. This object is also the update source for the parameter writes.
 */
package com.tallarix.rice.dashboard.device;

import com.tallarix.gear.param.IUpdateSource;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.licensing.activation.ActivationUtils;
import com.tallarix.licensing.activation.FeatureManager;
import com.tallarix.licensing.common.LicensingUtils;
import com.tallarix.licensing.exceptions.ListFeaturesException;
import com.tallarix.licensing.model.Feature;
import com.tallarix.licensing.model.ProductKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the license table under the Licensing tab and allows querying, updating, adding and deleting feature statuses
 *
 */
public class ActivationLicenseTableManager extends Observable implements IUpdateSource {
	private static final Logger logger = LoggerFactory.getLogger(ActivationLicenseTableManager.class);

	/**
	 * Updates the Table Licensing Param 
	 * @param licensingParam the {@link Param} whose value is being updated
	 * @param isInitializing whether the Param is being updated during an init or report block
	 */
	public void updateActivationLicenseInformation(Param<?> licensingParam, boolean isInitializing) {
		// A null parameter means nothing is gathered or written.
		if(null == licensingParam) {
			return;
		}
		
		List<Map<String, Object>> onlineLicenseInformation = gatherProductKeyDetails();
		
		updateParamValue(licensingParam, onlineLicenseInformation, isInitializing);
	}

	/**
	 * Produces one map per feature, ordered by product key and then by feature. An uninitialized
	 * singleton yields only the placeholder row.
	 */
	private List<Map<String, Object>> gatherProductKeyDetails() {
		ActivationUtils activationUtils = ActivationUtils.getInstance();
		
		List<Map<String, Object>> productKeyDetails = new ArrayList<Map<String,Object>>();
		
		if(!activationUtils.isInitialized()) {
			addPlaceholderProductKeyDetails(productKeyDetails);
			return productKeyDetails;
		}
		
		List<ProductKey> productKeys = activationUtils.getProductKeys();
		
		// Columns requested from each feature; the productKey column is added separately on each
		// returned map.
		String[] featureDetailKeys = 
			{
				"featureId", 
				"Name", 
				"licensedTo"
			};
		
		for (ProductKey productKey : productKeys) {
			List<Feature> features = productKey.getFeatures();
			for (Feature feature : features) {
				// The put below requires the map returned here to accept new entries.
				Map<String, Object> featureInformation = feature.getFeatureDetails(featureDetailKeys);
				featureInformation.put("productKey", productKey.getKey());
				productKeyDetails.add(featureInformation);
			}
		}
		
		// For example, two keys with 3 and 0 features give 3 rows, while keys with no features at
		// all give the single placeholder row.
		addPlaceholderProductKeyDetails(productKeyDetails);
		
		return productKeyDetails;
	}

	private void addPlaceholderProductKeyDetails(
			List<Map<String, Object>> productKeyDetails) {
		// Adds the placeholder only when the list is empty, so real rows are never mixed with it.
		if(productKeyDetails != null && productKeyDetails.isEmpty()) {
			// LinkedHashMap keeps the column order productKey, featureId, Name, licensedTo.
			Map<String, Object> featureInformation = new LinkedHashMap<String, Object>();
			featureInformation.put("productKey", "");
			featureInformation.put("featureId", "");
			featureInformation.put("Name", "");
			featureInformation.put("licensedTo", "");
			productKeyDetails.add(featureInformation);
		}
	}
	
	private void updateParamValue(Param<?> licensingParam, List<Map<String, Object>> onlineLicenseInformation,
			boolean isInitializing) {
		try {
			// The list of row maps becomes an Object[] for the parameter, and this manager is
			// named as the update source.
			Object[] array = onlineLicenseInformation.toArray();
			Param.UpdateType updateType = DashBoardDeviceUtils.getUpdateType(isInitializing);
			licensingParam.setValue(this, array, updateType);
		} catch (ParameterEncodingException exception) {
			logger.error("Failed to update parameter value", exception);
		}
	}

	/**
	 * Adds the product key
	 * @param productKeyString the product key to be added
	 * @throws ListFeaturesException 
	 * @throws IOException 
	 */
	public void addProductKey(String productKeyString) throws ListFeaturesException, IOException {
		ActivationUtils activationUtils = ActivationUtils.getInstance();
		// "%n" is replaced with a space before formatting, so the message stays on one line. For
		// example, key ABC and "added" give: The Product Key "ABC" could not be added. Please
		// validate your key and license server connection configuration.
		String messageWithoutCarriageReturn = "The Product Key \"%s\" could not be %s.%nPlease validate your key and license server connection configuration.".replace("%n", " ");
		String failureMessage =  String.format(messageWithoutCarriageReturn, productKeyString, "added");
		// A null key or an uninitialized singleton reports the generic failure; String.format
		// renders a null key as "null".
		if (null == productKeyString || !activationUtils.isInitialized()) {
			notify(failureMessage); 
			return;
		}
		
		ProductKey productKey = new ProductKey(productKeyString);
		// The format is checked locally before the activation singleton is asked to add the key.
		if (!LicensingUtils.validateProductKey(productKey)) {
			 this.notify("Invalid Product Key format. Please enter a valid Product Key in the format XXXXX-XXXXX-XXXXX.");
			 return;
		}
		 
		// An empty message signals success; false from the singleton yields the formatted failure
		// message.
		if (activationUtils.addProductKey(productKey)) {
			this.notify("");
		} else {
			this.notify(failureMessage);
		} 
	}
	
	/**
	 * Updates the product key
	 * @param productKey the product key to be updated
	 * @throws ListFeaturesException 
	 * @throws IOException 
	 */
	public void updateProductKey(String productKey) throws ListFeaturesException, IOException {
		ActivationUtils activationUtils = ActivationUtils.getInstance();
		String messageWithoutCarriageReturn = "The Product Key \"%s\" could not be %s.%nPlease validate your key and license server connection configuration.".replace("%n", " ");
		String failureMessage =  String.format(messageWithoutCarriageReturn, productKey, "updated");
		if (null == productKey || !activationUtils.isInitialized()) {
			notify(failureMessage); 
			return;
		}
		// Only keys already known to the feature manager can be updated; an unknown string gets
		// the not-found message.
		ProductKey selectedProductKey = getSelectedProductKey(productKey);
		if (null == selectedProductKey) {
			this.notify("Product Key not found");
			return; 
		}
		
		if (activationUtils.updateProductKey(selectedProductKey)) {
			this.notify("");
		} else {
			this.notify(failureMessage);
		} 
		
	}
	
	/**
	 * Deletes the product key
	 * @param productKey the product key to be deleted
	 */
	public void deleteProductKey(String productKey) {
		ActivationUtils activationUtils = ActivationUtils.getInstance();
		if (null == productKey || !activationUtils.isInitialized()) {
			return;
		}

		ProductKey selectedProductKey = getSelectedProductKey(productKey);
		if (null == selectedProductKey) {
			return;
		} 
		
		// The outcome of the removal is not inspected; an empty message is sent whenever the key
		// was found.
		activationUtils.removeProductKey(selectedProductKey);
		this.notify("");
	}

	/**
	 * Returns null when the singleton is uninitialized, the string is null, there is no feature
	 * manager, or the manager does not know the key.
	 */
	private ProductKey getSelectedProductKey(String productKeyString) {
		ActivationUtils activationUtils = ActivationUtils.getInstance();
		if (!activationUtils.isInitialized()) {
			return null;
		}
		
		FeatureManager featureManager = activationUtils.getFeatureManager();
		
		if (null == productKeyString || null == featureManager) {
			return null;
		}

		ProductKey selectedProductKey = featureManager.getProductKey(productKeyString);
		if (null != selectedProductKey) {
			return selectedProductKey;
		}
		
		return null;
	}	

	private void notify(String message) {
		// Observable.notifyObservers only calls observers while the changed flag is set, and it
		// clears that flag afterwards, so it must be set before each notification.
		setChanged();
		notifyObservers(message);
	}	
}
