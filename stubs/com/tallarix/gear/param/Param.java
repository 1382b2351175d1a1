// Stand-in for the DashBoard host's device model: a parameter of a device. It keeps its values
// converted to its type, as a parameter model encodes them: int types take whole numbers,
// Booleans (1/0) and numeric strings; the string type takes any value's text; IPv4 parameters
// hold the address as a 32-bit number and show it dotted.
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.structs.ISubParamParent;

import java.util.List;

public class Param<T> implements ISubParamParent.ISubParam {

	public enum UpdateType {
		Init, Report, SetResponse
	}

	public static final int TYPE_INT16 = 2;
	public static final int TYPE_INT32 = 4;
	public static final int TYPE_FLOAT = 5;
	public static final int TYPE_STRING = 7;
	public static final int TYPE_STRUCT = 11;
	public static final int TYPE_INT16_ARRAY = 12;
	public static final int WIDGET_IPV4 = 19;

	protected final Device device;
	private final String name;
	private final ObjectID oid;
	private final int type;
	private final int widget;
	protected volatile Object[] values;
	private volatile Constraint constraint;
	private volatile boolean closed;

	protected Param(Device device, String name, ObjectID oid, int access, int type, int widget, Object[] initial) {
		this.device = device;
		this.name = name;
		this.oid = oid;
		this.type = type;
		this.widget = widget;
		try {
			this.values = convertAll(initial == null ? new Object[0] : initial);
		} catch (ParameterEncodingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		device.putParam(this);
	}

	/**
	 * Sets the whole value when given an array or list, otherwise the value at index 0.
	 */
	public void setValue(Object source, Object value, UpdateType updateType) throws ParameterEncodingException {
		if (value instanceof List) {
			value = ((List<?>) value).toArray();
		}
		if (value instanceof Object[]) {
			values = convertAll((Object[]) value);
		} else {
			setValue(source, value, 0, updateType);
		}
	}

	public synchronized void setValue(Object source, Object value, int index, UpdateType updateType) throws ParameterEncodingException {
		Object[] next = newArray(Math.max(values.length, index + 1));
		System.arraycopy(values, 0, next, 0, values.length);
		next[index] = convert(value, index);
		values = next;
	}

	public Object[] getValue() {
		return values.clone();
	}

	@SuppressWarnings("unchecked")
	public T getValue(int index) {
		Object[] v = values;
		return index < v.length ? (T) v[index] : null;
	}

	public String getValueAsString() {
		return getValueAsString(0);
	}

	public String getValueAsString(int index) {
		Object v = getValue(index);
		if (v instanceof Integer && widget == WIDGET_IPV4) {
			long ip = ((Integer) v).longValue() & 0xFFFFFFFFL;
			return (ip >> 24) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
		}
		return v == null ? null : String.valueOf(v);
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public ObjectID getOid() {
		return oid;
	}

	public Constraint getConstraint() {
		return constraint;
	}

	public void replaceConstraint(Constraint oldConstraint, Constraint newConstraint) {
		if (constraint == oldConstraint) {
			constraint = newConstraint;
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
	}

	@Override
	public Param<?> getParam() {
		return this;
	}

	protected Object[] convertAll(Object[] in) throws ParameterEncodingException {
		Object[] out = newArray(in.length);
		for (int i = 0; i < in.length; i++) {
			out[i] = convert(in[i], i);
		}
		return out;
	}

	protected Object[] newArray(int length) {
		switch (type) {
		case TYPE_STRING:
			return new String[length];
		case TYPE_FLOAT:
			return new Float[length];
		default:
			return new Integer[length];
		}
	}

	/**
	 * Encodes one value for this parameter's type.
	 */
	protected Object convert(Object value, int index) throws ParameterEncodingException {
		if (type == TYPE_STRING) {
			return value == null ? "" : String.valueOf(value);
		}
		if (value instanceof Boolean) {
			value = ((Boolean) value) ? 1 : 0;
		}
		try {
			if (value instanceof String) {
				value = Double.valueOf(((String) value).trim());
			}
			if (value instanceof Number) {
				Number n = (Number) value;
				return type == TYPE_FLOAT ? (Object) Float.valueOf(n.floatValue()) : (Object) Integer.valueOf((int) n.longValue());
			}
		} catch (NumberFormatException e) {
			// falls through to the encoding error below
		}
		throw new ParameterEncodingException("Parameter " + oid + " cannot encode " + value);
	}
}
