// Stand-in for the DashBoard host's connection library: looks a device up by address, reading
// http://<address>:<port>/connect/connection-props.xml (port: host setting
// "dashboard.lookupPort", default 80) and turning its entries into persistent settings.
package com.tallarix.common.connection.manual;

import com.tallarix.common.connection.ConnectionSettings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ManualAttributeLookup {
	private static final Logger log = LoggerFactory.getLogger(ManualAttributeLookup.class);
	private static final ManualAttributeLookup DEFAULT = new ManualAttributeLookup();
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "Manual attribute lookup");
		t.setDaemon(true);
		return t;
	});

	public static ManualAttributeLookup getDefault() {
		return DEFAULT;
	}

	/**
	 * @return the settings the address serves, or null when nothing answers
	 */
	public Future<ConnectionSettings> getConnectionSettings(String address) {
		return executor.submit(() -> {
			try {
				URL url = new URL("http://" + address + ":" + Integer.getInteger("dashboard.lookupPort", 80) + "/connect/connection-props.xml");
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(3000);
				connection.setReadTimeout(3000);
				try (InputStream in = connection.getInputStream()) {
					NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("entry");
					ConnectionSettings settings = new ConnectionSettings();
					for (int i = 0; i < entries.getLength(); i++) {
						Element entry = (Element) entries.item(i);
						settings.setPersistentSetting(entry.getAttribute("key"), entry.getTextContent());
					}
					return settings;
				}
			} catch (Exception e) {
				log.warn("No connection properties at {}: {}", address, e.toString());
				return null;
			}
		});
	}
}
