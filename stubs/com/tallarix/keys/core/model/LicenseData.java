// Stand-in for the DashBoard host's licensing library: the data of an installed licence.
package com.tallarix.keys.core.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The licence installed for a feature: its request code, status, use count and keys.
 */
public class LicenseData {
	private final RequestCode requestCode;
	private final String statusString;
	private final int usedCount;
	private final List<KeyData> keys;

	public LicenseData(RequestCode requestCode, String statusString, int usedCount, List<KeyData> keys) {
		this.requestCode = requestCode;
		this.statusString = statusString;
		this.usedCount = usedCount;
		this.keys = new ArrayList<>(keys);
	}

	public RequestCode getRequestCode() {
		return requestCode;
	}

	public String getStatusString() {
		return statusString;
	}

	public int getUsedCount() {
		return usedCount;
	}

	/** @return a new iterator over the keys of the licence */
	public Iterator<KeyData> getKeyData() {
		return keys.iterator();
	}
}
