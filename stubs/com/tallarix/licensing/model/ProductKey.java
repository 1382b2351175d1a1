// Stand-in for the DashBoard host's licensing library: a product key, with no activated features.
package com.tallarix.licensing.model;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A product key. Nothing is activated here, so it has no features.
 */
public class ProductKey {
	private final String key;

	public ProductKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/** @return the features the key activates: none */
	public List<Feature> getFeatures() {
		return Collections.emptyList();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ProductKey && Objects.equals(key, ((ProductKey) o).key);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(key);
	}
}
