/*
 * Checks the device table, row connection and password params, the add and remove device commands,
 * the discovered device list, reboot, and the file trees used to open and remove panels. Each test
 * builds product tree entries with frame, which adds connection settings to the system, rebuilds
 * the device table and returns the newest tree child, so device rows follow the order of the tree.
 * clearTree empties the tree root after every test so the next test's rows start at 0 again. Panel
 * files are written under the shared host's custom panel folder and are selected in the tree
 * params by the ids fileId builds.
 */
package com.tallarix.rice.dashboard.device;

import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.await;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.command;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.device;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.param;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.set;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.system;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.text;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.rice.dashboardsuite.host.DashBoardHost;
import com.tallarix.rice.dashboardsuite.host.HostWindowManager;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(DashBoardHostExtension.class)
class DevicesTest {

	private static TreeParent root() {
		return DashBoardHost.getProductTreeManager().getProductTreeRoot();
	}

	/**
	 * Searches the root's children for the node id; tests expect null when nothing matches.
	 */
	private static TreeObject find(String nodeId) {
		return DashBoardHost.getProductTreeManager().findInTree(root().getChildren(), nodeId);
	}

	/**
	 * Takes settings as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
	 * the last key.
	 */
	private static FrameWrapper frame(String... settings) {
		ConnectionSettings s = new ConnectionSettings();
		for (int i = 0; i < settings.length; i += 2) {
			s.setPersistentSetting(settings[i], settings[i + 1]);
		}
		system().addDevice(s);
		// The table is rebuilt here so that the devices params match the tree before the test
		// reads them. The last child of the root is then taken as the frame just added.
		device().restoreDeviceTable();
		TreeObject[] children = root().getChildren();
		return (FrameWrapper) children[children.length - 1];
	}

	/**
	 * One connection settings row in the shape cmds.add_device takes: key, value and a persist
	 * flag of 1 or 0.
	 */
	private static Map<String, Object> entry(String key, String value, int persist) {
		return Map.of("key", key, "value", value, "persist", persist);
	}

	private static String fileId(File f) {
		// Prefix, then the absolute path with separators turned into commas, plus a trailing comma
		// for folders. For example, /tmp/x/top.grid gives FileNavigator,,tmp,x,top.grid.
		return "FileNavigator," + f.getAbsolutePath().replace(File.separatorChar, ',') + (f.isDirectory() ? "," : "");
	}

	private static List<NamedChoice> choices(String oid) {
		// The cast fails for a param whose constraint is not a string-string choice.
		return Arrays.asList(((ConstraintStringStringChoice) param(oid).getConstraint()).getChoices());
	}

	private static Object lastEditor() {
		List<Object> opened = ((HostWindowManager) DashBoardHost.getWindowManager()).getOpenedEditors();
		// Throws IndexOutOfBoundsException when no editor has been opened.
		return opened.get(opened.size() - 1);
	}

	@AfterEach
	void clearTree() {
		// Removes every child of the root so that row numbers in the next test start from 0.
		for (TreeObject t : root().getChildren()) {
			root().removeChild(t);
		}
	}

