// Stand-in for the DashBoard host's UI tools: converts dotted IPv4 addresses to numbers.
package com.tallarix.gear.uitools;

/**
 * IPv4 address helpers.
 */
public class IPAddressTextField {

	private IPAddressTextField() {
	}

	/**
	 * @param dotted an address such as "192.168.0.10"
	 * @return the address as a number (a&lt;&lt;24 | b&lt;&lt;16 | c&lt;&lt;8 | d); 0 for "0", an
	 *         empty or an unparseable string; <code>null</code> for <code>null</code>
	 */
	public static Long convertToLong(String dotted) {
		if (dotted == null)
			return null;
		String[] parts = dotted.trim().split("\\.", -1);
		if (parts.length != 4)
			return 0L;
		long value = 0;
		for (String part : parts) {
			if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(c -> c >= '0' && c <= '9'))
				return 0L;
			int octet = Integer.parseInt(part);
			if (octet > 255)
				return 0L;
			value = (value << 8) | octet;
		}
		return value;
	}
}
