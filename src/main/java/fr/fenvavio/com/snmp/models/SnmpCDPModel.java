package fr.fenvavio.com.snmp.models;

/**
 * One entry of the CDP neighbour cache (CISCO-CDP-MIB cdpCacheTable) seen on an interface.
 */
public class SnmpCDPModel {
	private String cdpCacheAddressFormated = "";
	private String cdpCacheDeviceId = "";

	public SnmpCDPModel(String cdpCacheAddressFormated, String cdpCacheDeviceId) {
		this.cdpCacheAddressFormated = cdpCacheAddressFormated;
		this.cdpCacheDeviceId = cdpCacheDeviceId;
	}

	/**
	 * Neighbour address as dotted IPv4 text.
	 */
	public String getCdpCacheAddressFormated() {
		return cdpCacheAddressFormated;
	}

	public String getCdpCacheDeviceId() {
		return cdpCacheDeviceId;
	}
}
