// Stand-in for the DashBoard application, the host that loads this plug-in: it boots the real
// Equinox framework with the real Eclipse runtime and Declarative Services, registers the
// host's services (window manager, product tree with a "Services" root, licensing, tree roots
// with a "File Navigator"), installs and starts the plug-in, and runs until stopped.
// Settings: system properties "dashboard.*", filled from a properties file (see README).
package com.tallarix.rice.dashboardsuite.host;

import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.licensing.activation.ActivationUtils;
import com.tallarix.rice.dashboardsuite.system.IWindowManager;
import com.tallarix.rice.dashboardsuite.tree.ITreeRootService;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeRootService;
import com.tallarix.rice.navigator.tree.DirectoryTreeObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class DashBoardHost {
	static final String[] BUNDLES = {"org.eclipse.equinox.common", "org.eclipse.core.jobs", "org.eclipse.equinox.registry",
			"org.osgi.service.prefs", "org.eclipse.equinox.preferences", "org.eclipse.core.contenttype", "org.eclipse.equinox.app",
			"org.eclipse.core.runtime", "org.osgi.util.function", "org.osgi.util.promise", "org.osgi.service.component",
			"org.apache.felix.scr", "com.tallarix.rice.dashboard.device"};
	private static final IWindowManager windowManager = new HostWindowManager();
	private static final ProductTreeManager productTreeManager = new ProductTreeManager();
	static volatile Framework framework;
	private static volatile Path storage;

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "dashboard.properties"));
		Runtime.getRuntime().addShutdownHook(new Thread(DashBoardHost::stop));
		System.out.println("DashBoard host running; stop it with Ctrl+C");
		framework.waitForStop(0);
	}

	/**
	 * Boots the framework with the plug-in once per JVM.
	 */
	public static synchronized Framework start(File settings) throws Exception {
		if (framework != null) {
			return framework;
		}
		loadSettings(settings);
		storage = Files.createTempDirectory("dashboard-host");
		Map<String, String> properties = new HashMap<>();
		properties.put("org.osgi.framework.storage", storage.toString());
		properties.put("org.osgi.framework.storage.clean", "onFirstInit");
		properties.put("org.osgi.framework.bootdelegation", "*");
		properties.put("org.osgi.framework.bundle.parent", "app");
		properties.put("osgi.instance.area", storage.resolve("instance").toUri().toString());
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		try {
			framework.start();
			BundleContext context = framework.getBundleContext();
			productTreeManager.addProductTreeRoot(new TreeParent("Services"));
			ActivationUtils.getInstance().initialize(storage.resolve("license-server.properties").toFile());
			TreeRootService.getDefault().setTreeRoot(DirectoryTreeObject.FILE_NAVIGATOR, new DirectoryTreeObject());
			context.registerService(IWindowManager.class, windowManager, null);
			context.registerService(ProductTreeManager.class, productTreeManager, null);
			context.registerService(ActivationUtils.class, ActivationUtils.getInstance(), null);
			context.registerService(ITreeRootService.class, TreeRootService.getDefault(), null);
			Map<String, String> locations = bundleLocations();
			List<Bundle> bundles = new ArrayList<>();
			for (String name : BUNDLES) {
				if (!locations.containsKey(name)) {
					throw new IllegalStateException("Bundle not on the class path: " + name);
				}
				bundles.add(context.installBundle(locations.get(name)));
			}
			for (Bundle bundle : bundles) {
				bundle.start();
			}
			System.out.println(describe());
			return framework;
		} catch (Exception e) {
			stop();
			throw e;
		}
	}

	public static synchronized void stop() {
		if (framework == null) {
			return;
		}
		try {
			framework.stop();
			framework.waitForStop(10000);
			try (Stream<Path> files = Files.walk(storage)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		framework = null;
	}

	public static IWindowManager getWindowManager() {
		return windowManager;
	}

	public static ProductTreeManager getProductTreeManager() {
		return productTreeManager;
	}

	private static String describe() {
		for (Device device : DashboardSettings.getFrameConnectionManager().getDevices()) {
			if (device.locateParam(0xFF0D) != null) {
				return "DashBoard device \"" + device.getDeviceName() + "\": HTTP server at " + device.locateParam(0xFF0D).getValueAsString();
			}
		}
		return "DashBoard started without a touch panel device";
	}

	/**
	 * Copies the settings file's entries into the system properties not already set.
	 */
	private static void loadSettings(File settings) throws IOException {
		if (settings.isFile()) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(settings)) {
				p.load(in);
			}
			for (String key : p.stringPropertyNames()) {
				if (System.getProperty(key) == null) {
					System.setProperty(key, p.getProperty(key));
				}
			}
		}
	}

	/**
	 * @return the install location of each bundle on the class path, by symbolic name
	 */
	private static Map<String, String> bundleLocations() throws IOException {
		Map<String, String> locations = new HashMap<>();
		for (URL url : Collections.list(DashBoardHost.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
			String name;
			try (InputStream in = url.openStream()) {
				name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
			}
			if (name != null) {
				String location = url.toString().replaceFirst("^jar:", "").replaceFirst("!?/?META-INF/MANIFEST\\.MF$", "");
				locations.putIfAbsent(name.split(";")[0].trim(), "reference:" + (location.endsWith(".jar") ? location : location + "/"));
			}
		}
		return locations;
	}
}
