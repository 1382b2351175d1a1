// Stand-in for the DashBoard host's licensing library: an activated feature and its details.
package com.tallarix.licensing.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A feature activated by a product key, described by named details.
 */
public class Feature {
	private final Map<String, String> details;

	public Feature(Map<String, String> details) {
		this.details = new LinkedHashMap<>(details);
	}

	/**
	 * @return a new mutable map of the given keys to their detail values ("" when absent)
	 */
	public Map<String, Object> getFeatureDetails(String[] keys) {
		Map<String, Object> result = new LinkedHashMap<>();
		for (String key : keys) {
			String value = details.get(key);
			result.put(key, value == null ? "" : value);
		}
		return result;
	}
}
