/*
 * Exposes the DashBoard system itself as a parameterised device. The constructor registers the
 * system and services and then calls initDevice, which builds the parameters from the bundled
 * device.ogjson resource and fills them through restoreCurrentValues. After that, listeners on the
 * product tree, the file navigator, the preference store and the auto-connect action keep those
 * parameters current. Incoming parameter edits go through changeParam, which writes them to the
 * IDashBoardSystem, and commands are run one at a time on a queue thread. Shared state includes
 * the device and file choice arrays, which rebuildViewsTree merges, the scanning guard on
 * file-tree rebuilds, and the cached ethernet settings that network apply and cancel compare
 * against.
 */
package com.tallarix.rice.dashboard.device;

import com.tallarix.camera.generic.device.CameraSettingType;
import com.tallarix.common.connection.ConnectionManager;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.manual.ManualAttributeLookup;
import com.tallarix.common.connection.rice.SlpPreferenceStoreHandler;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.memory.provider.IMemoryUsageListener;
import com.tallarix.common.memory.provider.MemoryManagerService;
import com.tallarix.common.memory.provider.MemoryUsageEvent;
import com.tallarix.common.oglml.system.DBSystemFactory;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.datasafe.DummyGearFrame;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.sharecentre.IGearProxyServer;
import com.tallarix.gear.sharecentre.IRemoteChangeDevice;
import com.tallarix.gear.sharecentre.JsonShareServer;
import com.tallarix.gear.uitools.IPAddressTextField;
import com.tallarix.gear.util.ExternalObjectCreator;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.rice.DashBoardLicenseUtils;
import com.tallarix.licensing.exceptions.ListFeaturesException;
import com.tallarix.rice.dashboard.device.server.LocalHTTPServer;
import com.tallarix.rice.dashboardsuite.actions.ToggleAutoConnectAction;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.system.EthernetSettings;
import com.tallarix.rice.dashboardsuite.system.IDashBoardSystem;
import com.tallarix.rice.dashboardsuite.system.IWindowManager;
import com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObjectContanier;
import com.tallarix.rice.dashboardsuite.tree.ITreeParentListener;
import com.tallarix.rice.dashboardsuite.tree.ITreeRootService;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IDisconnectableObject;
import com.tallarix.rice.dashboardsuite.util.IDisplayNameProvider;
import com.tallarix.rice.dashboardsuite.util.IStatusProvider;
import com.tallarix.rice.navigator.tree.DirectoryTreeObject;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.ISimplePermissionsService;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingWorker;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DashBoardSystemDevice extends Device implements IRemoteChangeDevice {

	/**
	 * External-object ids that getExternalObject answers with a layout file: the 2RU and 4RU ids
	 * share the wide-aspect grid and the 12RU id gets the tall-aspect grid.
	 */
	private static final int EO_OGLML_12RU = 35;
	private static final int EO_OGLML_4RU = 19;
	private static final int EO_OGLML_2RU = 3;

	/**
	 * Set true only after initDevice has loaded the JSON and restored every value without an
	 * exception. isInitialized reports it, and restoreDeviceTable uses it to publish rows as
	 * SetResponse rather than Init. It is volatile so that writes made during init are visible to
	 * listener callbacks that may run on other threads.
	 */
	private volatile boolean initFinished = false;
	
	/**
	 * Queue on which reallyExecuteCommand re-invokes itself, so commands run one after another in
	 * arrival order; getUpdateNotificationThread hands the same queue out.
	 */
	private IQueueThread threads = new QueueThread("DashBoard System Device: Param Changer",1,true);
	
	/**
	 * Backing system model: restoreCurrentValues reads from it and changeParam writes edits to it;
	 * the constructor also publishes it to DBSystemFactory and as an OSGi service.
	 */
	private IDashBoardSystem system = new DashBoardSystem(this);
	
	
	/**
	 * Choice lists built by updateKnownDevices and restoreOpenViewsTree; rebuildViewsTree
	 * concatenates them, devices first. Each array is replaced whole rather than edited in place,
	 * and they start empty so a rebuild before either scan still works.
	 */
	private volatile NamedChoice[] deviceArray = new NamedChoice[0];
	private volatile NamedChoice[] fileArray = new NamedChoice[0];
	
	/**
	 * Guards restoreOpenViewsTree so that only one file-tree scan runs at a time;
	 * restoreCurrentValues clears it before its own rebuild so that call is never skipped.
	 */
	private volatile boolean scanning = false;
	
	/**
	 * Preference store whose auto-detect flag is mirrored into the "auto.detect" parameter by
	 * preferenceObserver and written back when that parameter is edited.
	 */
	private SlpPreferenceStoreHandler handler = SlpPreferenceStoreHandler.getInstance();
	
	/**
	 * Action whose checked state mirrors the "auto.connect" parameter in both directions.
	 */
	private ToggleAutoConnectAction autoConnect = new ToggleAutoConnectAction();
		
	/**
	 * Maps each device tree object to its row in the "devices" struct parameter, so
	 * updateDeviceStatus can patch one row's sub-parameters without rebuilding the table;
	 * restoreDeviceTable clears and refills it on each rebuild.
	 */
	private Map<TreeObject,ISubParamParent> deviceTreeObjects = new HashMap<TreeObject,ISubParamParent>();

	/**
	 * Each tree listener is attached at most once, the first time its tree root is found; these
	 * flags record that.
	 */
	private volatile boolean fileNavigatorListenerAdded = false;
	private volatile boolean allConnectionsListenerAdded = false;
	private volatile boolean treeRootsListenerAdded = false;
	
	/**
	 * Root of the product tree, taken from the first device in restoreDeviceTable; listeners
	 * compare a node's parent with it to tell top-level devices from nested nodes.
	 */
	private TreeObject allConnections;
	private TreeObject fileNavigator;
	
	/**
	 * Embedded HTTP server, created and started in restoreCurrentValues when absent or stopped,
	 * and stopped in close.
	 */
	private LocalHTTPServer server;
	
	/**
	 * Port used to build the upload, device and download URLs. It is zero until setPortNumber is
	 * called, and the URL parameters only pick up a new value on the next restoreCurrentValues.
	 */
	private int portNumber;
	
	/**
	 * Snapshot of the ethernet settings taken at init and after each apply; a network cancel
	 * restores the parameters from it and a network apply compares the edited parameters against
	 * it.
	 */
	private EthernetSettings cachedSettings;

	/**
	 * Both license table managers are shared by the parameter handler and the command handler, so
	 * edits made through either path act on the same tables.
	 */
	private final RossKeysLicenseTableManager licenseManager = new RossKeysLicenseTableManager(DashBoardLicenseUtils.getDefault());
	private final ActivationLicenseTableManager activationLicenseManager = new ActivationLicenseTableManager();
	private final LicenseParamChangeHandler licenseParamChangeHandler = new LicenseParamChangeHandler(this, licenseManager, activationLicenseManager);
	private final LicenseCommandHandler licenseCommandHandler = new LicenseCommandHandler(licenseManager, activationLicenseManager);
	private final ActivationGracePeriodListener gracePeriodListener = new ActivationGracePeriodListener(this);

	private static Logger log = LoggerFactory.getLogger(DashBoardSystemDevice.class);
	
	/**
	 * Created by initHysteresisUtil during each restoreCurrentValues, which resets its state on
	 * every refresh; changeParam asks it whether to drop rapid edits to the watched brightness and
	 * speaker values.
	 */
	private HysteresisUtil hysteresisUtil;

	/**
	 * Supplies the camera model choices, the current selection and the extra connection settings
	 * used when a PTZ camera is added.
	 */
	private CameraModelManager cameraModelManager = new CameraModelManager();

	private static final int TOGGLE_BUTTON_PRESSED = 1;
	private static final int TOGGLE_BUTTON_RELEASED = 0;

	/**
	 * String OIDs used with locateParam and compared with param.getOid().toString() in
	 * changeParam; a parameter missing from the loaded set is skipped by initSetting.
	 */
	private static final String OID_SERIAL_NUMBER = "db.touch.serial";
	private static final String OID_DEVICE_ID = "db.touch.id";
	private static final String OID_DEVICE_OPTIONS_LCD_BRIGHTNESS = "deviceoptions.lcdbrightness";
	private static final String OID_DEVICE_OPTIONS_SPEAKER_LEVEL = "deviceoptions.speakerlevel";
	private static final String OID_DEVICE_OPTIONS_SPEAKER_MUTE = "deviceoptions.speakermute";
	private static final String OID_DEVICE_OPTIONS_SPEAKER_VISIBLE = "deviceoptions.speaker.visible";
	private static final String OID_DEVICE_OPTIONS_RUN_CALIBRATION = "deviceoptions.calibration";
	private static final String OID_DEVICE_OPTIONS_LNF = "deviceoptions.lnf";
	private static final String OID_DEVICE_OPTIONS_TIMEOUT = "deviceoptions.timeout";
	private static final String OID_DEVICE_OPTIONS_TIMEOUT_VISIBLE = "deviceoptions.timeout.visible";
	private static final String OID_SHOW_NAVIGATOR_BUTTON = "db.touch.shownav";
	private static final String OID_DB_TOUCH_VERSION = "db.touch.version.bsp";
	private static final String OID_DEVICE_DOWNLOAD_URL = "device.download.url";
	private static final String OID_NETWORK_IP = "network.ip";
	private static final String OID_NETWORK_MASK = "network.mask";
	private static final String OID_NETWORK_GATEWAY = "network.gateway";
	private static final String OID_NETWORK_DNS1 = "network.dns1";
	private static final String OID_NETWORK_DNS2 = "network.dns2";
	private static final String OID_NETWORK_MAC = "network.mac";
	private static final String OID_NETWORK_DHCP = "network.dhcp";
	private static final String OID_NETWORK_CANCEL = "network.cancel";
	private static final String OID_NETWORK_APPLY = "network.apply";

	private static final String OID_DEVICE_NAME = "0xFF01";
	private static final String OID_DEVICE_TYPE = "db.touch.type";
	private static final String OID_DEVICE_MEMORY_USAGE = "device.memoryusage";

	/**
	 * Separates the prefix and path segments of a file identifier; createFile drops the text up to
	 * the first comma and turns the remaining commas into path separators.
	 */
	private static final String FILE_IDENTIFIER_SEPARATOR = ",";

	private static final String OID_CAMERA_MODEL_LABEL_CHOICE = "camera.model.label.selection";
	private static final String OID_ADD_DEVICE_PTZ_CAMERA_PORT = "add.device.ptz.camera.port";
	/**
	 * Connection-setting key whose true value sends ADD_DEVICE down the PTZ camera path.
	 */
	private static final String IS_PTZ_CAMERA = "isPTZCamera";

	/**
	 * Any add, remove or update under the file navigator triggers a full file-tree rebuild;
	 * closes, replacements and child clears are ignored.
	 */
	private ITreeParentListener fileNavigatorListener = new ITreeParentListener() {

		@Override
		public void treeObjectUpdated(TreeObject obj) {
			restoreOpenViewsTree();
		}
		@Override
		public void treeObjectClosed(TreeObject obj) {

		}

		@Override
		public void replaceTreeObject(TreeObject oldObject, TreeObject newObject) {

		}

		@Override
		public void treeObjectAdded(TreeParent parent, TreeObject newNode) {
			restoreOpenViewsTree();
		}

		@Override
		public void treeObjectRemoved(TreeParent parent, TreeObject removedNode) {
			restoreOpenViewsTree();
		}

		@Override
		public void treeChildrenCleared(TreeParent parent) {

		}
	};

	/**
	 * Keeps the device table in step with the product tree. For a nested node, only that device's
	 * row is patched and the choice list is rebuilt. For a node directly under the root, or under
	 * a removable container while the platform runs, the device set may have changed, so the whole
	 * table is rebuilt.
	 */
	private ITreeParentListener allConnectionsListener = new ITreeParentListener() {

		@Override
		public void treeObjectUpdated(TreeObject obj) {
			TreeParent parent = obj.getParent();
			
			// When the platform is not running, updateDeviceStatus returns at once, so in that
			// branch only the choice list is refreshed.
			if(allConnections!=parent && (!(parent instanceof IRemovableTreeObjectContanier) || !Platform.isRunning())) { 
				updateDeviceStatus(obj);
				updateKnownDevices();
			} else {
				restoreDeviceTable();
			}
		}
		@Override
		public void treeObjectClosed(TreeObject obj) {

		}

		@Override
		public void replaceTreeObject(TreeObject oldObject, TreeObject newObject) {
			System.out.println("GOT HERE " + oldObject + " : " + newObject);
		}

		@Override
		public void treeObjectAdded(TreeParent parent, TreeObject newNode) {
			if(allConnections!=parent && (!(parent instanceof IRemovableTreeObjectContanier) || !Platform.isRunning())) {
				updateDeviceStatus(newNode);
				updateKnownDevices();
			} else {
				restoreDeviceTable();
			}
		}

		@Override
		public void treeObjectRemoved(TreeParent parent, TreeObject removedNode) {
			if(allConnections!=parent && (!(parent instanceof IRemovableTreeObjectContanier) || !Platform.isRunning())) {
				updateDeviceStatus(removedNode);
				updateKnownDevices();
			} else {
				restoreDeviceTable();
			}
		}

		@Override
		public void treeChildrenCleared(TreeParent parent) {

		}
	};

	/**
	 * Pushes the store's auto-detect flag into "auto.detect" as 1 or 0 using Report, so clients
	 * see changes made outside this device.
	 */
	private Observer preferenceObserver = new Observer() {

		@Override
		public void update(Observable o, Object arg) {
			try {
				if(handler.isAutoDetectEnabled()) {
					locateParam("auto.detect").setValue(DashBoardSystemDevice.this, Integer.valueOf(1), Param.UpdateType.Report);
				} else {
					locateParam("auto.detect").setValue(DashBoardSystemDevice.this, Integer.valueOf(0), Param.UpdateType.Report);
				}
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Mirrors the auto-connect action's checked state into "auto.connect" as 1 or 0 whenever the
	 * action reports a property change.
	 */
	private IPropertyChangeListener autoConnectListener = new IPropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			try {
				if(autoConnect.isChecked()) {
					locateParam("auto.connect").setValue(DashBoardSystemDevice.this, Integer.valueOf(1), Param.UpdateType.Report);
				} else {
					locateParam("auto.connect").setValue(DashBoardSystemDevice.this, Integer.valueOf(0), Param.UpdateType.Report);
				}
			} catch (ParameterEncodingException e) {
				e.printStackTrace();
			}
		}
	};

	// MemoryUsageListener will give you a percentage of allocated memory
	private IMemoryUsageListener memoryUsageListener = new IMemoryUsageListener() {

		@Override
		public void memoryUsageStateChanged(MemoryUsageEvent event) {
			try {

				Param<?> memoryParam = locateParam(OID_DEVICE_MEMORY_USAGE);
				if (memoryParam != null) {
					// The event value is multiplied by 100 and rounded to a whole number before
					// being stored as a Float; for example, 0.4567 becomes 46.
					float percentage = Math.round(event.getUsageInPercent() * 100.0);
					memoryParam.setValue(DashBoardSystemDevice.this, Float.valueOf(percentage), Param.UpdateType.Report);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Registration happens in a fixed order: the system is published, the memory listener is
	 * added, initDevice builds and fills the parameters, and only then is the device registered
	 * with the frame connection manager and shared as id 0 on the JSON share server. close undoes
	 * the listener, share and manager registrations.
	 */
	public DashBoardSystemDevice(GearFrame frame) {
		super(0, frame);

		DBSystemFactory.registerSystem(system);

		DBDeviceActivator.registerService(IDashBoardSystem.class.getName(), system, null);

		MemoryManagerService.getInstance().registerListener(memoryUsageListener);
		
		initDevice();
		
		DashboardSettings.getFrameConnectionManager().registerDevice(this);
		
		JsonShareServer.getInstance().shareDevice(0,this);
		
		DBDeviceActivator.registerService(IGearProxyServer.class.getName(), JsonShareServer.getInstance(), null);
	}
	
	/**
	 * Puts the parameter straight into the existing table and reports success; only a device that
	 * has no table yet defers to the superclass.
	 */
	@Override
	public boolean putParam(Param<?> p) {
		ParamTable pTable = getParams();
		if (pTable != null) {
			pTable.put(p);
			return true;
		}
		return super.putParam(p);
	}
	
	/**
	 * Removes the listeners and registrations added in the constructor and restoreCurrentValues
	 * before closing the base device.
	 */
	@Override
	public void close() {
		// The server is missing when the initialization failed before it was created.
		if(server!=null) {
			server.stop();
		}
		MemoryManagerService.getInstance().unregisterListener(memoryUsageListener);
		handler.deleteObserver(preferenceObserver);
		autoConnect.removePropertyChangeListener(autoConnectListener);
		JsonShareServer.getInstance().unshareDevice(0);
		DashboardSettings.getFrameConnectionManager().unregisterDevice(this);
		super.close();
	}
	
	/**
	 * Reads device.ogjson into memory as UTF-8 and parses it. Its "payload" map is passed to
	 * JsonDeviceLink, which creates the parameters. The DHCP parameter is dropped when the system
	 * has DHCP disabled, and then every value is restored. An exception at any step leaves
	 * initFinished false. notifyStatusChanged runs either way, except on a closed device, which
	 * returns first. refreshAll repeats this whole sequence.
	 */
	public void initDevice() {
		initFinished = false;
		
		if(isClosed()) return;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream is = DashBoardSystemDevice.class.getResourceAsStream("files/device.ogjson");
			// Copies the resource in 1024-byte chunks until read returns -1.
			byte []inBytes = new byte[1024];
			int read = is.read(inBytes);
			while(read >= 0) { 
				baos.write(inBytes, 0, read);
				read = is.read(inBytes);
			}
			is.close();
			String jsonString = new String(baos.toByteArray(),"UTF-8");
			
			Map<String, Object> retMap = JsonParserUtils.getDefault().jsonToMap(jsonString);
			Object payload = retMap.get("payload");
			
			// A payload that is not a map creates no parameters, but the later steps still run
			// against whatever parameters already exist.
			if(payload instanceof Map)
				JsonDeviceLink.getDefault().initDevice(this, (Map<?, ?>) payload);
					
			// Without DHCP support, the DHCP parameter is removed so clients never show the
			// option; the other network parameters stay.
			if(!system.isDHCPEnabled()) {
				Param<?> dhcp = locateParam(OID_NETWORK_DHCP);
				deleteParam(dhcp);
			}
					
			restoreCurrentValues();
			
			initFinished = true;
			doInitDevice();
		
		} catch(Exception ex) { 
			ex.printStackTrace();
			
			initFinished = false;
		} 
		
		notifyStatusChanged();
	}

	/**
	 * Runs the lookup on a SwingWorker background thread, so the blocking future.get never holds
	 * up the caller. The input is trimmed and every character other than letters, digits, '-' and
	 * '.' is removed; for example, " cam-1.local/ " becomes "cam-1.local". If the lookup fails or
	 * is interrupted, nothing is added and the interrupt flag is restored. Otherwise the
	 * connection is marked to be remembered and added to the system.
	 */
	protected void detectDevice(String fStringValue) {
		SwingWorker<ConnectionSettings,Object> worker = new SwingWorker<ConnectionSettings,Object>(){

			@Override
			protected ConnectionSettings doInBackground() throws Exception {
				ConnectionSettings settings = null;

				// strip everything except alphanumeric, "-", ".", as it might be a URL.
				String IP = fStringValue;
				IP = IP.trim();
				IP = IP.replaceAll("[^a-zA-Z0-9-\\.]", "");
				
				// caution: getDefault().getConnectionSettings returns Future<ConnectionSettings>

				Future<ConnectionSettings> future = ManualAttributeLookup.getDefault().getConnectionSettings(IP);

			
				try {
					settings = future.get();
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}

				if(settings != null) {
					settings.setPersistentSetting("rememberConnection",Boolean.toString(true));

					system.addDevice(settings);
				}

				return settings;
			}

		};
		
		worker.execute();
	}

	/**
	 * Performs commands from the frame for this device object.
	 * @param c
	 * @return <code>true</code> if the command was handled and <code>false</code> otherwise
	 */
	@Override
	protected boolean reallyExecuteCommand(Command c) {
		// check that the command and its ID are not null
		if(c != null && c.getCommandID() != null) {
			// check whether we are not already in the queue thread
			if(!threads.isInQueueThread()) {
				// if we are not, queue the command to run again on the queue thread
				threads.invokeLater(new Runnable() {
					//runs the method again
					@Override
					public void run() {
						// The re-entry runs on the queue thread, so it passes the check above; its
						// result is dropped because the original caller has already been told
						// true.
						reallyExecuteCommand(c);
					}
				});
				// the command has been queued
				return true;
			}
			// From here on, the code runs on the queue thread, so commands are handled one at a
			// time in the order they were queued.
			String command = c.getCommandID().getStrOID();

			// The command OID string is mapped to an OgjsonCommands constant; anything unmapped
			// reaches the default branch and is only logged.
			switch(OgjsonCommands.getParamNameForCommand(command)) {
				// "connection_settings" is an array of maps, each with key, value and an Integer
				// persist flag: 1 stores the pair as persistent, 0 as temporary, and any other
				// flag or a non-Integer flag is ignored. A node-id or a PTZ flag adds the device
				// directly. An address alone starts detection. With neither, the case breaks and
				// falls through to the superclass.
				case ADD_DEVICE:
					Map<String,Object> commandArgs = c.getArguments();
					ConnectionSettings settings = new ConnectionSettings();
					if (commandArgs.size() > 0) {
						Object valFromArg = commandArgs.get("connection_settings");
						// check if connection settings contains the node-id, address and port
						// if not then we cannot add the device.
						// check if the node-id is available it order to add a device into the tree
						// check if just the address is available and perform a detect device using that address.
						boolean hasNodeID = false;
						boolean hasAddress = false;
						boolean hasPort = false;
						String port = "";
						String extraSettingsPort = "";
						String cameraModel = "";
						String address = "";
						if (valFromArg instanceof Object[]) {
							Object[] objArray = (Object[]) valFromArg;
							for (int i=0; i < objArray.length; i++) {
								if (objArray[i] instanceof Map) {
									Map<?, ?> settingMap = (Map<?, ?>) objArray[i];
									if (settingMap.get("persist") instanceof Integer ) {
										int persist = (int)  settingMap.get("persist");
										if (persist == 1) {
											settings.setPersistentSetting((String) settingMap.get("key"),(String) settingMap.get("value"));
										} else if (persist == 0) {
											settings.setTemporarySetting((String) settingMap.get("key"),(String) settingMap.get("value"));
										}
										if ("node-id".equals(settingMap.get("key"))) {
											hasNodeID = true;
										} else if ("address".equals(settingMap.get("key"))) {
											hasAddress = true;
										}
										// A port value of "0" does not count as an explicit port,
										// so a PTZ camera then uses the default port from the
										// model's extra settings.
										if ("port".equals(settingMap.get("key"))
												&& !((String) settingMap.get("value")).equals("0")) {
											hasPort = true;
											port = (String) settingMap.get("value");
										}
										// For a PTZ camera, the model's extra settings are stored
										// as persistent, except its default port, which is held
										// back so that an explicit non-zero port from the
										// arguments wins. The device is then treated as having a
										// node-id because one is built below.
										if (IS_PTZ_CAMERA.equals(settingMap.get("key")) && Boolean.parseBoolean((String) settingMap.get("value"))) {
											// Adding extra connection settings for PTZ camera
											List<CameraSettingType> extraSettings = cameraModelManager.getExtraConnectionSettings();
											if (extraSettings != null && !extraSettings.isEmpty()) {
												Iterator<CameraSettingType> iter = extraSettings.iterator();
												while(iter.hasNext()) {
													CameraSettingType setting = iter.next();
													String settingTag = setting.getSettingTag();
													String settingValue = setting.getDefaultValue().toString();

													if ("port".equals(settingTag)) {
														extraSettingsPort = settingValue;
														continue; // the port setting is applied after the loop
													}
													settings.setPersistentSetting(settingTag, settingValue);
												}
											}
											settings.setPersistentSetting("equipmentType", cameraModelManager.getEquipmentType());
											// After adding extra settings, we can add a node-id here.
											hasNodeID = true;
										}
									}
								} 
							}  
						} 
						//check if the camera is PTZcamera
						if ( settings.getSetting(IS_PTZ_CAMERA) != null && 
							Boolean.valueOf(settings.getSetting(IS_PTZ_CAMERA)) && hasAddress) {
							if (!hasPort) {
								port = extraSettingsPort;
							}
							address = settings.getSetting("address");
							cameraModel = cameraModelManager.getCameraModel();
							settings.setPersistentSetting("port", port);
							settings.setPersistentSetting("node-id", String.format("%s_%s_%s", cameraModel, address, port));
							settings.setPersistentSetting("cameramodel", cameraModel);
						}
						// Returning here skips the superclass handling; only the fall-through
						// cases reach it.
						if (hasNodeID) {
							system.addDevice(settings);
							return true;
						} else if (hasAddress) {
							detectDevice(settings.getSetting("address"));
							return true;
						}
					}
					break;
				// Fills "slp_list" with discovered connections not yet in the tree, then resets
				// "slp_list.load_screen" to 0 through the normal edit path, which echoes it back
				// to clients.
				case LOAD_DEVICES:
					setupSLPDevices();
					Param<?> loadScreen = locateParam("slp_list.load_screen");
					try {
						requestParamChange(loadScreen, Integer.valueOf(0));
					} catch (ParameterEncodingException e1) {
						// do nothing
					}
					break;
				// Only a String "node_id" argument removes a device; any other value is ignored.
				case REMOVE_DEVICE:
					Map<String, Object> arguments = c.getArguments();
					Object nodeId = arguments.get("node_id");
					if (nodeId != null && nodeId instanceof String) {
						removeDevice((String) nodeId);
					}
					break;
				case REBOOT_DEVICE:
					log.info("Rebooting device");
					system.rebootDevice(getPrimaryIdentifier());
					break;
				// Deletes the entry selected in the panel tree, but only when it lies strictly
				// below the custom panel root; other selections are logged and left alone.
				case REMOVE_FILE_FOLDER:
					removeFileOrFolder(getSelectedFileOrFolder(), system.getCustomPanelRoot());
					break;
				// All five license commands go to the shared handler; its failures are logged and
				// do not stop the command from reaching the superclass.
				case INSTALL_LICENSE:
				case REMOVE_LICENSE:
				case ADD_ACTIVATION_LICENSE:
				case UPDATE_ACTIVATION_LICENSE:
				case DELETE_ACTIVATION_LICENSE:
					try {
						licenseCommandHandler.executeLicenseCommand(c, command);
					} catch (RKException | IOException | ListFeaturesException e1) {
						log.error("Exception executing " + command, e1);
					}
					break;
				default:
					log.error("Unknown command : {}! Please add the command to device.ogjson commands as well as enum code: OgjsonCommands.java", command);
			}

			// Every case that did not return above, including unknown commands, is also passed to
			// the base device.
			return super.reallyExecuteCommand(c);
		} 
		return false;
	}

	/**
	 * Watches brightness and speaker level; only brightness gets an explicit sampling size of 10,
	 * and speaker level keeps the utility's default.
	 */
	private void initHysteresisUtil() {
		List<String> hysteresisWatchList = new ArrayList<>();
		hysteresisWatchList.add(OID_DEVICE_OPTIONS_LCD_BRIGHTNESS);
		hysteresisWatchList.add(OID_DEVICE_OPTIONS_SPEAKER_LEVEL);
		hysteresisUtil = new HysteresisUtil(this, hysteresisWatchList);
		hysteresisUtil.setSamplingSize(OID_DEVICE_OPTIONS_LCD_BRIGHTNESS, 10);
	}

	/**
	 * Gets the values from the various places and restores them to the display.
	 */
	public void restoreCurrentValues() {
		// The device table is rebuilt first, and scanning is cleared so the file-tree rebuild
		// below is not skipped because of a scan left marked earlier.
		restoreDeviceTable();
		
		scanning = false;
		
		// When the tree-root service later reports a TreeRoots change carrying a TreeObject, the
		// file tree is rebuilt; this catches a file navigator root that appears after init.
		ServiceReference<ITreeRootService> ref = DBDeviceActivator.getBundleContext().getServiceReference(ITreeRootService.class);
		ITreeRootService trs = DBDeviceActivator.getBundleContext().getService(ref);
		
		if(trs!=null && !treeRootsListenerAdded) {
			// The listener is added once, so refreshAll calling initDevice again adds no more.
			treeRootsListenerAdded = true;
			trs.addPropertyChangeListener("TreeRoots", new PropertyChangeListener() {
				@Override
				public void propertyChange(java.beans.PropertyChangeEvent e) {
					if(e.getNewValue() instanceof TreeObject) restoreOpenViewsTree();
					
				}
			});
		}
		
		restoreOpenViewsTree();
		try {
			// Every value below is set inside one try. A ParameterEncodingException from any
			// setValue skips the rest of this block, including the server start and the URLs, but
			// the observer, license and camera steps after the block still run.
			initHysteresisUtil();

			if(handler.isAutoDetectEnabled()) {
				locateParam("auto.detect").setValue(this, Integer.valueOf(1), Param.UpdateType.Init);	
			} else {
				locateParam("auto.detect").setValue(this, Integer.valueOf(0), Param.UpdateType.Init);
			}
			
			if(autoConnect.isChecked()) {
				locateParam("auto.connect").setValue(this, Integer.valueOf(1), Param.UpdateType.Init);	
			} else {
				locateParam("auto.connect").setValue(this, Integer.valueOf(0), Param.UpdateType.Init);
			}
			
			// A running server is kept across refreshAll; a new one is created only when none
			// exists or the old one has not started.
			if(server==null || !server.isStarted()) {
				server = new LocalHTTPServer(this);
				server.start();
			}
			
			initializeNetworkSettings();
			
			Param<?> uploadURL = locateParam(65282);
			if(uploadURL!=null) {
				String newURL = ("http://"+system.getIP()+":"+portNumber)+"/uploads";
				uploadURL.setValue(this, newURL, Param.UpdateType.Init);
			}
			
			Param<?> deviceURL = locateParam(65293);
			if(deviceURL!=null) {
				String newURL = ("http://"+system.getIP()+":"+portNumber);
				deviceURL.setValue(this, newURL, Param.UpdateType.Init);
			}

			Param<?> deviceIP = locateParam(65296);
			if(deviceIP!=null){
				String newIP = system.getIP();
				deviceIP.setValue(this, newIP, Param.UpdateType.Init);
			}

			Param<?> downloadURL = locateParam(OID_DEVICE_DOWNLOAD_URL);
			if(downloadURL!=null) {
				String newURL = "http://"+system.getIP()+":"+portNumber+"/downloads";
				downloadURL.setValue(this, newURL, Param.UpdateType.Init);
			}
			
			// initSetting skips null values, so a system that reports no serial or firmware leaves
			// those parameters unchanged.
			initSetting(OID_SERIAL_NUMBER, system.getSerialNumber());
			initSetting(OID_DB_TOUCH_VERSION, system.getFirmwareVersion());
			String deviceID = system.getDeviceId();
			initSetting(OID_DEVICE_ID, deviceID);
			((DummyGearFrame) getFrame()).setHardwareIdentifier(deviceID);
			
			initSetting(OID_DEVICE_OPTIONS_LCD_BRIGHTNESS, system.getLcdBrightness());
			initSetting(OID_DEVICE_NAME, system.getDeviceName());
			
			String deviceType = system.getDeviceType();
			if (deviceType != null) {
				initSetting(OID_DEVICE_TYPE, deviceType);					
			}

			initSetting(OID_DEVICE_OPTIONS_SPEAKER_LEVEL, system.getSpeakerLevel());
			// Boolean system states are published as 1 for true and 0 for false.
			initSetting(OID_DEVICE_OPTIONS_SPEAKER_MUTE, system.isSpeakerMute()?1:0);
			
			int SPEAKER_NOT_VISIBLE = 0;
			int SPEAKER_VISIBLE = 1;
			initSetting(OID_DEVICE_OPTIONS_SPEAKER_VISIBLE, system.isSpeakerEnabled()?SPEAKER_VISIBLE:SPEAKER_NOT_VISIBLE);
			
			initSetting(OID_DEVICE_OPTIONS_LNF, system.getLnf());
			
			// The build string comes from the "DashBoard.build" system property, falls back to
			// "Unknown", and has a leading "Version " removed, so "Version X" is shown as "X".
			Param<?> dbVer = locateParam("db.touch.version.db");
			if(dbVer!=null) {
				String dbVerStr = System.getProperty("DashBoard.build");
				if(dbVerStr==null)
					dbVerStr = "Unknown";
				
				if(dbVerStr.startsWith("Version "))
					dbVerStr = dbVerStr.substring("Version ".length());
				
				dbVer.setValue(this, dbVerStr, Param.UpdateType.Init);
			}
			// The navigator-button flag is only published when a window manager exists.
			if(system.getWindowManager()!=null)
				initSetting(OID_SHOW_NAVIGATOR_BUTTON, system.getWindowManager().isNavigationBarVisible()?1:0);

		} catch (ParameterEncodingException e) {
			e.printStackTrace();
		}
		
		// The observer and listener are added on every call; neither is held twice, so they do
		// not stack when refreshAll runs.
		handler.addObserver(preferenceObserver);
		autoConnect.addPropertyChangeListener(autoConnectListener);
		// License tables, server settings and activation licenses are re-read on every restore, so
		// refreshAll also refreshes the license parameters.
		licenseParamChangeHandler.refreshLicenses(true);
		licenseParamChangeHandler.readServerSettings(true);
		licenseParamChangeHandler.refreshActivationLicenses(true);
		gracePeriodListener.init();
		initCameraModels();
	}

	/**
	 * Takes a copy of the current settings into cachedSettings before anything else, so cancel and
	 * apply have a baseline. The parameters are only filled when the system reports an IP. A
	 * missing DNS entry is written as "0", and DHCP as the string "1" or "0".
	 */
	private void initializeNetworkSettings() {
		EthernetSettings settings = system.getEthernetSettings();
		cachedSettings = new EthernetSettings(settings);
		try {
			if (null != settings && settings.getIp() != null) {
				initIpv4Setting(OID_NETWORK_IP, settings.getIp());
				initIpv4Setting(OID_NETWORK_MASK, settings.getSubnet());
				initIpv4Setting(OID_NETWORK_GATEWAY, settings.getGateway());
				initIpv4Setting(OID_NETWORK_DNS1, (null == settings.getDns1()) ? "0" : settings.getDns1());
				initIpv4Setting(OID_NETWORK_DNS2, (null == settings.getDns2()) ? "0" : settings.getDns2());
				initSetting(OID_NETWORK_MAC, settings.getAdapterID());
				String dhcp = settings.isDhcp() ? "1" : "0";
				initSetting(OID_NETWORK_DHCP, dhcp);
			}
		} catch (ParameterEncodingException e) {
			log.error("Exception during setting up network settings. {}", e.getMessage());
		}
	}

	/**
	 * Skips the write when the parameter is missing or the value is null, so callers can pass
	 * optional system values directly.
	 */
	private void initSetting(String oidAsStr, Object value) throws ParameterEncodingException {
		Param<?> param = locateParam(oidAsStr);
		if (null != param && null != value) {
			param.setValue(this, value, Param.UpdateType.Init);
		}
	}

	/**
	 * Dotted IPv4 text is converted to a long through IPAddressTextField.convertToLong before
	 * storing; missing parameters or null addresses are skipped.
	 */
	private void initIpv4Setting(String oidAsStr, String value) throws ParameterEncodingException {
		Param<?> param = locateParam(oidAsStr);
		if (null != param && null != value) {
			param.setValue(this, IPAddressTextField.convertToLong(value), Param.UpdateType.Init);
		}
	}

	/**
	 * Builds one map per device from getDevices, with name, status, status_text,
	 * connection_settings, connection_state, needs_password and, for rpmserver nodes, isRPMAdmin.
	 * All rows are written to the "devices" struct in one call, then the device-to-row map is
	 * rebuilt and the choice list refreshed. A non-struct parameter or an empty device list leaves
	 * the previous rows and map in place.
	 */
	@SuppressWarnings("unchecked")
	protected void restoreDeviceTable() {
		Param<?> devicesParam = locateParam("devices");
		if(devicesParam instanceof ParamStruct) {
			List<Map<String,Object>> values = new LinkedList<>();
			TreeObject devices[] = getDevices();
			if(devices!=null && devices.length>0) {
				
				deviceTreeObjects.clear();
				
				for(TreeObject device : devices) {
					
					// The product tree listener is attached once, to the root of the first device
					// seen.
					if(!allConnectionsListenerAdded) {
						allConnections = device.getRoot();
						allConnections.addTreeObjectListener(allConnectionsListener);
						allConnectionsListenerAdded = true;
					}
					
					Map<String,Object> value = new LinkedHashMap<String,Object>();
					IDisplayNameProvider nameProvider = (IDisplayNameProvider) device.getAdapter(IDisplayNameProvider.class);
					IStatusProvider statusProvider = (IStatusProvider) device.getAdapter(IStatusProvider.class);
					IConnectableTreeObject settingsProvider = (IConnectableTreeObject) device.getAdapter(IConnectableTreeObject.class);
					IDisconnectableObject connectionProvider = (IDisconnectableObject) device.getAdapter(IDisconnectableObject.class);
					
					if(nameProvider!=null)
						value.put("name", nameProvider.getDisplayName());
					else 
						value.put("name", "");
					
					if(statusProvider!=null) {
						
						int status = convertStatus(statusProvider.getStatus());

						value.put("status", status);
						value.put("status_text", statusProvider.getStatusMessage());
					} else {
						// Without a status provider, the row gets 8 and "Unknown", the same value
						// convertStatus gives for unrecognised statuses.
						value.put("status", 8);
						value.put("status_text", "Unknown");
					}
					
					if(settingsProvider!=null) {
						List<Map<String, Object>> settings = new ArrayList<Map<String, Object>>();
						boolean hasNodeID = false;
						boolean isRPMNode = false;
						// Each connection setting becomes a key/value map; the loop also notes
						// whether a node-id is present and whether equipmentType is "rpmserver".
						for(Map.Entry<String, String> setting : settingsProvider.getConnectionSettings().getAllSettingEntries()) {
							Map<String,Object> settingsValue = new LinkedHashMap<String,Object>();
							if (setting.getKey().equals("node-id")) hasNodeID = true;
							if (setting.getKey().equals("equipmentType") && setting.getValue().equals("rpmserver")) isRPMNode = true;
							settingsValue.put("key",setting.getKey());
							settingsValue.put("value",setting.getValue());					
							settings.add(settingsValue);
						}
						
						// Without a node-id, use the primary identifier as the node-id.
						if (!hasNodeID) {
							IIdentifiableObject identifiableObject = (IIdentifiableObject) device.getAdapter(IIdentifiableObject.class);
							if (identifiableObject != null) {
								Map<String,Object> nodeIDValue = new LinkedHashMap<String,Object>();
								nodeIDValue.put("key", "node-id");
								nodeIDValue.put("value", identifiableObject.getPrimaryIdentifier());
								settings.add(nodeIDValue);
							}
						}
						// isRPMAdmin appears only on rpmserver rows, set to 1 or 0 from the
						// current user's permissions.
						if (isRPMNode) {
							if (hasRPMAdminPrivileges()) {
								value.put("isRPMAdmin", 1);
							} else {
								value.put("isRPMAdmin", 0);
							}
						}
						// Rows are sorted by key so the order does not depend on the settings'
						// iteration order; for example, address, node-id, port.
						Map<String,Object>[] allSettings= (Map<String, Object>[])(settings.toArray(new Map[settings.size()]));
						// sort the connection settings on key before passing back to the device
						Arrays.sort(allSettings, new Comparator<Map<String, Object>>() {
							@Override
							public int compare(Map<String, Object> m1, Map<String, Object> m2)  {
								return m1.get("key").toString().compareTo(m2.get("key").toString());
							}
						});
						value.put("connection_settings", allSettings);
					} else {
						// A device without connection settings still gets a one-element array
						// holding an empty pair, so every row has the same shape.
						Map<String,Object> emptyValue = new LinkedHashMap<String,Object>();
						emptyValue.put("key", "");
						emptyValue.put("value", "");
						Map<String,Object>[] settings = (Map<String, Object>[])(new Map[] {emptyValue});
						value.put("connection_settings", settings);
					}
					
					if(connectionProvider!=null) {
						if(connectionProvider.isConnected()) 
							value.put("connection_state", 1);
						else 
							value.put("connection_state", 0);
					} else {
						// 2 marks a device with no connection provider, matching the "unknown"
						// state used in updateDeviceStatus.
						value.put("connection_state", 2);
					}
					
					if(device instanceof FrameWrapper) {
						FrameWrapper wrapped = (FrameWrapper)device;
						
						if(wrapped.isPasswordRequired()) 
							value.put("needs_password", 1);
						else
							value.put("needs_password", 0);
							
					} else {
						value.put("needs_password", 0);
					}
					values.add(value);
				}
				
				try {
					if(!devicesParam.isClosed() && values!=null) {
						// Rows published during init use Init; after init they are sent as
						// SetResponse.
						if(initFinished) {
							devicesParam.setValue(this, values.toArray(), Param.UpdateType.SetResponse);
						} else {
							devicesParam.setValue(this, values.toArray(), Param.UpdateType.Init);	
						}
					}
				} catch (ParameterEncodingException e) {
					e.printStackTrace();
				}
				
				// Row i of the struct is taken to belong to devices[i], so this relies on setValue
				// keeping the array order it was given.
				for(int i=0;i<devices.length;i++) {
					deviceTreeObjects.put(devices[i], ((ParamStruct)devicesParam).getValue(i));
				}
				
				updateKnownDevices();
			}
		}
	}

	/**
	 * Rebuilds deviceArray as a "Devices" header followed by a depth-first walk of every device.
	 * Each level adds one dash, so device A with child B gives "-A" then "--B". rebuildViewsTree
	 * is then called so the merged list reaches clients; a null device list changes nothing.
	 */
	protected void updateKnownDevices() {
		TreeObject devices[] = getDevices();
		if(devices!=null) {
			
			List<NamedChoice> deviceTree = new LinkedList<NamedChoice>();
			
			deviceTree.add(new NamedChoice("Devices","Devices<i-u:eo://0xF9>"));
			for(int i=0;i<devices.length;i++) {
				buildDeviceArray(devices[i], "-", deviceTree);
			}
			
			deviceArray = deviceTree.toArray(new NamedChoice[deviceTree.size()]);
			rebuildViewsTree();
		}
	}

	/**
	 * Adds the given tree object and its children to the list, each with its status icon.
	 * @param obj 
	 * @param dashes 
	 * @param list 
	 */
	protected void buildDeviceArray(TreeObject obj, String dashes, List<NamedChoice> list) {

		// A node without its own status provider uses the nearest ancestor that has one; a node
		// with none anywhere above it gets no icon.
		IStatusProvider status = (IStatusProvider) obj.getAdapter(IStatusProvider.class);
		
		if(status==null) {
			TreeObject temp = obj;
			while(status == null && temp.getParent()!=null) {
				status = (IStatusProvider) temp.getParent().getAdapter(IStatusProvider.class);
				temp = temp.getParent();
			}
		}
		String statusIcon = "";
		   if(status!=null) {
			   // The icon tag is chosen from the raw tree status 0, 1, 2 or 4, with one shared tag
			   // for any other value.
			   switch(status.getStatus()) {
			   case 0: statusIcon="<i-u:eo://0xF5>"; break;				   
			   case 1: statusIcon="<i-u:eo://0xF6>"; break;				   
			   case 2: statusIcon="<i-u:eo://0xF7>"; break;
			   case 4: statusIcon="<i-u:eo://0xF8>"; break;
			   default: statusIcon = "<i-u:eo://0xF4>";break;
			   }
		   }
		   
		   // The choice value is the primary identifier for identifiable objects and the display
		   // name otherwise; the label always uses the display name.
		   String identifier = obj.getDisplayName();
		   if(obj instanceof IIdentifiableObject) identifier = ((IIdentifiableObject)obj).getPrimaryIdentifier();
		   
		   list.add(new NamedChoice(identifier,dashes+obj.getDisplayName() + statusIcon) );
		   		   
		   if(obj instanceof TreeParent && ((TreeParent)obj).hasChildren()) {
			   for(TreeObject child: ((TreeParent)obj).getChildren()) {
				   buildDeviceArray(child, dashes+"-", list);
			   }
		   }
	}

	/**
	 * 
	 * @param obj
	 */
	protected void updateDeviceStatus(TreeObject obj) {
		
		// Patches one device row in place instead of rebuilding the table. A top-level node
		// supplies its own adapters; a nested node uses its parent's adapters and patches the
		// parent's row. Rows missing from deviceTreeObjects are ignored. Status, status text and
		// connection state are written only when they differ; needs_password is always rewritten.
		if(!Platform.isRunning()) return;
		
		IStatusProvider statusProvider = null;
		IDisconnectableObject connectionProvider = null;
		
		if(allConnections == obj.getParent()) {
			statusProvider = (IStatusProvider) obj.getAdapter(IStatusProvider.class);
			connectionProvider = (IDisconnectableObject) obj.getAdapter(IDisconnectableObject.class);
		} else {
			if(obj.getParent()!=null) {
				statusProvider = (IStatusProvider) obj.getParent().getAdapter(IStatusProvider.class);
				connectionProvider = (IDisconnectableObject) obj.getParent().getAdapter(IDisconnectableObject.class);
			}
		}
		
		ISubParamParent subParam = deviceTreeObjects.get(allConnections == obj.getParent()? obj: obj.getParent());
		if(subParam != null) {
			if(statusProvider!=null) {
				
				int status = convertStatus(statusProvider.getStatus());

				if(status!=(int)subParam.getSubParam("status").getParam().getValue(0)) {
					try {
						subParam.getSubParam("status").getParam().setValue(this, status, Param.UpdateType.Report);
					} catch (ParameterEncodingException e) {
						e.printStackTrace();
					}
				}
				
				if(!statusProvider.getStatusMessage().equals(subParam.getSubParam("status_text").getParam().getValueAsString())) {
					try {
						subParam.getSubParam("status_text").getParam().setValue(this, statusProvider.getStatusMessage(), Param.UpdateType.Report);
					} catch (ParameterEncodingException e) {
						e.printStackTrace();
					}
				}
				
			} 
			
			if(obj instanceof FrameWrapper) {
				if(((FrameWrapper)obj).isPasswordRequired()) {
					try {
						subParam.getSubParam("needs_password").getParam().setValue(this, 1, Param.UpdateType.Report);
					} catch (ParameterEncodingException e) {
						e.printStackTrace();
					}
				} else {
					try {
						subParam.getSubParam("needs_password").getParam().setValue(this, 0, Param.UpdateType.Report);
					} catch (ParameterEncodingException e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					subParam.getSubParam("needs_password").getParam().setValue(this, 0, Param.UpdateType.Report);
				} catch (ParameterEncodingException e) {
					e.printStackTrace();
				}
			}
			
			int state = 2; // unknown
			if(connectionProvider!=null) {
				if(connectionProvider.isConnected())
					state = 1;
				else
					state = 0;
			}
			
			// Connection state is only compared and updated when the stored value is an Integer.
			if((subParam.getSubParam("connection_state").getParam().getValue(0) instanceof Integer) && (int)subParam.getSubParam("connection_state").getParam().getValue(0)!= state) {
				try {
					subParam.getSubParam("connection_state").getParam().setValue(this, state, Param.UpdateType.Report);
				} catch (ParameterEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Calculates if the current user has RPM admin privileges
	 * @return True if the user has RPM admin privileges and false otherwise
	 */
	private boolean hasRPMAdminPrivileges() {
		// Only a full IPermissionsService can answer the admin question; a simple service, or
		// none, yields false.
		ISimplePermissionsService simplePermissionsService = DashboardSettings.getFrameConnectionManager()
				.getPermissionsService();

		if (simplePermissionsService instanceof IPermissionsService) {
			IPermissionsService permissionsService = (IPermissionsService) simplePermissionsService;
			return permissionsService.hasAdminPrivileges();
		}

		return false;
	}

	/**
	 * The first scanning check is a fast exit. Inside the lock, the file navigator listener is
	 * attached once and the scan is claimed, so a call that arrives while a scan runs returns at
	 * once and is not queued. The list is a "Files" header, then each top folder with one dash,
	 * then its contents from buildFileArray. With no folders, fileArray keeps its old contents and
	 * no rebuild is pushed.
	 */
	protected void restoreOpenViewsTree() {
		
		if(scanning) return;
		
		boolean claimed = false;
		try {
			
			synchronized(this) {
				if(!fileNavigatorListenerAdded) { 
					TreeObject nav = system.getTreeRootByName("File Navigator");
					if(nav!=null) {
						fileNavigator = nav;
						fileNavigator.addTreeObjectListener(fileNavigatorListener);
						fileNavigatorListenerAdded = true;
					}
				}
				
				if(scanning) return;
				scanning = true;
				claimed = true;
			}
			
			TreeObject folders[] = getFolders();
			
			List<NamedChoice> treeList = new LinkedList<NamedChoice>();
			
			if(folders!=null && folders.length>0) {
				
				treeList.add(new NamedChoice("Files","Files"));
				for(TreeObject folder : folders) {
					String absolutePath = folder.getDisplayName();
					
					if(folder instanceof DirectoryTreeObject) {
						absolutePath = ((DirectoryTreeObject)folder).getFileIdentifierFor(((DirectoryTreeObject) folder).getFile());
					}
					
					treeList.add(new NamedChoice(absolutePath,"-"+folder.getDisplayName()));
					buildFileArray(folder, "--", treeList);
				}

				fileArray = treeList.toArray(new NamedChoice[treeList.size()]);
				
				rebuildViewsTree();
			}
			
		} catch(Exception e) {
			log.error("Unable to rebuild the file tree", e);
		} finally {
			// The call that set the flag clears it, even after an exception, so later scans are
			// not blocked.
			if(claimed) scanning=false;
		}
	}

	/**
	 * Only directory objects are expanded. When the "db.blockingconnect" property is "true", the
	 * folder is connected first and its children fetched in blocking mode. Entries ending in
	 * ".grid" (any case) and entries named "empty" get their own icon tags. Recursion follows only
	 * children that are disconnectable objects, adding one dash per level.
	 */
	protected void buildFileArray(TreeObject folder, String dashes, List<NamedChoice> treeList) {
		
		if(folder instanceof DirectoryTreeObject) {
			DirectoryTreeObject dirFolder = (DirectoryTreeObject)folder;
			
			// Connect first when blocking connect is enabled
			if("true".equals(System.getProperty("db.blockingconnect")) && !
					dirFolder.isConnected())
				dirFolder.connect("true".equals(System.getProperty("db.blockingconnect")));
			
			TreeObject children[] = ((DirectoryTreeObject)folder).getChildren("true".equals(System.getProperty("db.blockingconnect")));
			
			for(TreeObject subFolder : children) {
				String iconStr = "";
				if(subFolder.getDisplayName().toLowerCase().endsWith(".grid")) {
					iconStr = "<i-u:eo://0xF2>";
				} else if(subFolder.getDisplayName().equals("empty")) {
					iconStr = "<i-u:eo://0xF3>";
				}
				
				String identifier = "";
				
				if(subFolder instanceof DirectoryTreeObject) {
					DirectoryTreeObject dirSubFolder = (DirectoryTreeObject)subFolder;
					identifier = dirSubFolder.getFileIdentifierFor(dirSubFolder.getFile());
				} else {
					// A plain child's identifier is the folder's identifier up to and including
					// its last comma, plus the child's name; for example, a folder identifier
					// "P,dir," with child "a.grid" gives "P,dir,a.grid".
					identifier = dirFolder.getFileIdentifierFor(dirFolder.getFile());
					identifier = identifier.substring(0,identifier.lastIndexOf(FILE_IDENTIFIER_SEPARATOR)+1);
					identifier+=subFolder.getDisplayName();
				}
				
				treeList.add(new NamedChoice(identifier,dashes + subFolder.getDisplayName() + iconStr));
				
				if(subFolder instanceof IDisconnectableObject) 
					buildFileArray(subFolder, dashes+"-", treeList);
			}
		}
	}
	
	/**
	 * The "open.views.tree" choices become the device entries followed by the file entries. The
	 * "panel.upload.tree" choices are the file entries without their leading "Files" header, and
	 * are only updated when there is at least one file entry. Each constraint is replaced only
	 * when it is already a string choice and the choices actually differ.
	 */
	public void rebuildViewsTree() {
		
		Param<?> viewsParam = locateParam("open.views.tree");		
		if(viewsParam!=null) {
			NamedChoice allViews[] = new NamedChoice[deviceArray.length + fileArray.length];
			System.arraycopy(deviceArray, 0, allViews, 0, deviceArray.length);
			System.arraycopy(fileArray, 0, allViews, deviceArray.length, fileArray.length);
			
			ConstraintStringStringChoice newConstraint = new ConstraintStringStringChoice(allViews,true);
			
			if(viewsParam.getConstraint() instanceof ConstraintStringStringChoice) {			
				if(!newConstraint.isSameChoices((ConstraintStringStringChoice) viewsParam.getConstraint())) {

					viewsParam.replaceConstraint(viewsParam.getConstraint(), newConstraint);
				}
			}
		}
		
		Param<?> panelParam = locateParam("panel.upload.tree");		
		if(panelParam!=null&&fileArray.length>0) {
			NamedChoice panelArray[] = Arrays.copyOfRange(fileArray, 1, fileArray.length);
			ConstraintStringStringChoice newConstraint = new ConstraintStringStringChoice(panelArray,true);
			
			if(panelParam.getConstraint() instanceof ConstraintStringStringChoice) {			
				if(!newConstraint.isSameChoices((ConstraintStringStringChoice) panelParam.getConstraint())) {
					panelParam.replaceConstraint(panelParam.getConstraint(), newConstraint);
				}
			}
		}
	}
	
	/**
	 * Converts a tree status to the status value used by the device table.
	 * @param treeStatus
	 * @return
	 */
	private int convertStatus(int treeStatus) {
		// Maps tree statuses 0, 1, 2 and 4 to the distinct bit values 1, 2, 4 and 16; any other
		// status becomes 8, which the device table treats as unknown.
		switch(treeStatus) {
		case 0:
			return 1;
		case 1:
			return 2;
		case 2:
			return 4;
		case 4:
			return 16;
		default:
			return 8;
		}
	}
	
	/**
	 * This will create a Java File from the given name. 
	 * 
	 * @param name -- the name of the file include the FileIdentifier followed by a trailing comma
	 * @return the file with the absolute path
	 */
	private File createFile(String name) {
		// The separator is quoted because replaceAll treats a backslash in the replacement text
		// specially, which would break Windows paths. Without a comma, indexOf gives -1 and the
		// whole name is kept. For example, "P,dir,a.grid" becomes "dir/a.grid" on a system using
		// '/'.
		String seperator = Matcher.quoteReplacement(File.separator);
		name = name.substring(name.indexOf(FILE_IDENTIFIER_SEPARATOR)+1);
		name = name.replaceAll(FILE_IDENTIFIER_SEPARATOR, seperator);
		return new File(name);
	}
	
	/**
	 * @param newPortNumber
	 */
	public void setPortNumber(int newPortNumber){
		// Only affects URLs built by later calls to restoreCurrentValues.
		portNumber = newPortNumber;
	}
	
	/**
	 * Reads the panel-tree selection and handles only identifiers starting with "FileNavigator". A
	 * path that is not a directory, including one that does not exist, yields its parent. A
	 * directory whose parent has the same name also yields the parent. Any other directory yields
	 * itself. Returns null for other selections.
	 */
	public File getSelectedFolder() {
		File result = null;
		Param<?> views = locateParam("panel.upload.tree");		
		if(views!=null) {
			Object value = views.getValue(0);
			
			// check if not file navigator and do nothing...
			if(value instanceof String && ((String) value).startsWith("FileNavigator")) {
				File file = createFile((String) value);
				File parent = file.getParentFile();
				if (!file.isDirectory()) { 
					result = parent;
				} else if (parent.getName().equals(file.getName())) {
					result = parent;
				} else {
					result = file;
				}
			}
		}
		return result;
	}

	/**
	 * On a read-only device, the parameter is reset instead of changed and no system call is made.
	 */
	@Override
	public void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException {
		
		if(isReadOnly()) {
			resetParam(param);
			return;
		}

		changeParam(param, newValue);		
	}

	/**
	 * Handles one whole-value edit. Values are normalised to an Integer (types 2 and 4) or a
	 * String (type 7); anything else is answered with the current value. The license handler sees
	 * the edit first, then network fields, then the OID-specific branches, which write to the
	 * system. A final SetResponse echoes the new value when a branch accepted it and the old value
	 * otherwise.
	 */
	private void changeParam(Param<?> param, Object newValue) throws ParameterEncodingException {
		boolean changed = false;
		Integer intValue = null, oldIntValue = null;
		String stringValue = null;

		String oidAsStr = param.getOid().toString();
		// Brightness and speaker level are echoed at once, so the client shows the edit even when
		// the hysteresis check below drops it.
		if (OID_DEVICE_OPTIONS_SPEAKER_LEVEL.equals(oidAsStr)) {
			param.setValue(this, newValue, Param.UpdateType.Report);
		} else if (OID_DEVICE_OPTIONS_LCD_BRIGHTNESS.equals(oidAsStr)) {
			param.setValue(this, newValue, Param.UpdateType.Report);
		}
		// Edits the hysteresis utility rejects stop here without any SetResponse or system call.
		if (hysteresisUtil.shouldIgnoreNewValue(oidAsStr, newValue)) {
			log.debug("[requestParamChange] ignoring new value {} for oid {}", newValue, oidAsStr);
			return;
		}
		
		if(param.getType()==2 || param.getType()==4) {

			Object oldValue = param.getValue();
			// Array values contribute only their first element; for example, Number[]{42} is read
			// as 42.
			if (oldValue instanceof Number[]) {
				oldIntValue = ((Number[])oldValue)[0].intValue();
			} else if(oldValue instanceof Integer) {
				oldIntValue = (Integer)oldValue;
			}
			
			if(newValue instanceof Number[]) {
				intValue = ((Number[])newValue)[0].intValue();
			} else if(newValue instanceof Integer) {
				intValue = (Integer)newValue;
			} else {
				param.setValue(this, oldValue, Param.UpdateType.SetResponse);
				return;
			}
			
		} else if(param.getType()==7) {
			
			if(newValue instanceof String[])
				stringValue = ((String[])newValue)[0];
			else if(newValue instanceof String) {
				stringValue = (String)newValue;
			} else {
				param.setValue(this, param.getValue(), Param.UpdateType.SetResponse);
				return;
			}

		}
		
		// Parameters of any other type reach here with neither value set and are answered with
		// their current value.
		if(intValue==null && stringValue==null) {
			param.setValue(this, param.getValue(), Param.UpdateType.SetResponse);
			return;
		}

		licenseParamChangeHandler.changeParam(param, newValue, oidAsStr);
		
		// indexOf(...) > 0 matches "add_device" anywhere except at the very start of the OID, as
		// in "slp_list.add_device".
		if(oidAsStr.indexOf("add_device") > 0) {
			param.setValue(this, newValue, Param.UpdateType.Report);
		} else if("slp_list.load_screen".equals(oidAsStr)) {
			param.setValue(this, newValue, Param.UpdateType.Report);
		}
		

		checkForNetworkSettingsEdits(oidAsStr, param, newValue);
		
		if(OID_DEVICE_OPTIONS_SPEAKER_LEVEL.equals(oidAsStr)) {
			param.setValue(this, newValue, Param.UpdateType.Report);
			system.setSpeakerLevel(intValue);
		}
		
		if(OID_DEVICE_OPTIONS_LCD_BRIGHTNESS.equals(oidAsStr)) {
			param.setValue(this, newValue, Param.UpdateType.Report);
			system.setLcdBrightness(intValue);
		}

		// After a mute change, the speaker level is read back and republished, because the
		// system's level may change along with the mute state.
		if(OID_DEVICE_OPTIONS_SPEAKER_MUTE.equals(oidAsStr)) {
			param.setValue(this, newValue, Param.UpdateType.Report);
			system.setSpeakerMute(intValue!=0);
			initSetting(OID_DEVICE_OPTIONS_SPEAKER_LEVEL, system.getSpeakerLevel());
		}
		
		if(OID_DEVICE_OPTIONS_LNF.equals(oidAsStr)) {
			param.setValue(this, newValue, Param.UpdateType.Report);
			system.setLnf(intValue);
		}

		if(OID_CAMERA_MODEL_LABEL_CHOICE.equals(oidAsStr)){
			cameraModelManager.setSelectedModel(intValue);
			cameraModelManager.setLastSelectedModel(oldIntValue);
			updatePTZPort();
			param.setValue(this, newValue, Param.UpdateType.Report);
		}
		
		if(OID_DEVICE_OPTIONS_TIMEOUT.equals(oidAsStr)) {
			param.setValue(this, newValue, Param.UpdateType.SetResponse);
			system.setTimeout(intValue);
		}
		
		// The name is stored and then read back, so the parameter shows whatever the system
		// actually kept.
		if(OID_DEVICE_NAME.equals(oidAsStr)) {
			system.setDeviceName(stringValue);
			initSetting(OID_DEVICE_NAME, system.getDeviceName());
		}
		
		if(OID_DEVICE_OPTIONS_RUN_CALIBRATION.equals(oidAsStr)) {
			system.runCalibration();
		}
		
		// Only one branch of this chain runs; each branch decides whether the final echo sends the
		// new value (changed) or the current one.
		if(OID_SHOW_NAVIGATOR_BUTTON.equals(oidAsStr)) {
			if(system.getWindowManager()!=null) {
				system.getWindowManager().setNavigationBarVisible(intValue!=0);
				changed = true;
			}
		} else if("manual.connection.ip".equals(oidAsStr)) {

			detectDevice(stringValue);

		} else if(oidAsStr.startsWith("add.device.")) {
			// IP input is cleaned the same way as in detectDevice; a String[] value is edited in
			// place so the cleaned text is what gets echoed.
			if(oidAsStr.endsWith("ip")) {
				// strip everything except alphanumeric, "-", ".", as it might be a URL.
				String cleanString = stringValue.trim();
				cleanString = cleanString.replaceAll("[^a-zA-Z0-9-\\.]", "");
				if(newValue instanceof String[])
					((String[])newValue)[0]=cleanString;
				else
					newValue = cleanString;
				changed = true;
			} else if(oidAsStr.endsWith("name")) {
				
				// strip leading and trailing whitespace
				String cleanString = stringValue.trim();
				if(newValue instanceof String[])
					((String[])newValue)[0]=cleanString;
				else
					newValue = cleanString;
				
				changed = true;
			} else if(oidAsStr.endsWith("protocol")) {
				// Protocol 0 sets the add-device port to 5253 and any other value to 5254; the
				// protocol edit itself is always accepted.
				Param<?> port = locateParam("add.device.port");

				if(intValue==0) {
					if(port!=null)
						port.setValue(this, 5253, Param.UpdateType.SetResponse);

					changed=true;
				} else {
					if(port!=null)
						port.setValue(this, 5254, Param.UpdateType.SetResponse);
					changed = true;
				}
			} else if(oidAsStr.endsWith("port")) {
				// Ports are accepted only in the range 1 to 65534; other values are answered with
				// the previous port.
				if(intValue>0 && intValue<65535)
					changed = true;
			} else if(oidAsStr.endsWith("slot")||oidAsStr.endsWith("type")||oidAsStr.endsWith("remember")||oidAsStr.endsWith("ishttp")) {
				changed = true;
			}
			
		} else if("open.views.tree".equals(oidAsStr)) {
			changed = true;
		} else if("open.editor".equals(oidAsStr)) {
			IWindowManager wm = system.getWindowManager();
			if(wm!=null) {
				Param<?> views = locateParam("open.views.tree");		
				if(views!=null) {
					Object value = views.getValue(0);
					if(value instanceof String ) {
						if( ((String) value).startsWith("FileNavigator") ) {
							wm.openEditor(createFile((String)value));
						} else {
							wm.openEditor(value);
						}
					}
				}
			}
		} else if("open.file".equals(oidAsStr)) {
			IWindowManager wm = system.getWindowManager();
			if(wm!=null) {
				Param<?> views = locateParam("panel.upload.tree");		
				if(views!=null) {
					
					Object value = views.getValue(0);
		
					if(value instanceof String && ((String) value).startsWith("FileNavigator")) { 
						
						File file = createFile((String)value);						
						
						if(file!=null && file.isFile() && file.exists()) {
							wm.openEditor(file);
						}
					}
				}
			}
		} else if("auto.detect".equals(oidAsStr)) {
			if(intValue==0) {
				handler.setAutoDetectEnabled(false);
				changed=true;
			} else if (intValue==1) {
				handler.setAutoDetectEnabled(true);
				changed=true;
			}
			
			system.getProductTreeManager().refreshFromNetwork();
			
		} else if (oidAsStr.startsWith("devices.") && oidAsStr.endsWith(".connection_state")) {
			// The first run of digits in the OID is the row index into getDevices, so
			// "devices.3.connection_state" acts on the fourth device. This depends on the device
			// order matching the last table build. 0 disconnects and 1 connects.
			TreeObject objects[] = getDevices();
			Pattern p = Pattern.compile("\\d+");   // the pattern to search for
			Matcher m = p.matcher(oidAsStr);

			// now try to find at least one match
			m.find();
			int index = Integer.valueOf(m.group());
			
			TreeObject obj = objects[index];
			IDisconnectableObject connectionProvider = (IDisconnectableObject) obj.getAdapter(IDisconnectableObject.class);
			if(connectionProvider!=null) {
				if(intValue==0) {
					connectionProvider.disconnect();
					changed=true;
				} else if(intValue==1) {
					connectionProvider.connect();
					changed=true;
				}
			}
		} else if("password.index".equals(oidAsStr)) {
			// Negative indices are rejected, so "password.string" below only acts on an index
			// stored here.
			if(intValue>=0) {
				changed = true;
			}
		} else if("password.string".equals(oidAsStr)) {
			
			// The password is tried on the device at the stored index, and only when that device
			// is a FrameWrapper; failures are printed and the edit is answered with the old value.
			Param<?> passwordIndex = locateParam("password.index");
			if(passwordIndex!=null) {
				int deviceIndex = (int)passwordIndex.getValue(0);
				if(deviceIndex>=0) {
					TreeObject devices[] = getDevices();
					TreeObject device = devices[deviceIndex];
					if(device instanceof FrameWrapper) {

						try {
							((FrameWrapper)device).tryPassword(stringValue, true, true, 2000);
						} catch (InterruptedException | IOException e) {
							e.printStackTrace();
						} 
					}
					
				}
			
			}
		} else if("auto.connect".equals(oidAsStr)) {
			// The checked state is set before run() is called, so the action acts on the new
			// state; values other than 0 and 1 are rejected.
			if(intValue==0) {
				autoConnect.setChecked(false);
				autoConnect.run();
				changed=true;
			} else if (intValue==1) {
				autoConnect.setChecked(true);
				autoConnect.run();
				changed = true;
			}
		} else if("panel.upload.tree".equals(oidAsStr)) {
			changed = true;
		}
		
		if(changed)
			param.setValue(this, newValue, Param.UpdateType.SetResponse);
		 else 
			param.setValue(this, param.getValue(), Param.UpdateType.SetResponse);
		
		//if reboot is need, trigger notification popup and set the reboot prompt parameter to false
		if(system.needsRebootPrompt()) {
			ParamTable params = getParams();
			if (params != null) {
				Param<?> rebootFlag = params.get(OIDUtils.getFrom("system.alarm"));
				if(rebootFlag!= null) { 
					rebootFlag.setValue(this, 1, Param.UpdateType.Report);
				}

				notifyPropertyUpdated(false, "ElementReveal", null, new String[] { "deviceRebootPrompt" });
				system.setNeedsRebootPrompt(false);
			}
		}
	}

	/**
	 * Publishes a timeout value through the normal Init path; a missing parameter is skipped.
	 */
	public void initTimeout(int value) throws ParameterEncodingException {
		initSetting(OID_DEVICE_OPTIONS_TIMEOUT,value);
	}
	
	
	/**
	 * The timeout-visible parameter must exist; it is set to 1 or 0 as SetResponse.
	 */
	public void setTimeoutVisible(boolean visible) {
		Param<?> param = locateParam(OID_DEVICE_OPTIONS_TIMEOUT_VISIBLE);
		try {
			int newValue = visible?1:0;
			param.setValue(this, Integer.valueOf(newValue), Param.UpdateType.SetResponse);
		} catch (ParameterEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Remove the selected file from system file structure. 
	 * 
	 * @param file The file selected from DB panel
	 */
	private void removeFileOrFolder(File file, File customPanelFile) {
		// Deletion happens only when the file lies strictly inside the custom panel folder. The
		// folder itself and anything outside it are refused with a warning, and failures partway
		// through are logged.
		try {
			if(canRemoveFileOrFolder(file, customPanelFile)) {
				deleteDirectoryRecursion(file.toPath());
				log.info("Successfully removed: \"" + file.getPath() + " \" from file system.");
			} else {
				log.warn("Cannot remove \" " + file.getPath() + "\". Only files or folders under DashBoard custom panel folder: \" " + customPanelFile.getPath() + "\" can be removed. ");
			}
		} catch (Exception e){
			log.error("Failed to remove file/folder. Exception thrown: ", e);
		}

	}

	/**
	 * @return The file or the folder selected from navigator tree. Returns null
	 * if there's no file or the folder selected. 
	 */
	public File getSelectedFileOrFolder() {
		// If the selected identifier does not name an existing file, its last comma-separated part
		// is dropped and the remaining path is used, so a selection inside a folder resolves to
		// that folder. Returns null unless the selection starts with "FileNavigator".
		File result = null;
		Param<?> views = locateParam("panel.upload.tree");		
		if(views != null) {
			Object value = views.getValue(0);
			if(value instanceof String && ((String) value).startsWith("FileNavigator")) {
				File file = createFile((String) value);
				if (!file.isFile()) {
					String name = (String) value;
					file = createFile(name.substring(0, name.lastIndexOf(FILE_IDENTIFIER_SEPARATOR)));
				}
				result = file;
			}
		}
		return result;
	}

	/**
	 * @param path
	 * @throws IOException
	 */
	private void deleteDirectoryRecursion(Path path) throws IOException {
		// Children are deleted before their directory, depth first. Links are not followed, so a
		// linked directory is removed as a link without touching its target. The first failing
		// delete throws and stops the walk.
		if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
			try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
				for (Path entry : entries) {
					deleteDirectoryRecursion(entry);
				}	
			}
		}
		Files.delete(path);
	}


	/**
	 * Searches the parent directories of the child to if base is a parent.
	 * @param child - Directory/File/Folder to check
	 * @param base - the directory to see if child is within.
	 * @return True if base is a parent of child, false otherwise.
	 * @throws IOException 
	 */
	private boolean isSubDirectory(File child, File base) throws IOException {
	    // Canonical paths resolve "..", "." and links before comparing, so a path that only
	    // appears to be inside base is judged by where it really is. The base itself does not
	    // count as its own subdirectory.
	    base = base.getCanonicalFile();
	    child = child.getCanonicalFile();

	    if (base.equals(child)) {
	    	return false;
	    }

	    File parentFile = child;
	    while (parentFile != null) {
	        if(base.equals(parentFile)) {
	            return true;
	        }
	        parentFile = parentFile.getParentFile();
	    }
	    return false;
	}

	/**
	 * Both paths must be non-null, and the file must lie strictly below the given folder.
	 */
	private boolean canRemoveFileOrFolder(File file, File parent) throws IOException{
		if(file!=null  && parent != null && isSubDirectory(file, parent)) {
			return true;
		}
		return false;
	}

	/**
	 * Applies an edited value of a hysteresis-watched component to the system.
	 * @param oid 
	 * @param value 
	 */
	public void applyEditForHysteresisWatchedComponent(String oid, Object value) {
		// Applies a value for the two watched OIDs directly to the system, taking the first
		// element of a Number[] or the value of a Number; any other OID or value type is ignored.
		log.info("applyEditForHysteresisWatchedComponent called for oid {}  and value {}", oid, value);
		if(OID_DEVICE_OPTIONS_SPEAKER_LEVEL.equals(oid)) {
			if(value instanceof Number[]) 
				system.setSpeakerLevel(((Number[]) value)[0].intValue()); 
			else if (value instanceof Number)
				system.setSpeakerLevel(((Number) value).intValue());
		}

		if(OID_DEVICE_OPTIONS_LCD_BRIGHTNESS.equals(oid)) {
			if(value instanceof Number[]) 
				system.setLcdBrightness(((Number[]) value)[0].intValue()); 
			else if (value instanceof Number)
				system.setLcdBrightness(((Number) value).intValue());
		}
	}

	/**
	 * 
	 * @param oidAsStr
	 * @param param
	 * @param newValue
	 * @throws ParameterEncodingException 
	 */
	private void checkForNetworkSettingsEdits(String oidAsStr, Param<?> param, Object newValue) throws ParameterEncodingException {
		// Edits to individual network fields are only stored and reported; nothing reaches the
		// system until an apply edit arrives, and a cancel edit restores them.
		if (OID_NETWORK_IP.equals(oidAsStr)
				|| OID_NETWORK_MASK.equals(oidAsStr)
				|| OID_NETWORK_GATEWAY.equals(oidAsStr)
				|| OID_NETWORK_DHCP.equals(oidAsStr)
				|| OID_NETWORK_DNS1.equals(oidAsStr)
				|| OID_NETWORK_DNS2.equals(oidAsStr)) {
			param.setValue(this, newValue, Param.UpdateType.Report);
		} else {
			checkForNetworkSettingsCancel(oidAsStr, newValue);
			checkForNetworkSettingsApply(oidAsStr, newValue);
		}
	}

	/**
	 * Restores every network parameter from cachedSettings, with the IP as a long and the other
	 * addresses as int, or 0 when missing. Only the DHCP parameter may be absent; the others are
	 * expected to exist.
	 */
	private void checkForNetworkSettingsCancel(String oidAsStr, Object newValue) throws ParameterEncodingException {
		if (OID_NETWORK_CANCEL.equals(oidAsStr)) {
			EthernetSettings current = cachedSettings;
			Param<?> mac = locateParam(OID_NETWORK_MAC);
			Param<?> dhcp = locateParam(OID_NETWORK_DHCP);
			Param<?> ipAddress = locateParam(OID_NETWORK_IP);
			Param<?> subnet = locateParam(OID_NETWORK_MASK);
			Param<?> gateway = locateParam(OID_NETWORK_GATEWAY);
			Param<?> dns1 = locateParam(OID_NETWORK_DNS1);
			Param<?> dns2 = locateParam(OID_NETWORK_DNS2);

			mac.setValue(this, current.getAdapterID(), Param.UpdateType.SetResponse);
			if (dhcp != null) {
				dhcp.setValue(this, Boolean.valueOf(current.isDhcp()), Param.UpdateType.SetResponse);
			}
			ipAddress.setValue(this, IPAddressTextField.convertToLong(current.getIp()), Param.UpdateType.SetResponse);
			subnet.setValue(this, (null == current.getSubnet()) ? 0 : IPAddressTextField.convertToLong(current.getSubnet()).intValue(), Param.UpdateType.SetResponse);
			gateway.setValue(this, (null == current.getGateway()) ? 0 : IPAddressTextField.convertToLong(current.getGateway()).intValue(), Param.UpdateType.SetResponse);
			dns1.setValue(this, (null == current.getDns1()) ? 0 : IPAddressTextField.convertToLong(current.getDns1()).intValue(), Param.UpdateType.SetResponse);
			dns2.setValue(this, (null == current.getDns2()) ? 0 : IPAddressTextField.convertToLong(current.getDns2()).intValue(), Param.UpdateType.SetResponse);
		}
	}

	/**
	 * Compares the edited parameters with cachedSettings: trimmed, case-insensitive text for
	 * adapter, IP, subnet and gateway, plus DHCP and both DNS entries. The settings are applied,
	 * and the cache updated to a copy, only when something differs or the cached adapter, IP,
	 * subnet or gateway is missing.
	 */
	private void checkForNetworkSettingsApply(String oidAsStr, Object newValue) throws ParameterEncodingException {
		if (OID_NETWORK_APPLY.equals(oidAsStr)) {
			Param<?> mac = locateParam(OID_NETWORK_MAC);
			Param<?> dhcp = locateParam(OID_NETWORK_DHCP);
			Param<?> ipAddress = locateParam(OID_NETWORK_IP);
			Param<?> subnet = locateParam(OID_NETWORK_MASK);
			Param<?> gateway = locateParam(OID_NETWORK_GATEWAY);
			Param<?> dns1 = locateParam(OID_NETWORK_DNS1);
			Param<?> dns2 = locateParam(OID_NETWORK_DNS2);

			boolean dhcpState = (null == dhcp) ? false : ((int) dhcp.getValue(0)) != 0;
			boolean settingsChanged = true;
			if (cachedSettings.getAdapterID() != null && cachedSettings.getIp() != null 
					&& cachedSettings.getSubnet() != null && cachedSettings.getGateway() != null) {
				boolean adapterSame = cachedSettings.getAdapterID().trim().equalsIgnoreCase(mac.getValueAsString());
				boolean dhcpSame = cachedSettings.isDhcp() == dhcpState;
				boolean ipSame = cachedSettings.getIp().trim().equalsIgnoreCase(ipAddress.getValueAsString());
				boolean subnetSame = cachedSettings.getSubnet().trim().equalsIgnoreCase(subnet.getValueAsString());
				boolean gatewaySame = cachedSettings.getGateway().trim().equalsIgnoreCase(gateway.getValueAsString());
				boolean dnsSame = !hasDnsChanged(cachedSettings.getDns1(), dns1) && !hasDnsChanged(cachedSettings.getDns2(), dns2);
				if (adapterSame && dhcpSame && ipSame && subnetSame && gatewaySame && dnsSame) {
					settingsChanged = false;
				}
			} else {
				settingsChanged = true;
			}
			if (settingsChanged) {
				EthernetSettings ethernetSettings = new EthernetSettings(mac.getValueAsString(), dhcpState, 
						ipAddress.getValueAsString(), subnet.getValueAsString(), gateway.getValueAsString(), dns1.getValueAsString(), dns2.getValueAsString());
				cachedSettings = new EthernetSettings(ethernetSettings);
				system.applyEthernetSettings(ethernetSettings);
			}
		}
	}

	private boolean hasDnsChanged(String cachedDns, Param<?> dnsParam) {
		if (cachedDns != null && !cachedDns.equals("")) {
			if (!cachedDns.trim().equals(dnsParam.getValueAsString().trim())) {
				return true;
			}
		} else if (!dnsParam.getValueAsString().trim().equals("0.0.0.0")) {
			return true;
		}

		return false;
	}

	/**
	 * Indexed form of the edit path; read-only devices reset just the given element.
	 */
	public void requestParamChange(Param<?> param, int index, Object newValue) throws ParameterEncodingException {
		if(isReadOnly()){
			resetParam(param, index);
			return;
		} 
		changeParam(param, index, newValue);
		
	}

	/**
	 * Indexed edits are answered with the element's current value, so they never change a
	 * parameter.
	 */
	private void changeParam(Param<?> param, int index, Object newValue) throws ParameterEncodingException {
		param.setValue(this, param.getValue(index), index, Param.UpdateType.SetResponse);
        }
	
	/**
	 * This device never rebuilds a parameter from its OID; it always reports false.
	 */
	public boolean rebuildParameter(ObjectID origOID) {
		return false;
	}
	
	/**
	 * Serves bundled resources by id: 2 and the rack-unit ids return grid layouts, 4 returns the
	 * platform log file, and 241 to 253 return images, with 241 also set to show status. Unknown
	 * ids and I/O failures return null. The cache and refresh flags are not used.
	 */
	@Override
	public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException {
		try {
			
			switch(oid) {
			case 2:
				return ExternalObjectCreator.getDefault().createExternalObject(oid, "xml", DashBoardSystemDevice.class.getResource("files/device_ui.grid"));
			case EO_OGLML_2RU:
			case EO_OGLML_4RU:
				return ExternalObjectCreator.getDefault().createExternalObject(oid, "xml", DashBoardSystemDevice.class.getResource("files/device_ui_touch_wide_aspect.grid"));
			case EO_OGLML_12RU:
				return ExternalObjectCreator.getDefault().createExternalObject(oid, "xml", DashBoardSystemDevice.class.getResource("files/device_ui_touch_tall_aspect.grid"));
				
			case 4:
				return ExternalObjectCreator.getDefault().createExternalObject(oid, "file", Platform.getLogFileLocation().toFile().toURI().toURL());
				
			case 241:
				ExternalObject deviceIcon = ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", DashBoardSystemDevice.class.getResource("files/dashboard16x16.png"));
				ExternalObjectCreator.getDefault().setShowStatus(deviceIcon, true);
				return deviceIcon;
			case 242:
				return ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", DashBoardSystemDevice.class.getResource("files/grid-icon.png"));
			case 243:
				return ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", DashBoardSystemDevice.class.getResource("files/file-empty.gif"));
			case 244:
				return ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", DashBoardSystemDevice.class.getResource("files/status-gray.png"));
			case 245:
				return ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", DashBoardSystemDevice.class.getResource("files/status-green.png"));
			case 246:
				return ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", DashBoardSystemDevice.class.getResource("files/status-yellow.png"));
			case 247:
				return ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", DashBoardSystemDevice.class.getResource("files/status-red.png"));
			case 248:
				return ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", DashBoardSystemDevice.class.getResource("files/status-orange.png"));
			case 249:
				return ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", DashBoardSystemDevice.class.getResource("files/gear-icon.png"));
			case 250:
				return ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", DashBoardSystemDevice.class.getResource("files/brightness.png"));
			case 251:
				return ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", DashBoardSystemDevice.class.getResource("files/volume.png"));
			case 252:
				return ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", DashBoardSystemDevice.class.getResource("files/target.png"));
			case 253:
				return ExternalObjectCreator.getDefault().createExternalObject(oid, "image-data", DashBoardSystemDevice.class.getResource("files/power-button.png"));

			}
			
		} catch(IOException io) {
			io.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Delegates with caching off.
	 */
	@Override
	public ExternalObject getExternalObject(int oid) throws ExternalObjectException {
		return getExternalObject(oid, false);
	}

	/**
	 * Delegates with forced refresh off.
	 */
	@Override
	public ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException {
		return getExternalObject(oid, storeInCache, false);
	}

	@Override
	public void reboot() throws IOException {
		
	}
	
	@Override
	public void refreshUI() {
		this.notifyDeviceChanged();
		
	}

	/**
	 * A full refresh reruns initDevice, which reloads the JSON parameters and restores every value
	 * and listener.
	 */
	@Override
	public void refreshAll() {
		initDevice();
		
	}

	@Override
	public boolean isInitialized() {
		return initFinished;
	}

	public IQueueThread getUpdateNotificationThread() {
		return threads;
	}

	public IDashBoardSystem getSystem() {
		return system;
	}

	/**
	 * Returns the children of the "File Navigator" root, connecting it first in blocking mode when
	 * "db.blockingconnect" is "true"; returns null when that root is missing or is not a directory
	 * object.
	 */
	public TreeObject[] getFolders() {
		TreeObject root = system.getTreeRootByName("File Navigator");
		if(root!=null) {
			
			if(root instanceof DirectoryTreeObject) {

				if(!((DirectoryTreeObject) root).isConnected() && "true".equals(System.getProperty("db.blockingconnect"))) 
					((DirectoryTreeObject) root).connect("true".equals(System.getProperty("db.blockingconnect")));
					
				return ((DirectoryTreeObject)root).getChildren("true".equals(System.getProperty("db.blockingconnect")));
			}
		}
		return null;
	}

	/**
	 * Flattens the product tree into the device list used by the table: a top-level entry that
	 * adapts to a removable container contributes its removable children instead of itself.
	 * Index-based edits rely on this order. Returns null when there is no tree manager.
	 */
	protected TreeObject[] getDevices() {
		
		ProductTreeManager ptm = system.getProductTreeManager();
		
		if(ptm == null) return null;
		
		TreeObject rootDevices[] = ptm.getProductTreeRoot().getChildren();
		ArrayList<TreeObject> devices = new ArrayList<TreeObject>();

		for(TreeObject device : rootDevices) {
			IRemovableTreeObjectContanier containerFrame = (IRemovableTreeObjectContanier) device.getAdapter(IRemovableTreeObjectContanier.class);
			if(containerFrame!=null) {
				TreeObject childDevices[] = containerFrame.getRemoveableTreeObjects();
				if(childDevices!=null && childDevices.length>0) {
					for(TreeObject childDevice : childDevices) {
						devices.add(childDevice);
					}
				}
			} else {
				devices.add(device);
			}
		}
		return devices.toArray(new TreeObject [devices.size()]);
	}

	/**
	 * Lists automatic connections whose node-id is not already in the device tree, with add_device
	 * set to 0 and missing fields as empty strings. An empty result becomes one blank row so the
	 * table always has a row. An encoding failure leaves "slp_list" unchanged.
	 */
	private void setupSLPDevices() {
		List<Map<String, Object>> table = new ArrayList<>();
		List<ConnectionSettings> list = ConnectionManager.getDefault().getAutomaticConnections().getConnections(true);
		Param<?> slpList = locateParam("slp_list");
		ProductTreeManager ptm = system.getProductTreeManager(); 
		if (list != null && slpList != null && ptm != null) {
			for (int i=0; i < list.size(); i++) {
			    Map<String, Object> row = new LinkedHashMap<String, Object>();

				ConnectionSettings setting = list.get(i);
				if (setting != null && ptm.findInTree(getDevices(),setting.getSetting("node-id")) == null) {
					String nodeId = setting.getPersistentSetting("node-id");
					if (nodeId == null) { 
						nodeId = "";
					}
					String name = setting.getPersistentSetting("node-name");
					if (name == null) {
						name = "";
					}
					String ip = setting.getPersistentSetting("address");
					if (ip == null) {
						ip = "";
					}
					row.put("add_device", 0);
					row.put("node_id", nodeId);
					row.put("connection_name", name);
					row.put("connection_ip", ip);
			 		table.add(row);
				}
			}
			if (table.size() == 0) {
			    Map<String, Object> row = new LinkedHashMap<String, Object>();
    			row.put("add_device", 0);
    			row.put("node_id", "");
    			row.put("connection_name", "");
    			row.put("connection_ip", "");
    			table.add(row);
			}
			try {
				slpList.setValue(this, table.toArray(), Param.UpdateType.Report);
			} catch (ParameterEncodingException e) {
				return;
			}
		}
	}

	private void removeDevice(String nodeId) {
		system.removeDevice(nodeId);
	}
	
	// Interface IRemoteChangeDevice
	public boolean requestRemoteParamChange(String remoteID, Param<?> param, Object newValue) throws ParameterEncodingException {
		// Remote edits take the same path as local ones; the remote id is not used and the result
		// is always true.
		requestParamChange(param, newValue);
		return true;
	}

	// Interface IRemoteChangeDevice
	public boolean requestRemoteParamChange(String remoteID, Param<?> param, int index, Object newValue) throws ParameterEncodingException {
		// The indexed remote edit is answered with the current element value, like a local indexed
		// edit.
		requestParamChange(param, index, newValue);
		return true;
	}

	// Interface IRemoteChangeDevice
	public Object getParamValue(String remoteID, Param<?> param, int index) throws ParameterEncodingException {
		return param.getValue(index);
	}

	// Interface IRemoteChangeDevice
	public Object[] getParamValue(String remoteID, Param<?> param) throws ParameterEncodingException {
		return param.getValue();
	}

	// Interface IRemoteChangeDevice
	public Command createCommand(String remoteID, ObjectID oid) {
		return reallyCreateCommand(oid);
	}

	/**
	 * Replaces the camera-model constraint with the manager's current choices; runs at the end of
	 * every restoreCurrentValues.
	 */
	private void initCameraModels() {
		Param<?> param = locateParam(OID_CAMERA_MODEL_LABEL_CHOICE);
		Constraint newConstraint = new ConstraintIntChoice(cameraModelManager.getModelChoices());
		if (param != null) {
			param.replaceConstraint(param.getConstraint(), newConstraint);
		}
	}

	/**
	 * Sets the PTZ camera port to 80 for the AW-UE150 model and to 0 otherwise.
	 * @throws ParameterEncodingException
	 */
	private void updatePTZPort() throws ParameterEncodingException {
		Param<?> param = locateParam(OID_ADD_DEVICE_PTZ_CAMERA_PORT);
		// Compares the selected model name against "AW-UE150"; updatePTZPort is called right after
		// the selection changes, so the port field follows each new choice.
		if (cameraModelManager != null && cameraModelManager.getCameraModel().equals("AW-UE150")) {
			if (param != null) {
				param.setValue(this, Integer.valueOf(80), Param.UpdateType.Report);
			}			
		} else {
			if (param != null) {
				param.setValue(this, Integer.valueOf(0), Param.UpdateType.Report);	// default to 0
			}			
		}
	}
}
