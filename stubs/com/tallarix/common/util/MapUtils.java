// Stand-in for the DashBoard host's common utilities: typed reads from maps.
package com.tallarix.common.util;

import java.util.Map;

/**
 * Reads values out of maps.
 */
public class MapUtils {

	private MapUtils() {
	}

	/**
	 * @param map the map to read, may be <code>null</code>
	 * @param key the key to look up
	 * @param defaultValue returned when the map has no non-null value for the key
	 * @return the value as a String (its {@link String#valueOf(Object)} form if not a String)
	 */
	public static String stringFromMap(Map<String, Object> map, String key, String defaultValue) {
		if (map == null)
			return defaultValue;
		Object value = map.get(key);
		if (value == null)
			return defaultValue;
		return value instanceof String ? (String) value : String.valueOf(value);
	}
}
