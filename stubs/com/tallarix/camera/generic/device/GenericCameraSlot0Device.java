// Stand-in for the host's generic camera library: the fixed list of camera models this stand-in supports.
package com.tallarix.camera.generic.device;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows the supported camera models. This stand-in holds a small fixed list of PTZ cameras.
 */
public class GenericCameraSlot0Device {

	private static final List<CameraType> CAMERA_TYPES = List.of(
			new CameraType("Panasonic AW-UE150", "AW-UE150", CameraEquipmentType.PTZ_CAMERA_EQUIPMENT_TYPE,
					List.of(new CameraSettingType("port", 80), new CameraSettingType("protocol", "http"))),
			new CameraType("Panasonic AW-HE130", "AW-HE130", CameraEquipmentType.PTZ_CAMERA_EQUIPMENT_TYPE,
					List.of(new CameraSettingType("port", 80), new CameraSettingType("protocol", "http"))),
			new CameraType("Sony BRC-X1000", "BRC-X1000", CameraEquipmentType.PTZ_CAMERA_EQUIPMENT_TYPE,
					List.of(new CameraSettingType("port", 52381), new CameraSettingType("protocol", "udp"))));

	private GenericCameraSlot0Device() {
	}

	/**
	 * @param equipmentType the kind of equipment wanted
	 * @return the supported camera models of that kind, in a new list (empty when none)
	 */
	public static List<CameraType> getSupportedCameraTypes(CameraEquipmentType equipmentType) {
		List<CameraType> result = new ArrayList<>();
		for (CameraType type : CAMERA_TYPES) {
			if (type.getEquipmentType() == equipmentType)
				result.add(type);
		}
		return result;
	}
}
