// Stand-in for the DashBoard host's device model: a device in a frame slot with its parameters
// (kept in a ParamTable by OID), the commands it defines, and listeners told of its changes.
package com.tallarix.gear.device;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.IUpdateSource;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Device implements IUpdateSource {

	/**
	 * Told of a device's changes.
	 */
	public interface IDeviceListener {
		default void deviceChanged(Device device) {
		}

		default void statusChanged(Device device) {
		}

		default void propertyUpdated(Device device, String property, String[] values) {
		}
	}

	private static final Logger log = LoggerFactory.getLogger(Device.class);
	private final int slot;
	private final GearFrame frame;
	private final ParamTable params = new ParamTable();
	private final Set<ObjectID> commands = ConcurrentHashMap.newKeySet();
	private final List<IDeviceListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean closed;

	public Device(int slot, GearFrame frame) {
		this.slot = slot;
		this.frame = frame;
	}

	public abstract void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException;

	public abstract ExternalObject getExternalObject(int oid) throws ExternalObjectException;

	public abstract ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException;

	public abstract ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException;

	public abstract void reboot() throws IOException;

	public abstract void refreshUI();

	public abstract void refreshAll();

	public abstract boolean isInitialized();

	public boolean putParam(Param<?> param) {
		params.put(param);
		return true;
	}

	public void deleteParam(Param<?> param) {
		if (param != null) {
			params.remove(param.getOid());
			param.close();
		}
	}

	public ParamTable getParams() {
		return params;
	}

	public Param<?> locateParam(String oid) {
		return params.get(OIDUtils.getFrom(oid));
	}

	public Param<?> locateParam(int oid) {
		return params.get(OIDUtils.getFrom(oid));
	}

	public Param<?> getParam(ObjectID oid) {
		return params.get(oid);
	}

	public Object getParamValue(ObjectID oid, int index, Object defaultValue) {
		Param<?> p = params.get(oid);
		Object v = p == null ? null : p.getValue(index);
		return v == null ? defaultValue : v;
	}

	/**
	 * Declares a command the device takes.
	 */
	public void putCommand(ObjectID commandID) {
		commands.add(commandID);
	}

	protected Command reallyCreateCommand(ObjectID commandID) {
		return commands.contains(commandID) ? new Command(commandID) : null;
	}

	/**
	 * @return true if the device takes this command
	 */
	protected boolean reallyExecuteCommand(Command command) {
		return command != null && commands.contains(command.getCommandID());
	}

	protected boolean isReadOnly() {
		return false;
	}

	protected void resetParam(Param<?> param) {
		resetParam(param, 0);
	}

	protected void resetParam(Param<?> param, int index) {
		try {
			param.setValue(this, param.getValue(index), index, Param.UpdateType.Report);
		} catch (ParameterEncodingException e) {
			log.error("Cannot reset {}", param.getOid(), e);
		}
	}

	public GearFrame getFrame() {
		return frame;
	}

	public int getSlot() {
		return slot;
	}

	public String getPrimaryIdentifier() {
		return frame.getFrameID() + "/" + slot;
	}

	public String getHardwareIdentifier() {
		return frame.getHardwareIdentifier();
	}

	/**
	 * @return the device name parameter (0xFF01), or the frame's name without one
	 */
	public String getDeviceName() {
		Param<?> name = locateParam(0xFF01);
		return name != null && name.getValue(0) != null ? name.getValueAsString() : frame.getName();
	}

	public void addDeviceListener(IDeviceListener listener) {
		listeners.add(listener);
	}

	public void removeDeviceListener(IDeviceListener listener) {
		listeners.remove(listener);
	}

	protected void doInitDevice() {
		notifyDeviceChanged();
	}

	protected void notifyDeviceChanged() {
		for (IDeviceListener l : listeners) {
			l.deviceChanged(this);
		}
	}

	protected void notifyStatusChanged() {
		for (IDeviceListener l : listeners) {
			l.statusChanged(this);
		}
	}

	protected void notifyPropertyUpdated(boolean init, String property, Object source, String[] values) {
		for (IDeviceListener l : listeners) {
			l.propertyUpdated(this, property, values);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
		for (Param<?> p : params.values()) {
			p.close();
		}
	}
}
