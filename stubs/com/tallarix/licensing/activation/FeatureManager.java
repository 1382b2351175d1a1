// Stand-in for the DashBoard host's licensing library: looks up the product keys held.
package com.tallarix.licensing.activation;

import com.tallarix.licensing.model.ProductKey;

import java.util.Collection;
import java.util.Collections;

/**
 * A view of the product keys held.
 */
public class FeatureManager {
	private final Collection<ProductKey> productKeys;

	public FeatureManager(Collection<ProductKey> productKeys) {
		this.productKeys = productKeys;
	}

	/** @return the held product key with this key string, or null */
	public ProductKey getProductKey(String key) {
		for (ProductKey productKey : productKeys) {
			if (productKey.getKey() != null && productKey.getKey().equals(key)) {
				return productKey;
			}
		}
		return null;
	}

	public Collection<ProductKey> getProductKeys() {
		return Collections.unmodifiableCollection(productKeys);
	}
}
