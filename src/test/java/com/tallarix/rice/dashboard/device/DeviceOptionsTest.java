/*
 * Checks that device option params, set the way a remote panel sets them, reach the dashboard
 * system and are mirrored back. It covers held-back bursts, speaker and brightness, device name,
 * calibration, navigation bar, timeout, staged network settings, the add-device form, auto detect
 * and connect, and heap usage. All tests share the one host and device started by
 * DashBoardHostExtension, so values changed in one test stay for the next, and some tests set back
 * what they change. Most checks read the result at once; await is used where a value reaches the
 * system later.
 */
package com.tallarix.rice.dashboard.device;

import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.await;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.device;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.set;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.system;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.text;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.connection.rice.SlpPreferenceStoreHandler;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.Param;
import com.tallarix.rice.dashboardsuite.actions.ToggleAutoConnectAction;
import com.tallarix.rice.dashboardsuite.host.DashBoardHost;
import com.tallarix.rice.dashboardsuite.system.EthernetSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(DashBoardHostExtension.class)
class DeviceOptionsTest {

	@Test
	void hysteresisHoldsBackBursts() throws Exception {
		// a buffer removed while its value is pending leaves the timer to the other buffers
		HysteresisUtil util = new HysteresisUtil(device(), List.of("removed", "deviceoptions.lcdbrightness"));
		// The result of this first call is not checked. The second call, made within the hold,
		// must return true, meaning it is held back.
		util.shouldIgnoreNewValue("removed", 1);
		assertTrue(util.shouldIgnoreNewValue("removed", 2));
		util.removeParameterBuffer("removed");
		// Waits 1.1 s so that any hold started above has run out before brightness is tried.
		Thread.sleep(1100);
		util.shouldIgnoreNewValue("deviceoptions.lcdbrightness", 31);
		assertTrue(util.shouldIgnoreNewValue("deviceoptions.lcdbrightness", 32));
		// The held-back 32 is expected to reach the system after the hold instead of being
		// dropped.
		await(() -> system().getLcdBrightness() == 32);

		set("deviceoptions.speakermute", new Integer[] {0});
		// Six rounds of each param, with speaker levels 11 to 16 and brightness 21 to 26.
		for (int i = 11; i <= 16; i++) {
			set("deviceoptions.speakerlevel", new Integer[] {i});
			set("deviceoptions.lcdbrightness", new Integer[] {i + 10});
			// Checked only in the first round, before any hold has started, so both first values
			// arrive at once.
			if (i == 11) {
				assertEquals(11, system().getSpeakerLevel());
				assertEquals(21, system().getLcdBrightness());
			}
		}
		// the speaker's default sampling of 5 lets the sixth value through, brightness samples 10
		assertEquals(16, system().getSpeakerLevel());
		// The system still has the first brightness, 21, while the param already shows the last
		// value written, 16 + 10 = 26. That value reaches the system once the hold ends.
		assertEquals(21, system().getLcdBrightness());
		assertEquals(26, value("deviceoptions.lcdbrightness"));
		await(() -> system().getLcdBrightness() == 26);
	}

	@Test
	void deviceOptionsReachTheSystem() throws Exception {
		set("deviceoptions.speakerlevel", new Integer[] {40});
		// Waits past the hold so that the level 40 is not held back before mute is tested.
		Thread.sleep(1200);
		set("deviceoptions.speakermute", new Integer[] {1});
		assertTrue(system().isSpeakerMute());
		// While muted, the level param reads 0. Unmuting brings 40 back, so the level survives the
		// mute.
		assertEquals(0, value("deviceoptions.speakerlevel"));
		set("deviceoptions.speakermute", new Integer[] {0});
		assertEquals(40, value("deviceoptions.speakerlevel"));
		set("deviceoptions.lnf", new Integer[] {2});
		assertEquals(2, system().getLnf());
		// Saved so the name can be written back after the check.
		String name = system().getDeviceName();
		set("0xFF01", new String[] {"Studio Panel"});
		assertEquals("Studio Panel", system().getDeviceName());
		assertEquals("Studio Panel", text("0xFF01"));
		set("0xFF01", name);
		// Each write of 1 to calibration is expected to add one to the system's calibration count.
		int calibrations = system().getCalibrationCount();
		set("deviceoptions.calibration", new Integer[] {1});
		assertEquals(calibrations + 1, system().getCalibrationCount());
		set("db.touch.shownav", new Integer[] {0});
		assertFalse(DashBoardHost.getWindowManager().isNavigationBarVisible());
		set("db.touch.shownav", new Integer[] {1});
		assertTrue(DashBoardHost.getWindowManager().isNavigationBarVisible());
		assertEquals(1, value("db.touch.shownav"));

		List<Integer> timeouts = new ArrayList<>();
		// The listener records each timeout value the system is given.
		system().setTimeoutListener(timeouts::add);
		// With a listener present, the timeout option is reported visible (1).
		assertEquals(1, value("deviceoptions.timeout.visible"));
		set("deviceoptions.timeout", new Integer[] {30});
		set("deviceoptions.timeout", new Integer[] {30});
		// Writing 30 twice yields one entry, so a repeated, unchanged value is not passed on.
		assertEquals(List.of(30), timeouts);
		// A timeout set from the system side, here 45, is expected to show in the param.
		system().initTimeout(45);
		assertEquals(45, value("deviceoptions.timeout"));
		system().setTimeoutListener(null);
		// Clearing the listener hides the timeout option again (visible 0).
		assertEquals(0, value("deviceoptions.timeout.visible"));
	}

