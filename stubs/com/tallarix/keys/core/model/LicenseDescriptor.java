// Stand-in for the DashBoard host's licensing library: a licensable feature of the host.
package com.tallarix.keys.core.model;

/**
 * Names a licensable feature by company, product and feature id.
 */
public class LicenseDescriptor {
	private final int companyID;
	private final int productID;
	private final int productFeatureID;
	private final String name;

	public LicenseDescriptor(int companyID, int productID, int productFeatureID, String name) {
		this.companyID = companyID;
		this.productID = productID;
		this.productFeatureID = productFeatureID;
		this.name = name;
	}

	public int getCompanyID() {
		return companyID;
	}

	public int getProductID() {
		return productID;
	}

	public int getProductFeatureID() {
		return productFeatureID;
	}

	public String getProductFeatureName() {
		return name;
	}

	/** @return "company.product.feature" */
	public String getFullFeatureIDString() {
		return String.format("%d.%d.%d", companyID, productID, productFeatureID);
	}
}
