// Stand-in for the DashBoard application's launcher: with every class on the application class
// path, tells the framework which installed bundle a class comes from, by its code location.
package com.tallarix.rice.dashboardsuite.host;

import java.security.CodeSource;
import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;

public class HostFrameworkUtilHelper implements FrameworkUtilHelper {

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		Framework framework = DashBoardHost.framework;
		CodeSource source = classFromBundle.getProtectionDomain().getCodeSource();
		if (framework == null || framework.getBundleContext() == null || source == null) {
			return Optional.empty();
		}
		String location = "reference:" + source.getLocation();
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if (location.equals(bundle.getLocation())) {
				return Optional.of(bundle);
			}
		}
		return Optional.empty();
	}
}
