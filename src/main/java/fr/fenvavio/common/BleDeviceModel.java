package fr.fenvavio.common;

/**
 * A Bluetooth Low Energy device seen by a player: id, name and signal level (dBm).
 */
public class BleDeviceModel {

	private String uuid;
	private String name;
	private int rssi;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(final String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(final int rssi) {
		this.rssi = rssi;
	}
}
