// Stand-in for the DashBoard host's device model: turns numbers and OID strings into ObjectIDs.
package com.tallarix.gear.param;

public class OIDUtils {

	/**
	 * "0xFF01" and "65281" name the numeric OID 65281; any other string stays a string OID.
	 */
	public static ObjectID getFrom(String oid) {
		String s = oid.trim();
		if (s.matches("0[xX][0-9a-fA-F]{1,8}")) {
			return new ObjectID((int) Long.parseLong(s.substring(2), 16));
		}
		if (s.matches("\\d{1,9}")) {
			return new ObjectID(Integer.parseInt(s));
		}
		return new ObjectID(s);
	}

	public static ObjectID getFrom(int oid) {
		return new ObjectID(oid);
	}
}
