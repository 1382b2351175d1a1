// Stand-in for the DashBoard host's device model: the identifier of a parameter or command,
// either a number (written as 0xFF01) or a dotted string (such as "devices.0.status").
package com.tallarix.gear.param;

public class ObjectID {
	private final Integer intOID;
	private final String strOID;

	ObjectID(int oid) {
		this.intOID = Integer.valueOf(oid);
		this.strOID = null;
	}

	ObjectID(String oid) {
		this.intOID = null;
		this.strOID = oid;
	}

	/**
	 * @return the OID as written in the device's model
	 */
	public String getStrOID() {
		return toString();
	}

	@Override
	public String toString() {
		return intOID != null ? String.format("0x%04X", intOID) : strOID;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ObjectID && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
