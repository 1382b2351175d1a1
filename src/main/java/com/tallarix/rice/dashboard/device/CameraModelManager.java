package com.tallarix.rice.dashboard.device;

import com.tallarix.camera.generic.device.CameraEquipmentType;
import com.tallarix.camera.generic.device.CameraSettingType;
import com.tallarix.camera.generic.device.CameraType;
import com.tallarix.camera.generic.device.GenericCameraSlot0Device;
import com.tallarix.common.util.NamedChoice;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles interfacing with the {@link GenericCameraSlot0Device} class to retrieve its contents
 * in a format that is easily usable by the dashboard
 *
 */
public class CameraModelManager {
	
	//list of all of the supported camera models within the CameraType object
	private List<CameraType> modelList;
	//the equipment type currently being used (always PTZ)
	private static final CameraEquipmentType equipmentType = CameraEquipmentType.PTZ_CAMERA_EQUIPMENT_TYPE;
	//list of any (currently monitored) extra settings that the selected model requires
	private List<CameraSettingType> storedExtraSettings;
	//selected model for dropdown
	private int selectedModel;
	//model selected previously
	private int lastSelectedModel;
	

	/**
	 * Initializes the model list to all models within {@link GenericCameraSlot0Device} that use the existing
	 * equipment type.
	 */
	public CameraModelManager() {
		modelList = GenericCameraSlot0Device.getSupportedCameraTypes(equipmentType);
	}
	
	/**
	 * Retrieves a list of all of the available camera models that can be used with this device type
	 * @return a {@link NamedChoice} list containing all of the choices that the user can make when selecting
	 * a model
	 */
	public NamedChoice[] getModelChoices() {
		List<NamedChoice> modelChoices = new ArrayList<NamedChoice>();
		if(modelList == null || modelList.isEmpty()) {
			return modelChoices.toArray(new NamedChoice[modelChoices.size()]);
		}
		
		int key = 0;
		// Building the choices resets the selection to the first model and sets lastSelectedModel
		// to -1, so the next getExtraConnectionSettings call reloads.
		selectedModel = 0;
		lastSelectedModel = -1;
		for(CameraType model : modelList) {
			// Choice keys are 0-based list indexes, so a chosen key can be passed straight to
			// setSelectedModel.
			modelChoices.add(new NamedChoice(key++, model.getCameraModelDisplayName()));
		}
		
		return modelChoices.toArray(new NamedChoice[modelChoices.size()]);
	}
	
	/**
	 * Retrieves any extra param that needs to be monitored based on the user's selected model
	 * @return a list of any extra configurable parameters that will need to be created for the chosen model
	 */
	public List<CameraSettingType> getExtraConnectionSettings() {
		// The cache reloads whenever the selection differs from lastSelectedModel; callers must
		// update lastSelectedModel themselves. An empty or null modelList here throws.
		if(storedExtraSettings == null || selectedModel != lastSelectedModel) {
			storedExtraSettings = modelList.get(selectedModel).getExtraSettings();
		}
		return storedExtraSettings;
	}
	
	/**
	 * Sets the index of the model selected as the one in use.
	 * 
	 * @param selectedModel the index in the modelList of the recently chosen model 
	 */
	public void setSelectedModel(int selectedModel) {
		// There is no range check; an index outside modelList throws in the getters below.
		this.selectedModel = selectedModel;
	}
	
	/**
	 * Public getter for lastSelectedModel
	 * @return the value of lastSelectedModel
	 */
	public int getLastSelectedModel() {
		return lastSelectedModel;
	}
	
	/**
	 * Public setter for lastSelectedModel
	 * @param lastSelectedModel the value to set
	 */
	public void setLastSelectedModel(int lastSelectedModel) {
		this.lastSelectedModel = lastSelectedModel;
	}
	
	/**
	 * Public getter for the type field of the camera
	 * @return Gets the camera model selected
	 */
	public String getCameraModel() {
		String camModel = null;
		if (modelList != null) {
			if (!modelList.isEmpty()) {
				// This returns null when there are no models instead of indexing into an empty
				// list.
				camModel = modelList.get(selectedModel).getCameraType();
			}
		}
		return camModel;
	}
	
	/**
	 * Public getter for the equipmentType field of the camera
	 * @return Gets the equipment type using the device
	 * @see CameraEquipmentType
	 * @see CameraType
	 */
	public String getEquipmentType() {
		String equipmentType = null;
		if (modelList != null) {
			if (!modelList.isEmpty()) {
				equipmentType = modelList.get(selectedModel).getEquipmentType().getEquipmentType();
			}
		}
		return equipmentType;
	}
}
