// Stand-in for the DashBoard host's system API: the panel's Ethernet adapter settings.
package com.tallarix.rice.dashboardsuite.system;

public class EthernetSettings {
	private final String adapterID;
	private final boolean dhcp;
	private final String ip;
	private final String subnet;
	private final String gateway;
	private final String dns1;
	private final String dns2;

	public EthernetSettings(String adapterID, boolean dhcp, String ip, String subnet, String gateway, String dns1, String dns2) {
		this.adapterID = adapterID;
		this.dhcp = dhcp;
		this.ip = ip;
		this.subnet = subnet;
		this.gateway = gateway;
		this.dns1 = dns1;
		this.dns2 = dns2;
	}

	/**
	 * Copies the settings; null gives settings with nothing set.
	 */
	public EthernetSettings(EthernetSettings o) {
		this(o == null ? null : o.adapterID, o != null && o.dhcp, o == null ? null : o.ip, o == null ? null : o.subnet,
				o == null ? null : o.gateway, o == null ? null : o.dns1, o == null ? null : o.dns2);
	}

	public String getAdapterID() {
		return adapterID;
	}

	public boolean isDhcp() {
		return dhcp;
	}

	public String getIp() {
		return ip;
	}

	public String getSubnet() {
		return subnet;
	}

	public String getGateway() {
		return gateway;
	}

	public String getDns1() {
		return dns1;
	}

	public String getDns2() {
		return dns2;
	}
}
