// Stand-in for the host's generic camera library: the kinds of camera equipment.
package com.tallarix.camera.generic.device;

/**
 * A kind of camera equipment.
 */
public enum CameraEquipmentType {
	PTZ_CAMERA_EQUIPMENT_TYPE("ptz-camera");

	private final String equipmentType;

	CameraEquipmentType(String equipmentType) {
		this.equipmentType = equipmentType;
	}

	/**
	 * @return the equipment type as written in connection settings, e.g. "ptz-camera"
	 */
	public String getEquipmentType() {
		return equipmentType;
	}
}
