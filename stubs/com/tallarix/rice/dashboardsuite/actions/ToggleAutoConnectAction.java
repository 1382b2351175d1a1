// Stand-in for the DashBoard host's auto-connect action: a checked state shared by every
// instance (the host's one preference), with JFace property-change listeners (each held once)
// told of changes.
package com.tallarix.rice.dashboardsuite.actions;

import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToggleAutoConnectAction {
	private static final Logger log = LoggerFactory.getLogger(ToggleAutoConnectAction.class);
	private static volatile boolean checked = Boolean.parseBoolean(System.getProperty("dashboard.autoConnect", "false"));
	private static final CopyOnWriteArrayList<IPropertyChangeListener> listeners = new CopyOnWriteArrayList<>();

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean value) {
		boolean old = checked;
		checked = value;
		if (old != value) {
			PropertyChangeEvent event = new PropertyChangeEvent(this, "checked", Boolean.valueOf(old), Boolean.valueOf(value));
			for (IPropertyChangeListener l : listeners) {
				l.propertyChange(event);
			}
		}
	}

	public void run() {
		log.info("Automatic connection {}", checked ? "on" : "off");
	}

	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		listeners.remove(listener);
	}
}
