// Stand-in for the DashBoard host's device model: a table parameter. Each row's fields are real
// parameters of the device with OIDs "<table>.<row>.<field>", so they can be read and edited
// one by one; a row is set from a Map of field name to value.
package com.tallarix.gear.param.structs;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParamStruct extends Param<ParamStruct.Row> {

	/**
	 * A column of the table: its name, parameter type and, for a nested table, its fields.
	 */
	public static class Field {
		final String name;
		final int type;
		final List<Field> fields;

		public Field(String name, int type, List<Field> fields) {
			this.name = name;
			this.type = type;
			this.fields = fields;
		}
	}

	private final List<Field> fields;

	public ParamStruct(Device device, String name, String oid, List<Field> fields, Object[] rows) {
		super(device, name, OIDUtils.getFrom(oid), 0, TYPE_STRUCT, 0, null);
		this.fields = fields;
		try {
			setValue(device, rows, UpdateType.Init);
		} catch (ParameterEncodingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public synchronized void setValue(Object source, Object value, UpdateType updateType) throws ParameterEncodingException {
		Object[] in = value instanceof List ? ((List<?>) value).toArray() : value instanceof Object[] ? (Object[]) value : new Object[] {value};
		Row[] old = values == null ? new Row[0] : (Row[]) values;
		Row[] rows = new Row[in.length];
		for (int i = 0; i < in.length; i++) {
			rows[i] = i < old.length ? old[i] : new Row(i);
			if (in[i] instanceof Map) {
				rows[i].set(source, (Map<?, ?>) in[i], updateType);
			}
		}
		for (int i = in.length; i < old.length; i++) {
			old[i].close();
		}
		values = rows;
	}

	@Override
	public synchronized void setValue(Object source, Object value, int index, UpdateType updateType) throws ParameterEncodingException {
		Row row = getValue(index);
		if (row != null && value instanceof Map) {
			row.set(source, (Map<?, ?>) value, updateType);
		}
	}

	@Override
	public void close() {
		for (Object row : values) {
			((Row) row).close();
		}
		super.close();
	}

	@Override
	protected Object[] convertAll(Object[] in) {
		return new Row[0];
	}

	@Override
	protected Object[] newArray(int length) {
		return new Row[length];
	}

	/**
	 * One row of the table.
	 */
	public class Row implements ISubParamParent {
		private final Map<String, Param<?>> params = new LinkedHashMap<>();

		Row(int index) {
			for (Field f : fields) {
				String oid = getOid() + "." + index + "." + f.name;
				Param<?> p;
				if (f.type == TYPE_STRUCT) {
					p = new ParamStruct(device, f.name, oid, f.fields, new Object[0]);
				} else if (f.type == TYPE_STRING) {
					p = new ParamString(device, f.name, OIDUtils.getFrom(oid), 0, TYPE_STRING, 0, new String[] {""}, 0, 0);
				} else if (f.type == TYPE_FLOAT) {
					p = new ParamFloat(device, f.name, OIDUtils.getFrom(oid), 0, 0, new Float[] {0f});
				} else {
					p = new ParamInt(device, f.name, OIDUtils.getFrom(oid), 0, f.type, 0, new Integer[] {0}, 0);
				}
				params.put(f.name, p);
			}
		}

		void set(Object source, Map<?, ?> value, UpdateType updateType) throws ParameterEncodingException {
			for (Map.Entry<String, Param<?>> e : params.entrySet()) {
				if (value.containsKey(e.getKey())) {
					e.getValue().setValue(source, value.get(e.getKey()), updateType);
				}
			}
		}

		@Override
		public ISubParam getSubParam(String name) {
			return params.get(name);
		}

		void close() {
			for (Param<?> p : params.values()) {
				device.deleteParam(p);
			}
		}

		@Override
		public String toString() {
			Map<String, Object> m = new LinkedHashMap<>();
			for (Map.Entry<String, Param<?>> e : params.entrySet()) {
				m.put(e.getKey(), e.getValue() instanceof ParamStruct ? e.getValue().getValue() : e.getValue().getValue(0));
			}
			return m.toString();
		}
	}
}
