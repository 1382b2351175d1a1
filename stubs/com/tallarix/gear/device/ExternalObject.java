// Stand-in for the DashBoard host's device model: a resource a device hands to the UI (a
// layout, an image, a file), by id and kind.
package com.tallarix.gear.device;

public class ExternalObject {
	private final int id;
	private final String kind;
	private final byte[] data;
	private volatile boolean showStatus;

	public ExternalObject(int id, String kind, byte[] data) {
		this.id = id;
		this.kind = kind;
		this.data = data;
	}

	public int getId() {
		return id;
	}

	public String getKind() {
		return kind;
	}

	public byte[] getData() {
		return data.clone();
	}

	public boolean isShowStatus() {
		return showStatus;
	}

	public void setShowStatus(boolean showStatus) {
		this.showStatus = showStatus;
	}
}
