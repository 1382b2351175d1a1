// Stand-in for the DashBoard host's licensing library: checks of licence server settings and keys.
package com.tallarix.licensing.common;

import com.tallarix.licensing.model.ProductKey;

import java.util.regex.Pattern;

/**
 * Validates host names, ports and the product key format.
 */
public final class LicensingUtils {
	private static final Pattern IPV4 = Pattern
			.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	private static final Pattern HOSTNAME = Pattern
			.compile("(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");
	private static final Pattern NUMERIC = Pattern.compile("[0-9.]+");
	private static final Pattern PRODUCT_KEY = Pattern.compile("[A-Z0-9]{5}-[A-Z0-9]{5}-[A-Z0-9]{5}",
			Pattern.CASE_INSENSITIVE);

	private LicensingUtils() {
	}

	/** @return true for a dotted IPv4 address or a host name of RFC-1123 labels */
	public static boolean validateHostname(String hostname) {
		if (hostname == null || hostname.isEmpty()) {
			return false;
		}
		if (NUMERIC.matcher(hostname).matches()) {
			return IPV4.matcher(hostname).matches();
		}
		return HOSTNAME.matcher(hostname).matches();
	}

	/** @return true for a port in 1..65535 */
	public static boolean validatePort(int port) {
		return port >= 1 && port <= 65535;
	}

	/** @return true when the key reads XXXXX-XXXXX-XXXXX, X a letter or a digit */
	public static boolean validateProductKey(ProductKey productKey) {
		return productKey != null && productKey.getKey() != null
				&& PRODUCT_KEY.matcher(productKey.getKey()).matches();
	}
}
