// Stand-in for the DashBoard host's device model: a device's parameters by OID.
package com.tallarix.gear.param;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParamTable {
	private final Map<ObjectID, Param<?>> params = new ConcurrentHashMap<>();

	public void put(Param<?> param) {
		params.put(param.getOid(), param);
	}

	public Param<?> get(ObjectID oid) {
		return params.get(oid);
	}

	public Param<?> remove(ObjectID oid) {
		return params.remove(oid);
	}

	public List<Param<?>> values() {
		return new ArrayList<>(params.values());
	}
}
