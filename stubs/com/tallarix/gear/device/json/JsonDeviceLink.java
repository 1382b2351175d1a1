// Stand-in for the DashBoard host's device model: builds a device's parameters and commands
// from the "payload" of a device description (.ogjson). Its plain form:
//   {"params": [{"oid": "...", "name": "...", "type": "int16|int32|float|string|struct",
//                "widget": "ipv4", "value": [...], "constraint": "int-choice|string-choice",
//                "fields": [{"name": "...", "type": "...", "fields": [...]}]}],
//    "commands": [{"oid": "...", "name": "..."}]}
package com.tallarix.gear.device.json;

import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonDeviceLink {
	private static final JsonDeviceLink DEFAULT = new JsonDeviceLink();

	public static JsonDeviceLink getDefault() {
		return DEFAULT;
	}

	public void initDevice(Device device, Map<?, ?> payload) {
		for (Param<?> old : device.getParams().values()) {
			device.deleteParam(old);
		}
		for (Object o : list(payload.get("params"))) {
			createParam(device, (Map<?, ?>) o);
		}
		for (Object o : list(payload.get("commands"))) {
			device.putCommand(OIDUtils.getFrom(String.valueOf(((Map<?, ?>) o).get("oid"))));
		}
	}

	private void createParam(Device device, Map<?, ?> def) {
		String oidString = String.valueOf(def.get("oid"));
		ObjectID oid = OIDUtils.getFrom(oidString);
		String name = String.valueOf(def.get("name"));
		int type = typeOf(def.get("type"));
		Object[] value = list(def.get("value")).toArray();
		int widget = "ipv4".equals(def.get("widget")) ? Param.WIDGET_IPV4 : 0;
		Param<?> param;
		if (type == Param.TYPE_STRUCT) {
			param = new ParamStruct(device, name, oidString, fields(def.get("fields")), value);
		} else if (type == Param.TYPE_STRING) {
			param = new ParamString(device, name, oid, 0, type, widget, toStrings(value), 0, 0);
		} else if (type == Param.TYPE_FLOAT) {
			param = new ParamFloat(device, name, oid, 0, widget, toNumbers(value));
		} else {
			param = new ParamInt(device, name, oid, 0, type, widget, toNumbers(value), 0);
		}
		if ("string-choice".equals(def.get("constraint"))) {
			param.replaceConstraint(null, new ConstraintStringStringChoice(new NamedChoice[0], true));
		} else if ("int-choice".equals(def.get("constraint"))) {
			param.replaceConstraint(null, new ConstraintIntChoice(new NamedChoice[0]));
		}
	}

	private List<ParamStruct.Field> fields(Object defs) {
		List<ParamStruct.Field> fields = new ArrayList<>();
		for (Object o : list(defs)) {
			Map<?, ?> f = (Map<?, ?>) o;
			fields.add(new ParamStruct.Field(String.valueOf(f.get("name")), typeOf(f.get("type")), fields(f.get("fields"))));
		}
		return fields;
	}

	private static int typeOf(Object type) {
		switch (String.valueOf(type)) {
		case "int16":
			return Param.TYPE_INT16;
		case "float":
			return Param.TYPE_FLOAT;
		case "string":
			return Param.TYPE_STRING;
		case "struct":
			return Param.TYPE_STRUCT;
		case "int16-array":
			return Param.TYPE_INT16_ARRAY;
		default:
			return Param.TYPE_INT32;
		}
	}

	private static List<?> list(Object o) {
		return o instanceof List ? (List<?>) o : new ArrayList<>();
	}

	private static String[] toStrings(Object[] in) {
		String[] out = new String[in.length];
		for (int i = 0; i < in.length; i++) {
			out[i] = String.valueOf(in[i]);
		}
		return out;
	}

	private static Number[] toNumbers(Object[] in) {
		Number[] out = new Number[in.length];
		for (int i = 0; i < in.length; i++) {
			out[i] = (Number) in[i];
		}
		return out;
	}
}
