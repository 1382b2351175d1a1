/*
 * Checks how the DashBoard device starts inside the host that DashBoardHostExtension sets up, and
 * what its start writes into the device's parameters. The first test covers a touch start: the
 * device sits under the Services tree, its service is registered, and its HTTP server answers. The
 * second test runs a fresh DBBootstrap with touch or remote-config turned off, and expects only a
 * new system service. The third test compares parameter values with the system and network values,
 * then changes system properties and refreshes to see the parameters follow.
 */
package com.tallarix.rice.dashboard.device;

import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.device;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.param;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.system;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.text;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.rice.tree.DefaultDeviceWrapper;
import com.tallarix.licensing.activation.ActivationUtils;
import com.tallarix.rice.dashboard.device.services.ServiceManager;
import com.tallarix.rice.dashboardsuite.host.DashBoardHost;
import com.tallarix.rice.dashboardsuite.system.IDashBoardSystem;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.BundleContext;

@ExtendWith(DashBoardHostExtension.class)
class StartTest {

	@Test
	void touchStartCreatesTheDeviceUnderServices() throws Exception {
		assertNotNull(DBDeviceActivator.getDefault());
		TreeObject[] services = DashBoardHost.getProductTreeManager().getProductTreeRoot("Services").getChildren();
		// Compares by identity, so the wrapper must hold the very device object that device()
		// returns, not an equal copy.
		assertTrue(Arrays.stream(services).anyMatch(t -> t instanceof DefaultDeviceWrapper && ((DefaultDeviceWrapper) t).getDevice() == device()));
		assertEquals("DashBoard Ultritouch", device().getFrame().getName());
		assertNotNull(DBDeviceActivator.getBundleContext().getServiceReference(ServiceManager.class));
		assertTrue(device().isInitialized());
		// The base URL comes from the device's own parameter, which initWritesTheSystemsValues
		// asserts is the local server URL. A 200 here shows the server is up and serving
		// connection properties.
		HttpURLConnection c = (HttpURLConnection) new URL(text("0xFF0D") + "/connect/connection-props.xml").openConnection();
		assertEquals(200, c.getResponseCode());
		File log = Platform.getLogFileLocation().toFile();
		// In the framework log, an entry's severity follows the plugin id, and 4 is the error
		// severity. A missing log file counts as no errors.
		assertFalse(log.exists() && Files.readString(log.toPath()).matches("(?s).*!ENTRY \\S+ 4 .*"), "errors in the framework log");
	}

	@Test
	void nonTouchStartRegistersOnlyTheSystem() throws Exception {
		BundleContext context = DBDeviceActivator.getBundleContext();
		int devices = DashboardSettings.getFrameConnectionManager().getDevices().size();
		// Each pair is a property name and the value that should make the bootstrap skip the touch
		// device. The two are tried one at a time.
		for (String[] launch : new String[][] {{"dashboard.touchUI", "false"}, {"remoteconfig", "false"}}) {
			String old = System.setProperty(launch[0], launch[1]);
			try {
				int systems = context.getServiceReferences(IDashBoardSystem.class, null).size();
				DBBootstrap bootstrap = new DBBootstrap();
				bootstrap.setWindowManager(DashBoardHost.getWindowManager());
				bootstrap.setProductManager(DashBoardHost.getProductTreeManager());
				bootstrap.setActivationUtils(ActivationUtils.getInstance());
				bootstrap.activate();
				// A non-touch activate must add exactly one system service, while the device count
				// taken before the loop stays the same.
				assertEquals(systems + 1, context.getServiceReferences(IDashBoardSystem.class, null).size());
				assertEquals(devices, DashboardSettings.getFrameConnectionManager().getDevices().size());
			} finally {
				// Puts back the value saved from setProperty, so the next pair and later tests see
				// the original launch settings.
				System.setProperty(launch[0], old);
			}
		}
	}

	@Test
	void initWritesTheSystemsValues() throws Exception {
		assertEquals("UT-000123", text("db.touch.serial"));
		assertEquals("2.4.1", text("db.touch.version.bsp"));
		assertEquals("ultritouch-000123", text("db.touch.id"));
		assertEquals("ultritouch-000123", device().getHardwareIdentifier());
		assertEquals("Ultritouch 2RU", text("db.touch.type"));
		assertEquals(system().getDeviceName(), text("0xFF01"));
		assertEquals(system().getLcdBrightness(), value("deviceoptions.lcdbrightness"));
		assertEquals(system().getSpeakerLevel(), value("deviceoptions.speakerlevel"));
		assertEquals(system().isSpeakerMute() ? 1 : 0, value("deviceoptions.speakermute"));
		assertEquals(1, value("deviceoptions.speaker.visible"));
		assertEquals(system().getLnf(), value("deviceoptions.lnf"));
		assertEquals("1.2", text("db.touch.version.db"));
		String url = "http://127.0.0.1:" + DashBoardHostExtension.port;
		assertEquals(url + "/uploads", text("0xFF02"));
		assertEquals(url, text("0xFF0D"));
		assertEquals("127.0.0.1", text("0xFF10"));
		assertEquals(url + "/downloads", text("device.download.url"));
		assertEquals(system().getEthernetSettings().getIp(), text("network.ip"));
		assertEquals("255.255.255.0", text("network.mask"));
		assertEquals("0.0.0.0", text("network.dns1"));
		assertEquals("02:00:00:00:01:23", text("network.mac"));
		assertNotNull(param("network.dhcp"));
		// The licensing parameter holds an array of two entries. The two assertions below read
		// fields of the first entry.
		assertEquals(2, ((Object[]) param("licensing").getValue()).length);
		assertEquals("1.40.1", text("licensing.0.feature_id"));
		assertEquals("", text("licensing.activation.0.productKey"));
		// The camera model selection offers three choices, the same as the number of PTZ models in
		// GenericCameraSlot0Device.
		assertEquals(3, ((ConstraintIntChoice) param("camera.model.label.selection").getConstraint()).getChoices().length);

		// clearProperty returns the old build value so the finally block can restore it.
		String build = System.clearProperty("DashBoard.build");
		System.setProperty("dashboard.dhcpEnabled", "false");
		try {
			// refreshAll rebuilds the parameters from the current properties. With no build
			// property, the DashBoard version reads "Unknown", and with DHCP disabled the
			// network.dhcp parameter is gone.
			device().refreshAll();
			assertEquals("Unknown", text("db.touch.version.db"));
			assertNull(param("network.dhcp"));
			assertTrue(device().isInitialized());
		} finally {
			System.setProperty("DashBoard.build", build);
			System.setProperty("dashboard.dhcpEnabled", "true");
			// Refreshes again after restoring the properties, so the version and DHCP parameters
			// are back for any later test.
			device().refreshAll();
		}
	}
}