	@Test
	void deviceTableFollowsTheProductTree() throws Exception {
		FrameWrapper rpm = frame("node-id", "rpm-1", "node-name", "RPM", "address", "10.0.0.1", "equipmentType", "rpmserver");
		// This frame has no node-id, and its address takes that place, as the rows below and the
		// views tree show.
		frame("node-name", "Locked", "address", "10.0.0.2", "password", "secret");
		assertEquals("RPM", text("devices.0.name"));
		assertEquals(16, value("devices.0.status"));
		assertEquals("Not connected", text("devices.0.status_text"));
		assertEquals(0, value("devices.0.isRPMAdmin"));
		assertEquals(0, value("devices.0.connection_state"));
		// The connection settings rows are listed in key order.
		assertEquals(List.of("address", "equipmentType", "node-id", "node-name"),
				List.of(text("devices.0.connection_settings.0.key"), text("devices.0.connection_settings.1.key"),
						text("devices.0.connection_settings.2.key"), text("devices.0.connection_settings.3.key")));
		// A node-id row holding the address is listed even though none was given.
		assertEquals("node-id", text("devices.1.connection_settings.1.key"));
		assertEquals("10.0.0.2", text("devices.1.connection_settings.1.value"));
		assertEquals(1, value("devices.1.needs_password"));
		// Pairs of frame status and expected row status: 0→1, 1→2, 2→4, 4→16 and 7→8. Each
		// expected value is a single bit.
		int[][] statuses = {{0, 1}, {1, 2}, {2, 4}, {4, 16}, {7, 8}};
		for (int[] s : statuses) {
			rpm.setStatus(s[0], "status " + s[0]);
			assertEquals(s[1], value("devices.0.status"));
		}
		assertEquals("status 7", text("devices.0.status_text"));
		System.setProperty("dashboard.rpmAdmin", "true");
		// The property only has to be set while fireUpdated runs; the row keeps 1 after it is
		// cleared.
		rpm.fireUpdated();
		System.clearProperty("dashboard.rpmAdmin");
		assertEquals(1, value("devices.0.isRPMAdmin"));

		File panels = system().getCustomPanelRoot();
		File grid = new File(panels, "top.grid");
		Files.writeString(grid.toPath(), "<abs/>");
		new File(panels, "sub").mkdir();
		// A grid file and an empty folder are added before the views tree is rebuilt, so both must
		// appear in it.
		device().restoreOpenViewsTree();
		List<NamedChoice> views = choices("open.views.tree");
		// Each label starts with one dash per level of depth below the section headings.
		assertEquals(new NamedChoice("Devices", "Devices<i-u:eo://0xF9>"), views.get(0));
		assertEquals(new NamedChoice("rpm-1", "-RPM<i-u:eo://0xF4>"), views.get(1));
		assertEquals(new NamedChoice("10.0.0.2", "-Locked<i-u:eo://0xF8>"), views.get(2));
		assertEquals(new NamedChoice("Files", "Files"), views.get(3));
		assertEquals(new NamedChoice(fileId(panels), "-CustomPanels"), views.get(4));
		assertTrue(views.contains(new NamedChoice(fileId(grid), "--top.grid<i-u:eo://0xF2>")));
		// The empty folder gets a child entry whose id is the folder's id followed by "empty".
		assertTrue(views.contains(new NamedChoice(fileId(new File(panels, "sub")) + "empty", "---empty<i-u:eo://0xF3>")));
		// The upload tree holds the same entries as the file part of the views tree, from
		// CustomPanels on.
		assertEquals(views.subList(4, views.size()), choices("panel.upload.tree"));
	}

	@Test
	void connectAndPasswordReachTheRowsDevice() throws Exception {
		FrameWrapper open = frame("node-id", "open-1", "address", "10.0.0.3", "password", "first");
		FrameWrapper locked = frame("node-id", "locked-1", "address", "10.0.0.4", "password", "secret");
		set("devices.0.connection_state", new Integer[] {1});
		assertTrue(open.isConnected());
		assertEquals(1, value("devices.0.connection_state"));
		set("devices.0.connection_state", new Integer[] {0});
		assertFalse(open.isConnected());
		assertEquals(0, value("devices.0.connection_state"));
		set("password.index", new Integer[] {1});
		set("password.string", new String[] {"wrong"});
		// password.index picks the row the password goes to. A wrong password leaves
		// needs_password at 1.
		assertEquals(1, value("devices.1.needs_password"));
		set("password.string", new String[] {"secret"});
		assertFalse(locked.isPasswordRequired());
		assertEquals(0, value("devices.1.needs_password"));
		set("password.index", new Integer[] {0});
		set("password.string", new String[] {"first"});
		assertFalse(open.isPasswordRequired());
	}

