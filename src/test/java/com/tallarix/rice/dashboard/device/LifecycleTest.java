/*
 * Checks how the dashboard system device starts, refreshes and closes. It covers the custom panel
 * folder in the file navigator, folders added while the navigator is absent, service panels shared
 * in slots, the external objects served for the log, layouts and icons, and the device's web
 * server. status sends a GET for the connection props file under a server URL and returns the
 * status code. The last test builds two extra devices on frames of their own, then restores the
 * web server port property and shares the host device in slot 0 again so that later tests see it.
 */
package com.tallarix.rice.dashboard.device;

import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.await;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.device;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.system;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.datasafe.DummyGearFrame;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.sharecentre.JsonShareServer;
import com.tallarix.rice.dashboard.device.services.ServiceManager;
import com.tallarix.rice.dashboardsuite.system.xmljaxb.beans.ActionType;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeRootService;
import com.tallarix.rice.navigator.tree.DirectoryTreeObject;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(DashBoardHostExtension.class)
class LifecycleTest {

	private static int status(String url) throws Exception {
		// A stopped server makes send throw IOException, which the last test expects.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/connect/connection-props.xml")).build(),
				HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	@Test
	void customPanelFolderJoinsTheFileNavigator() throws Exception {
		File panels = system().getCustomPanelRoot();
		assertTrue(panels.isDirectory());
		// The panel folder is also published as filesystem.root.
		assertEquals(panels.getAbsolutePath(), System.getProperty("filesystem.root"));
		DirectoryTreeObject navigator = (DirectoryTreeObject) TreeRootService.getDefault().getTreeRoot("File Navigator");
		assertNotNull(navigator.getChildByFile(panels));

		File later = new File(DashBoardHostExtension.root, "later");
		File dropped = new File(DashBoardHostExtension.root, "dropped");
		// Folders added and removed while no navigator root is registered must be applied once it
		// is set back: later shows up and dropped does not.
		TreeRootService.getDefault().setTreeRoot("File Navigator", null);
		system().addFolder(later);
		system().addFolder(dropped);
		system().removeFolder(dropped);
		TreeRootService.getDefault().setTreeRoot("File Navigator", navigator);
		await(() -> navigator.getChildByFile(later) != null);
		// Waits a further 300 ms so that a late add of dropped would show before the null check.
		Thread.sleep(300);
		assertNull(navigator.getChildByFile(dropped));
		// Removed so later tests see the navigator as before.
		navigator.removeChild(navigator.getChildByFile(later));

		// The default device id response is the local address with port 5254.
		assertEquals("127.0.0.1:5254", system().getDefaultResponse(ActionType.ACTION_ID.DEVICE_ID));
		assertEquals(device().getHardwareIdentifier(), system().getDeviceHardwareId());
		AtomicInteger changes = new AtomicInteger();
		Device.IDeviceListener listener = new Device.IDeviceListener() {
			@Override
			public void deviceChanged(Device d) {
				changes.incrementAndGet();
			}
		};
		device().addDeviceListener(listener);
		system().refreshDashBoardSystemDevice();
		device().removeDeviceListener(listener);
		// One refresh fires exactly one deviceChanged.
		assertEquals(1, changes.get());
	}

	@Test
	void servicePanelsShareTheirDevicesInSlots() throws Exception {
		File services = Files.createTempDirectory(DashBoardHostExtension.root.toPath(), "services").toFile();
		new File(services, "alpha").mkdir();
		// Four grid files: Alpha names the system's device id and sits in its own folder, bad.grid
		// is not valid XML, Beta names no device, and Charlie names the device by name.
		Files.writeString(new File(services, "alpha/alpha.grid").toPath(), "<abs name=\"Alpha\" device=\"" + system().getDeviceId() + "\"/>");
		Files.writeString(new File(services, "bad.grid").toPath(), "<abs");
		Files.writeString(new File(services, "beta.grid").toPath(), "<abs name=\"Beta\"/>");
		Files.writeString(new File(services, "Charlie.grid").toPath(), "<abs name=\"Charlie\" device=\"" + device().getDeviceName() + "\"/>");
		// Params 261 and 65291 are deleted before activate. 261 is read back below as 0x0105.
		device().deleteParam(device().locateParam(261));
		device().deleteParam(device().locateParam(65291));
		// A separate tree manager with its own Services root holds these panels apart from the
		// host's tree.
		ProductTreeManager ptm = new ProductTreeManager();
		ptm.addProductTreeRoot(new TreeParent("Services"));
		// The property points at the temporary folder only while activate runs and is put back
		// right after.
		String old = System.setProperty("dashboard.servicePanelRoot", services.getPath());
		ServiceManager manager = new ServiceManager();
		manager.setDashBoardSystem(system());
		manager.setProxyServer(JsonShareServer.getInstance());
		manager.setProductTreeManager(ptm);
		manager.activate();
		System.setProperty("dashboard.servicePanelRoot", old);

		TreeObject[] roots = ptm.getProductTreeRoot("Services").getChildren();
		assertEquals(List.of("Service Panels"), Arrays.stream(roots).map(TreeObject::getDisplayName).toList());
		// Only Alpha and Charlie are listed, under one Service Panels node. bad.grid and Beta are
		// left out.
		assertEquals(List.of("Alpha", "Charlie"), Arrays.stream(((TreeParent) roots[0]).getChildren()).map(TreeObject::getDisplayName).toList());
		JsonShareServer share = JsonShareServer.getInstance();
		// Slots 1 and 3 share the device, and slot 2 stays empty.
		assertEquals(Arrays.asList(device(), null, device()), Arrays.asList(share.getSharedDevice(1), share.getSharedDevice(2), share.getSharedDevice(3)));
		assertEquals("Alpha", text("0x0105"));
		assertArrayEquals(new Object[] {1, 0}, device().locateParam(65291).getValue());
	}

	@Test
	void externalObjectsGiveLayoutsLogAndIcons() throws Exception {
		Platform.getLog(DBDeviceActivator.getDefault().getBundle()).info("external object check");
		// Logs a line and waits for the log file, so that external object 4 returns file data
		// containing it.
		await(() -> Platform.getLogFileLocation().toFile().isFile());
		ExternalObject log = device().getExternalObject(4);
		assertEquals("file", log.getKind());
		assertTrue(new String(log.getData()).contains("external object check"));
		// Layout ids grouped by the resource file they must match byte for byte: 2; then 3 and 19;
		// then 35.
		int[][] layouts = {{2}, {3, 19}, {35}};
		String[] files = {"device_ui.grid", "device_ui_touch_wide_aspect.grid", "device_ui_touch_tall_aspect.grid"};
		for (int i = 0; i < layouts.length; i++) {
			for (int id : layouts[i]) {
				assertEquals("xml", device().getExternalObject(id).getKind());
				assertArrayEquals(DashBoardSystemDevice.class.getResourceAsStream("files/" + files[i]).readAllBytes(), device().getExternalObject(id).getData());
			}
		}
		// Ids 241 to 253 are images, and only 241 has showStatus set.
		for (int id = 241; id <= 253; id++) {
			assertEquals("image-data", device().getExternalObject(id).getKind());
			assertEquals(id == 241, device().getExternalObject(id).isShowStatus());
		}
		// An unknown id gives null.
		assertNull(device().getExternalObject(999));
	}

	@Test
	void refreshKeepsTheServerAndCloseStopsIt() throws Exception {
		// 0xFF0D holds the device's server URL. refreshAll must keep it, and the server must still
		// answer 200.
		String url = text("0xFF0D");
		device().refreshAll();
		assertTrue(device().isInitialized());
		assertEquals(url, text("0xFF0D"));
		assertEquals(200, status(url));

		// With the port property at 0, the second device gets a working server at its own URL, as
		// the 200 shows.
		String port = System.setProperty("dashboard.webServerPort", "0");
		// taken keeps a port bound so that the third device's server cannot use it.
		try (ServerSocket taken = new ServerSocket(0)) {
			DashBoardSystemDevice second = new DashBoardSystemDevice(new DummyGearFrame("Second Panel", "second-frame"));
			String secondUrl = second.locateParam(0xFF0D).getValueAsString();
			assertEquals(200, status(secondUrl));
			second.close();
			// After close, the URL no longer connects and the device has left the connection
			// manager.
			assertThrows(IOException.class, () -> status(secondUrl));
			assertFalse(DashboardSettings.getFrameConnectionManager().getDevices().contains(second));

			// a port in use leaves the device without its server, but initialized and closable
			System.setProperty("dashboard.webServerPort", Integer.toString(taken.getLocalPort()));
			DashBoardSystemDevice third = new DashBoardSystemDevice(new DummyGearFrame("Third Panel", "third-frame"));
			assertTrue(third.isInitialized());
			third.close();
			assertFalse(DashboardSettings.getFrameConnectionManager().getDevices().contains(third));
		} finally {
			// Puts back the shared port property and shares the host device in slot 0 again.
			System.setProperty("dashboard.webServerPort", port);
			JsonShareServer.getInstance().shareDevice(0, device());
		}
	}
}
