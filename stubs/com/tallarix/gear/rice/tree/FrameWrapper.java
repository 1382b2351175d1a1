// Stand-in for the DashBoard host's product tree: a connected device (frame) made from its
// connection settings, with a status, a connection state and, when its settings hold a
// "password", a password to unlock it.
package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;
import com.tallarix.rice.dashboardsuite.util.IStatusProvider;

import java.io.IOException;

public class FrameWrapper extends TreeParent implements IConnectableTreeObject, IDisconnectableObject, IStatusProvider, IIdentifiableObject {
	private final ConnectionSettings settings;
	private volatile boolean connected;
	private volatile boolean unlocked;
	private volatile int status = 4;
	private volatile String statusMessage = "Not connected";

	public FrameWrapper(ConnectionSettings settings) {
		super(settings.getSetting("node-name") != null ? settings.getSetting("node-name") : settings.getSetting("address"));
		this.settings = settings;
	}

	@Override
	public ConnectionSettings getConnectionSettings() {
		return settings;
	}

	@Override
	public String getPrimaryIdentifier() {
		String nodeId = settings.getSetting("node-id");
		return nodeId != null ? nodeId : settings.getSetting("address");
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void connect() {
		connected = true;
		setStatus(0, "Connected");
	}

	@Override
	public void disconnect() {
		connected = false;
		setStatus(4, "Not connected");
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatus(int status, String message) {
		this.status = status;
		this.statusMessage = message;
		fireUpdated();
	}

	public boolean isPasswordRequired() {
		return settings.getSetting("password") != null && !unlocked;
	}

	/**
	 * @return true if the password unlocks the frame
	 */
	public boolean tryPassword(String password, boolean remember, boolean notify, int timeoutMillis) throws InterruptedException, IOException {
		unlocked = settings.getSetting("password") == null || settings.getSetting("password").equals(password);
		fireUpdated();
		return unlocked;
	}
}