	@Test
	void addDeviceAndRemoveDeviceChangeTheTree() throws Exception {
		// Adds a frame from settings rows, and it is found in the tree under node id cam-9 with
		// that address.
		command("cmds.add_device", Map.of("connection_settings", new Object[] {entry("node-id", "cam-9", 1), entry("address", "10.0.0.9", 0)}));
		assertEquals("10.0.0.9", ((FrameWrapper) find("cam-9")).getConnectionSettings().getSetting("address"));
		int count = root().getChildren().length;
		command("cmds.add_device", Map.of("connection_settings", new Object[] {entry("node-name", "nothing", 1)}));
		// Settings holding only a node name add nothing, so the child count stays the same.
		assertEquals(count, root().getChildren().length);
		command("cmds.remove_device", Map.of("node_id", "cam-9"));
		assertNull(find("cam-9"));

		String self = system().getDeviceId();
		command("cmds.add_device", Map.of("connection_settings", new Object[] {entry("address", "127.0.0.1", 1)}));
		// Adding the host's own address creates a frame under the system's device id, which
		// appears later, hence the await. That frame is marked to be remembered.
		await(() -> find(self) != null);
		assertEquals("true", ((FrameWrapper) find(self)).getConnectionSettings().getSetting("rememberConnection"));
		command("cmds.remove_device", Map.of("node_id", self));
		set("manual.connection.ip", new String[] {" 127.0.0.1 "});
		// After removal, entering the address with surrounding spaces in manual connection adds
		// the frame again.
		await(() -> find(self) != null);

		set("camera.model.label.selection", new Integer[] {0});
		command("cmds.add_device", Map.of("connection_settings",
				new Object[] {entry("isPTZCamera", "true", 1), entry("address", "10.9.8.7", 1), entry("port", "0", 1)}));
		// With model choice 0, a PTZ entry with port 0 gets port 80, http, the ptz-camera type,
		// and a node id of model, address and port joined by underscores.
		ConnectionSettings ptz = ((FrameWrapper) find("AW-UE150_10.9.8.7_80")).getConnectionSettings();
		assertEquals("AW-UE150", ptz.getSetting("cameramodel"));
		assertEquals("80", ptz.getSetting("port"));
		assertEquals("http", ptz.getSetting("protocol"));
		assertEquals("ptz-camera", ptz.getSetting("equipmentType"));
	}

	@Test
	void loadDevicesListsDiscoveredOnesAndRebootAsksTheSystem() throws Exception {
		frame("node-id", "n2", "address", "10.0.0.2");
		// Two devices are reported as discovered. n2 is already in the tree, so only n1 is
		// expected in the list.
		System.setProperty("dashboard.discovered", "n1|Cam One|10.0.0.1;n2|Cam Two|10.0.0.2");
		set("slp_list.load_screen", new Integer[] {1});
		command("cmds.load_devices", Map.of());
		System.clearProperty("dashboard.discovered");
		assertEquals(1, param("slp_list").getValue().length);
		assertEquals(List.of("n1", "Cam One", "10.0.0.1"), List.of(text("slp_list.0.node_id"), text("slp_list.0.connection_name"), text("slp_list.0.connection_ip")));
		// Loading also resets the load screen flag to 0.
		assertEquals(0, value("slp_list.load_screen"));
		command("cmds.load_devices", Map.of());
		assertEquals(1, param("slp_list").getValue().length);
		// With the property cleared, a reload leaves a single empty row, not an empty array.
		assertEquals("", text("slp_list.0.node_id"));

		command("cmds.device.reboot", Map.of());
		List<String> reboots = system().getRebootRequests();
		// The reboot request is recorded by the system under the device's primary identifier.
		assertEquals(device().getPrimaryIdentifier(), reboots.get(reboots.size() - 1));
	}

	@Test
	void filesAreRemovedOnlyInsideTheCustomPanelFolderAndOpened() throws Exception {
		File panels = system().getCustomPanelRoot();
		File sub = new File(panels, "old");
		File inSub = new File(sub, "p.grid");
		sub.mkdir();
		Files.writeString(inSub.toPath(), "<abs/>");
		File top = new File(panels, "open.grid");
		Files.writeString(top.toPath(), "<abs/>");
		File outside = new File(DashBoardHostExtension.root, "outside.grid");
		Files.writeString(outside.toPath(), "<abs/>");
		// The file inside sub goes first, then sub itself, the panel root and a file outside it.
		// Only sub is expected to be gone, while the panel root and the outside file remain.
		for (File f : new File[] {inSub, sub, panels, outside}) {
			set("panel.upload.tree", new String[] {fileId(f)});
			command("cmds.remove.file.folder", Map.of());
		}
		assertFalse(sub.exists());
		assertTrue(panels.exists());
		assertTrue(outside.exists());

		set("open.views.tree", new String[] {fileId(top)});
		set("open.editor", new Integer[] {1});
		// open.editor opens the entry selected in the views tree, whether a file or a device node
		// id. open.file opens the entry selected in the upload tree.
		assertEquals(top, lastEditor());
		set("open.views.tree", new String[] {"cam-9"});
		set("open.editor", new Integer[] {1});
		assertEquals("cam-9", lastEditor());
		set("panel.upload.tree", new String[] {fileId(top)});
		set("open.file", new Integer[] {1});
		assertEquals(top, lastEditor());
	}
}
