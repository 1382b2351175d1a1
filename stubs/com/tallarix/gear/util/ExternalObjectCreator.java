// Stand-in for the DashBoard host's device library: reads a resource into an ExternalObject.
package com.tallarix.gear.util;

import com.tallarix.gear.device.ExternalObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ExternalObjectCreator {
	private static final ExternalObjectCreator DEFAULT = new ExternalObjectCreator();

	public static ExternalObjectCreator getDefault() {
		return DEFAULT;
	}

	public ExternalObject createExternalObject(int id, String kind, URL resource) throws IOException {
		if (resource == null) {
			throw new FileNotFoundException("No resource for external object " + id);
		}
		try (InputStream in = resource.openStream()) {
			return new ExternalObject(id, kind, in.readAllBytes());
		}
	}

	public void setShowStatus(ExternalObject object, boolean showStatus) {
		object.setShowStatus(showStatus);
	}
}