	@Test
	void networkSettingsApplyOnlyChanges() throws Exception {
		// Apply with nothing staged must keep the very same settings object and leave system.alarm
		// at 0.
		EthernetSettings before = system().getEthernetSettings();
		set("network.apply", new Integer[] {1});
		assertSame(before, system().getEthernetSettings());
		assertEquals(0, value("system.alarm"));

		set("network.ip", new Integer[] {(10 << 24) + 5});
		set("network.dhcp", new Integer[] {1});
		assertEquals("10.0.0.5", text("network.ip"));
		// Staged edits do not change the system's settings until apply.
		assertSame(before, system().getEthernetSettings());
		set("network.cancel", new Integer[] {1});
		// Cancel puts the ip param back to the current settings' address and DHCP back to 0.
		assertEquals(before.getIp(), text("network.ip"));
		assertEquals(0, value("network.dhcp"));

		List<String> reveals = new ArrayList<>();
		Device.IDeviceListener listener = new Device.IDeviceListener() {
			@Override
			public void propertyUpdated(Device d, String property, String[] values) {
				reveals.add(property + ":" + values[0]);
			}
		};
		// The listener collects the property updates the device sends while apply runs.
		device().addDeviceListener(listener);
		set("network.ip", new Integer[] {(10 << 24) + 5});
		set("network.apply", new Integer[] {1});
		device().removeDeviceListener(listener);
		EthernetSettings applied = system().getEthernetSettings();
		assertEquals("10.0.0.5", applied.getIp());
		assertEquals(before.getSubnet(), applied.getSubnet());
		assertEquals("0.0.0.0", applied.getDns1());
		assertEquals(1, value("system.alarm"));
		assertEquals(List.of("ElementReveal:deviceRebootPrompt"), reveals);
		assertFalse(system().needsRebootPrompt());
		set("network.ip", new Integer[] {1});
		set("network.cancel", new Integer[] {1});
		// After apply, cancel restores the applied address, so the staged value 1 is dropped.
		assertEquals("10.0.0.5", text("network.ip"));
	}

	@Test
	void addDeviceFormCleansAndChecksItsFields() throws Exception {
		set("add.device.ip", new String[] {" cam-1.local/ "});
		// Surrounding spaces and the trailing slash are removed from the address.
		assertEquals("cam-1.local", text("add.device.ip"));
		set("add.device.name", new String[] {"  Studio A  "});
		assertEquals("Studio A", text("add.device.name"));
		set("add.device.protocol", new Integer[] {0});
		// Choosing protocol 0 sets port 5253, and protocol 1 sets port 5254.
		assertEquals(5253, value("add.device.port"));
		set("add.device.protocol", new Integer[] {1});
		assertEquals(5254, value("add.device.port"));
		set("add.device.port", new Integer[] {8080});
		set("add.device.port", new Integer[] {0});
		set("add.device.port", new Integer[] {70000});
		set("add.device.port", "9000");
		// Of the four port writes only 8080 stays. 0 and 70000 are refused, and the bare String
		// "9000" is not taken.
		assertEquals(8080, value("add.device.port"));
		set("add.device.slot", new Integer[] {3});
		set("add.device.remember", new Integer[] {0});
		assertEquals(3, value("add.device.slot"));
		assertEquals(0, value("add.device.remember"));
		set("camera.model.label.selection", new Integer[] {0});
		// Camera model choice 0 fills the PTZ camera port with 80, and choice 2 fills it with 0.
		assertEquals(80, value("add.device.ptz.camera.port"));
		set("camera.model.label.selection", new Integer[] {2});
		assertEquals(0, value("add.device.ptz.camera.port"));
	}

	@Test
	void autoDetectAndAutoConnectFollowBothSides() throws Exception {
		int refreshes = DashBoardHost.getProductTreeManager().getNetworkRefreshCount();
		set("auto.detect", new Integer[] {0});
		assertFalse(SlpPreferenceStoreHandler.getInstance().isAutoDetectEnabled());
		// Turning auto detect off must also cause one network refresh of the product tree.
		assertEquals(refreshes + 1, DashBoardHost.getProductTreeManager().getNetworkRefreshCount());
		SlpPreferenceStoreHandler.getInstance().setAutoDetectEnabled(true);
		// A change made directly in the preference store is reflected back in the param, and the
		// same holds for the auto connect action below.
		assertEquals(1, value("auto.detect"));
		set("auto.connect", new Integer[] {1});
		assertTrue(new ToggleAutoConnectAction().isChecked());
		new ToggleAutoConnectAction().setChecked(false);
		assertEquals(0, value("auto.connect"));
	}

	@Test
	void memoryUsageFollowsTheHeap() throws Exception {
		// Writes -1 as a report so that the await below passes only after the device has stored a
		// fresh, non-negative reading.
		device().locateParam("device.memoryusage").setValue(this, -1f, Param.UpdateType.Report);
		await(() -> ((Float) value("device.memoryusage")) >= 0);
		Runtime rt = Runtime.getRuntime();
		// The expected value is used heap as a percentage of max heap: (total − free) × 100 / max.
		// It allows 5 points of slack because the heap moves between the two reads.
		assertEquals(100.0 * (rt.totalMemory() - rt.freeMemory()) / rt.maxMemory(), (Float) value("device.memoryusage"), 5);
	}
}
