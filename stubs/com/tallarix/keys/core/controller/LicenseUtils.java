// Stand-in for the DashBoard host's licensing library: the licence managers of the host.
package com.tallarix.keys.core.controller;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RequestCode;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the licence data, descriptor and hardware id managers.
 */
public class LicenseUtils {
	/** System property listing the installed features: "company.product.feature=Name;...". */
	public static final String FEATURES_PROPERTY = "dashboard.licenseFeatures";

	private static final Logger logger = LoggerFactory.getLogger(LicenseUtils.class);

	private final ILicenseDataManager dataManager;
	private final ILicenseDescriptorManager descriptorManager;
	private final IHardwareIDManager hardwareIDManager;

	/**
	 * Wires the managers of this machine: features from {@link #FEATURES_PROPERTY}, no licence data,
	 * hardware ids from the network adapters.
	 */
	public LicenseUtils() {
		this.dataManager = new EmptyLicenseDataManager();
		this.descriptorManager = new PropertyDescriptorManager();
		this.hardwareIDManager = new LocalHardwareIDManager();
	}

	public ILicenseDataManager getLicenseDataManager() {
		return dataManager;
	}

	public ILicenseDescriptorManager getLicenseDescriptorManager() {
		return descriptorManager;
	}

	public IHardwareIDManager getHardwareIDManager() {
		return hardwareIDManager;
	}

	/** No licence is ever installed: there is no data, and installing or removing only logs. */
	private static class EmptyLicenseDataManager implements ILicenseDataManager {
		@Override
		public LicenseData getLicenseData(LicenseDescriptor descriptor) {
			return null;
		}

		@Override
		public void installKey(KeyData keyData, RequestCode requestCode) {
			logger.warn("No licence key is installed here (request code {})",
					requestCode == null ? null : requestCode.getRequestCode());
		}

		@Override
		public void removeLicense(long fullFeatureID) {
			logger.warn("No licence is installed, so none is removed for feature {}", fullFeatureID);
		}
	}

	/** Reads the installed features from the system property on each call. */
	private static class PropertyDescriptorManager implements ILicenseDescriptorManager {
		@Override
		public LicenseDescriptor[] getDescriptors(boolean refresh) throws RKException {
			String value = System.getProperty(FEATURES_PROPERTY, "").trim();
			List<LicenseDescriptor> descriptors = new ArrayList<>();
			if (value.isEmpty()) {
				return new LicenseDescriptor[0];
			}
			for (String entry : value.split(";")) {
				if (entry.isBlank()) {
					continue;
				}
				int eq = entry.indexOf('=');
				String id = (eq < 0 ? entry : entry.substring(0, eq)).trim();
				String name = eq < 0 ? "" : entry.substring(eq + 1).trim();
				String[] parts = id.split("\\.");
				if (parts.length != 3) {
					throw new RKException("Bad feature id \"" + id + "\" in " + FEATURES_PROPERTY);
				}
				try {
					descriptors.add(new LicenseDescriptor(Integer.parseInt(parts[0].trim()),
							Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()), name));
				} catch (NumberFormatException e) {
					throw new RKException("Bad feature id \"" + id + "\" in " + FEATURES_PROPERTY);
				}
			}
			return descriptors.toArray(new LicenseDescriptor[0]);
		}
	}

	/** Derives ids from the MAC addresses of this machine, or from its host name when it has none. */
	private static class LocalHardwareIDManager implements IHardwareIDManager {
		@Override
		public HardwareID[] getHardwareIDs(boolean refresh) throws RKException {
			Set<String> ids = new LinkedHashSet<>();
			try {
				Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				while (interfaces != null && interfaces.hasMoreElements()) {
					byte[] mac = interfaces.nextElement().getHardwareAddress();
					if (mac == null || mac.length == 0) {
						continue;
					}
					StringBuilder hex = new StringBuilder();
					for (byte b : mac) {
						hex.append(String.format("%02X", b));
					}
					ids.add(hex.toString());
				}
			} catch (SocketException e) {
				logger.warn("Could not list the network adapters", e);
			}
			if (ids.isEmpty()) {
				String host;
				try {
					host = InetAddress.getLocalHost().getHostName();
				} catch (Exception e) {
					host = "localhost";
				}
				ids.add(String.format("%08X", host.hashCode()));
			}
			List<HardwareID> result = new ArrayList<>();
			for (String id : ids) {
				result.add(new HardwareID(id));
			}
			return result.toArray(new HardwareID[0]);
		}
	}
}
