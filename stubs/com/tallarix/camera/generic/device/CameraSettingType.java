// Stand-in for the host's generic camera library: one extra connection setting of a camera model.
package com.tallarix.camera.generic.device;

/**
 * An extra connection setting a camera model needs, with its tag and default value.
 */
public class CameraSettingType {
	private final String settingTag;
	private final Object defaultValue;

	/**
	 * @param settingTag the setting's key, e.g. "port"
	 * @param defaultValue the value used when none is given
	 */
	public CameraSettingType(String settingTag, Object defaultValue) {
		this.settingTag = settingTag;
		this.defaultValue = defaultValue;
	}

	public String getSettingTag() {
		return settingTag;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
