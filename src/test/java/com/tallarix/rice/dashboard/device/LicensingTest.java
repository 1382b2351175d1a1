/*
 * Checks the license key table, the activation server settings, the product key commands and the
 * license server state through the shared device's params and commands. row reads the five text
 * columns of one licensing table row. The tests expect the connection test and the product key add
 * to fail, and they assert the messages shown for those failures.
 */
package com.tallarix.rice.dashboard.device;

import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.command;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.device;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.param;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.set;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.text;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.keys.rice.DashBoardLicenseUtils;
import com.tallarix.licensing.activation.ActivationUtils;
import com.tallarix.licensing.model.LicenseServerState;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(DashBoardHostExtension.class)
class LicensingTest {
	/**
	 * Has the XXXXX-XXXXX-XXXXX form the product key check accepts; "ABC" below does not.
	 */
	private static final String KEY = "ABCDE-12345-FGHIJ";

	private static List<String> row(int row) {
		String p = "licensing." + row + ".";
		// Columns in order: status, feature id, feature name, request code, license key.
		return List.of(text(p + "license_status"), text(p + "feature_id"), text(p + "feature_name"), text(p + "request_code"), text(p + "license_key"));
	}

	@Test
	void rossKeysTableListsFeaturesAndDecodesNoKey() throws Exception {
		set("licensing.refresh", new Integer[] {1});
		// The refresh flag drops back to 0 once the table is rebuilt.
		assertEquals(0, value("licensing.refresh"));
		String hardwareId = DashBoardLicenseUtils.getDefault().getHardwareIDManager().getHardwareIDs(true)[0].getId();
		// Row 1 has no key, and its request code ends with the first hardware id.
		assertEquals(List.of("<#ff0000>", "1.40.2", "Service Panels", "0001-0028-0002-" + hardwareId, ""), row(1));

		set("licensing.0.license_key", "X".repeat(24));
		// This write leaves the key empty.
		assertEquals("", text("licensing.0.license_key"));
		set("licensing.0.license_key", new String[] {KEY});
		assertEquals(KEY, text("licensing.0.license_key"));
		// A stored key that has not been checked is shown with the unchecked status.
		assertEquals("Unchecked License Key<#FFFF00>", text("licensing.0.license_status"));
		List<String> before = row(0);
		command("cmds.license.install", Map.of("license_key", KEY));
		command("cmds.license.remove", Map.of("license_key", KEY));
		// Installing and then removing the same key leaves row 0 as it was.
		assertEquals(before, row(0));
		set("licensing.refresh", new Integer[] {1});
		// Refresh drops a key that was only entered and never installed.
		assertEquals("", text("licensing.0.license_key"));
	}

	@Test
	void activationSettingsAreCheckedSavedAndTested() throws Exception {
		String p = "licensing.activation.settings.";
		set(p + "servertype", new Integer[] {1});
		// Server type 1 starts with an empty host, port 80 and no HTTPS. Type 0 uses the fixed
		// activation host on port 443 with HTTPS.
		assertEquals(List.of("", 80, 0), List.of(text(p + "hostname"), value(p + "port"), value(p + "httpsconnection")));
		set(p + "servertype", new Integer[] {0});
		assertEquals(List.of("activation.tallarix.cloud", 443, 1), List.of(text(p + "hostname"), value(p + "port"), value(p + "httpsconnection")));
		set(p + "servertype", new Integer[] {1});
		set(p + "hostname", new String[] {"  rpm.studio.local  "});
		set(p + "hostname", new String[] {"bad host"});
		set(p + "port", new Integer[] {8080});
		set(p + "port", new Integer[] {0});
		set(p + "port", new Integer[] {70000});
		set(p + "httpsconnection", new Integer[] {1});
		set("licensing.activation.savesettings", new Integer[] {1});
		set(p + "servertype", new Integer[] {0});
		// Of the edits above, the trimmed host, port 8080 and HTTPS were saved. The bad host,
		// ports 0 and 70000, and the later switch to type 0 were not saved, so refreshAll reads
		// back the saved settings.
		device().refreshAll();
		assertEquals(List.of(1, "rpm.studio.local", 8080, 1),
				List.of(value(p + "servertype"), text(p + "hostname"), value(p + "port"), value(p + "httpsconnection")));

		set("licensing.activation.testconnection", new Integer[] {1});
		assertEquals("Connection Failed. Check RPM / Activation Hostname and Port information.", text("licensing.message"));
		assertEquals(1, value("licensing.show.message"));
		set("licensing.show.message", new Integer[] {1});
		assertEquals("", text("licensing.message"));
		// Writing 1 to show.message acts as a dismissal: it clears the text and drops the flag
		// back to 0.
		assertEquals(0, value("licensing.show.message"));
	}

	@Test
	void productKeysAreRefusedByTheServer() throws Exception {
		command("cmds.license.activation.add", Map.of("productKey", KEY));
		assertEquals("The Product Key \"" + KEY + "\" could not be added. Please validate your key and license server connection configuration.",
				text("licensing.message"));
		// A key in valid form fails at the server, while a short key is refused by the format
		// check first.
		command("cmds.license.activation.add", Map.of("productKey", "ABC"));
		assertEquals("Invalid Product Key format. Please enter a valid Product Key in the format XXXXX-XXXXX-XXXXX.", text("licensing.message"));
		// Update and delete of a key that was never added both report that it was not found.
		command("cmds.license.activation.update", Map.of("productKey", KEY));
		assertEquals("Product Key not found", text("licensing.message"));
		command("cmds.license.activation.delete", Map.of("productKey", KEY));
		assertEquals("Product Key not found", text("licensing.message"));
		// The activation table keeps one empty row when it has no keys.
		assertEquals(1, param("licensing.activation").getValue().length);
		assertEquals("", text("licensing.activation.0.productKey"));
	}

	@Test
	void licenseServerStateFollowsTheLibrary() throws Exception {
		ActivationUtils.getInstance().checkServerConnectivity();
		// After a connectivity check the state reads 2. A grace period update with a state built
		// from true sets it to 0.
		assertEquals(2, value("licensing.activation.license_server_state"));
		new ActivationGracePeriodListener(device()).update(new LicenseServerState(true));
		assertEquals(0, value("licensing.activation.license_server_state"));
	}
}
