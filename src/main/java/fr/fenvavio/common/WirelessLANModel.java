package fr.fenvavio.common;

/**
 * A WiFi network seen by a player: name, access point address and signal level (dBm).
 */
public class WirelessLANModel {

	private String SSID;
	private String BSSID;
	private int RSSI;

	public String getSSID() {
		return SSID;
	}

	public void setSSID(final String ssid) {
		this.SSID = ssid;
	}

	public String getBSSID() {
		return BSSID;
	}

	public void setBSSID(final String bssid) {
		this.BSSID = bssid;
	}

	public int getRSSI() {
		return RSSI;
	}

	public void setRSSI(final int rssi) {
		this.RSSI = rssi;
	}
}
