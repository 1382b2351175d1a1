// Stand-in for the DashBoard host's licensing library: product key activation, refused by the server.
package com.tallarix.licensing.activation;

import com.tallarix.licensing.config.ILicenseServerConfiguration;
import com.tallarix.licensing.exceptions.ListFeaturesException;
import com.tallarix.licensing.grace.IGracePeriodListener;
import com.tallarix.licensing.model.LicenseServer;
import com.tallarix.licensing.model.LicenseServerState;
import com.tallarix.licensing.model.ProductKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activation of product keys against a licence server. The server always refuses, so no key is
 * ever held; the server settings are kept in a properties file given to {@link #initialize(File)}.
 */
public class ActivationUtils {
	private static final Logger logger = LoggerFactory.getLogger(ActivationUtils.class);
	private static final ActivationUtils INSTANCE = new ActivationUtils();

	private final List<ProductKey> productKeys = new CopyOnWriteArrayList<>();
	private final List<IGracePeriodListener> listeners = new CopyOnWriteArrayList<>();
	private volatile ILicenseServerConfiguration configuration;

	private ActivationUtils() {
	}

	public static ActivationUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * Called by the host: keeps the server settings in the given file and marks activation ready.
	 */
	public synchronized void initialize(File configFile) {
		configuration = new PropertiesLicenseServerConfiguration(configFile);
		configuration.readLicenseServerConfiguration();
	}

	public boolean isInitialized() {
		return configuration != null;
	}

	/** @return the server settings, or null before {@link #initialize(File)} */
	public ILicenseServerConfiguration getLicenseServerConfiguration() {
		return configuration;
	}

	/** @return false: the licence server always refuses */
	public boolean testLicenseServerConnection(LicenseServer licenseServer) {
		logger.warn("Licence server {}:{} refused the connection",
				licenseServer == null ? null : licenseServer.getHostname(),
				licenseServer == null ? null : licenseServer.getPort());
		return false;
	}

	/** @return the product keys held, as an unmodifiable list (always empty) */
	public List<ProductKey> getProductKeys() {
		return Collections.unmodifiableList(new ArrayList<>(productKeys));
	}

	/** @return false: the licence server refuses to activate the key */
	public boolean addProductKey(ProductKey productKey) throws ListFeaturesException, IOException {
		logger.warn("Licence server refused to activate product key {}", keyOf(productKey));
		return false;
	}

	/** @return false: the licence server refuses to update the key */
	public boolean updateProductKey(ProductKey productKey) throws ListFeaturesException, IOException {
		logger.warn("Licence server refused to update product key {}", keyOf(productKey));
		return false;
	}

	/** Drops the key from the held keys. */
	public void removeProductKey(ProductKey productKey) {
		productKeys.remove(productKey);
	}

	public FeatureManager getFeatureManager() {
		return new FeatureManager(productKeys);
	}

	public void addListenerToGracePeriodNotifier(IGracePeriodListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/** Tells each listener the server is unreachable, which it always is here. */
	public void checkServerConnectivity() {
		LicenseServerState state = new LicenseServerState(false);
		for (IGracePeriodListener listener : listeners) {
			listener.update(state);
		}
	}

	private static String keyOf(ProductKey productKey) {
		return productKey == null ? null : productKey.getKey();
	}

	/** Keeps the licence server settings in a properties file. */
	private static class PropertiesLicenseServerConfiguration implements ILicenseServerConfiguration {
		private final File file;
		private volatile LicenseServer licenseServer;

		PropertiesLicenseServerConfiguration(File file) {
			this.file = file;
		}

		@Override
		public synchronized void saveLicenseServerConfiguration(LicenseServer server) {
			if (server == null) {
				return;
			}
			Properties props = new Properties();
			props.setProperty("hostname", server.getHostname() == null ? "" : server.getHostname());
			props.setProperty("port", Integer.toString(server.getPort()));
			props.setProperty("https", Boolean.toString(server.isUseHttps()));
			props.setProperty("rpm", Boolean.toString(server.isRPMServer()));
			try {
				File parent = file.getAbsoluteFile().getParentFile();
				if (parent != null) {
					Files.createDirectories(parent.toPath());
				}
				try (OutputStream out = Files.newOutputStream(file.toPath())) {
					props.store(out, "Licence server settings");
				}
				licenseServer = server;
			} catch (IOException e) {
				logger.error("Could not save the licence server settings to {}", file, e);
			}
		}

		@Override
		public synchronized void readLicenseServerConfiguration() {
			if (file == null || !file.isFile()) {
				return;
			}
			Properties props = new Properties();
			try (InputStream in = Files.newInputStream(file.toPath())) {
				props.load(in);
				licenseServer = new LicenseServer(props.getProperty("hostname", ""),
						Integer.parseInt(props.getProperty("port", "443").trim()),
						Boolean.parseBoolean(props.getProperty("https", "true").trim()),
						Boolean.parseBoolean(props.getProperty("rpm", "false").trim()));
			} catch (IOException | NumberFormatException e) {
				logger.error("Could not read the licence server settings from {}", file, e);
			}
		}

		@Override
		public LicenseServer getLicenseServer() {
			LicenseServer server = licenseServer;
			return server != null ? server : new LicenseServer("activation.tallarix.cloud", 443, true, false);
		}
	}
}
