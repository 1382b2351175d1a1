// Stand-in for the host's generic camera library: a camera model and the extra settings it needs.
package com.tallarix.camera.generic.device;

import java.util.Collections;
import java.util.List;

/**
 * A supported camera model.
 */
public class CameraType {
	private final String displayName;
	private final String cameraType;
	private final CameraEquipmentType equipmentType;
	private final List<CameraSettingType> extraSettings;

	/**
	 * @param displayName the name shown to users
	 * @param cameraType the model code, e.g. "AW-UE150"
	 * @param equipmentType the kind of equipment
	 * @param extraSettings the extra connection settings the model needs
	 */
	public CameraType(String displayName, String cameraType, CameraEquipmentType equipmentType,
			List<CameraSettingType> extraSettings) {
		this.displayName = displayName;
		this.cameraType = cameraType;
		this.equipmentType = equipmentType;
		this.extraSettings = extraSettings == null ? Collections.emptyList() : List.copyOf(extraSettings);
	}

	public String getCameraModelDisplayName() {
		return displayName;
	}

	/**
	 * @return the extra connection settings, never <code>null</code> (read-only)
	 */
	public List<CameraSettingType> getExtraSettings() {
		return extraSettings;
	}

	public String getCameraType() {
		return cameraType;
	}

	public CameraEquipmentType getEquipmentType() {
		return equipmentType;
	}
}
