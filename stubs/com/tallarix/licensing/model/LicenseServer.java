// Stand-in for the DashBoard host's licensing library: the address of a licence server.
package com.tallarix.licensing.model;

/**
 * A licence server: host, port, whether HTTPS is used and whether it is an on-site server.
 */
public class LicenseServer {
	private final String hostname;
	private final int port;
	private final boolean useHttps;
	private final boolean rpmServer;

	public LicenseServer(String hostname, int port, boolean useHttps, boolean rpmServer) {
		this.hostname = hostname;
		this.port = port;
		this.useHttps = useHttps;
		this.rpmServer = rpmServer;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	public boolean isUseHttps() {
		return useHttps;
	}

	public boolean isRPMServer() {
		return rpmServer;
	}
}
