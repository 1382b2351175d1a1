/*
 * Starts the dashboard host with the plug-in at most once per test run and gives the test classes
 * static helpers to reach its system device. beforeAll keeps the host under the key "host" in the
 * root context's global store, with DashBoardHost::stop as the stored AutoCloseable. Before the
 * host starts, system properties point the panel and upgrade folders into a new temporary
 * directory and point both ports at one free port. The device helpers look the device up again on
 * every call. Changes go through the remote change path, and the helpers wait either on the
 * device's notification queue or by polling a condition for up to ten seconds.
 */
package com.tallarix.rice.dashboard.device;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.rice.dashboardsuite.host.DashBoardHost;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Boots the host stand-in with the plug-in once per JVM, on folders and a port of the tests' own.
 */
public class DashBoardHostExtension implements BeforeAllCallback {
	/**
	 * Temporary parent of the CustomPanels, ServicePanels and Upgrades folders named in the
	 * properties. It is set only by the first beforeAll, and tests use it to place files beside or
	 * outside those folders.
	 */
	static File root;
	/**
	 * One free port, written to both the web server and the lookup port properties.
	 */
	static int port;

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		// getOrComputeIfAbsent runs the lambda for the first test class only. Later classes find
		// the "host" key already in the root store and do not start the host a second time.
		context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent("host", k -> {
			try {
				root = Files.createTempDirectory("dashboard-test").toFile();
				// Binding port 0 gets a free port from the operating system. The socket is closed
				// at once so that the port number can be handed to the host.
				try (ServerSocket s = new ServerSocket(0)) {
					port = s.getLocalPort();
				}
				// These properties are set before start so that they are in place when the host
				// starts.
				System.setProperty("dashboard.customPanelRoot", new File(root, "CustomPanels").getPath());
				System.setProperty("dashboard.servicePanelRoot", new File(root, "ServicePanels").getPath());
				System.setProperty("dashboard.upgradePath", new File(root, "Upgrades").getPath());
				new File(root, "Upgrades").mkdirs();
				System.setProperty("dashboard.webServerPort", Integer.toString(port));
				System.setProperty("dashboard.lookupPort", Integer.toString(port));
				// The relative path is resolved against the working directory of the test JVM.
				DashBoardHost.start(new File("dashboard.properties"));
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so any failure surfaces wrapped from
				// the beforeAll of whichever class ran first.
				throw new IllegalStateException(e);
			}
			return (AutoCloseable) DashBoardHost::stop;
		});
	}

	static DashBoardSystemDevice device() {
		// Takes the first DashBoardSystemDevice the frame connection manager lists. get() throws
		// NoSuchElementException when no such device is registered.
		return (DashBoardSystemDevice) DashboardSettings.getFrameConnectionManager().getDevices().stream()
				.filter(d -> d instanceof DashBoardSystemDevice).findFirst().get();
	}

	static DashBoardSystem system() {
		return (DashBoardSystem) device().getSystem();
	}

	/**
	 * Changes a param as a remote DashBoard does.
	 */
	static void set(String oid, Object value) throws Exception {
		// The value is passed as given, with "test" as the source. Tests mostly pass Integer or
		// String arrays, and a few pass a bare value.
		device().requestRemoteParamChange("test", device().locateParam(oid), value);
	}

	static Object value(String oid) {
		// Returns element 0 of the param's value.
		return device().locateParam(oid).getValue(0);
	}

	static String text(String oid) {
		return device().locateParam(oid).getValueAsString();
	}

	/**
	 * Sends a command as a remote DashBoard does and waits until the device's queue has run it.
	 */
	static void command(String oid, Map<String, Object> arguments) throws Exception {
		Command c = device().createCommand("test", OIDUtils.getFrom(oid));
		c.getArguments().putAll(arguments);
		device().reallyExecuteCommand(c);
		// The countdown is queued on the same notification thread after the command, so it fires
		// once the queue has moved past the command. The assertion fails the test if that takes
		// more than ten seconds.
		CountDownLatch done = new CountDownLatch(1);
		device().getUpdateNotificationThread().invokeLater(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 10 s, then checks the condition once more. A condition that
		// turns true right at the deadline therefore still passes.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static Param<?> param(String oid) {
		return device().locateParam(oid);
	}
}
