package fr.fenvavio.com.snmp.models;

import java.util.HashMap;
import java.util.Map;

/**
 * One interface of IF-MIB ifTable/ifXTable, with its IPv4 address, the client MAC learnt on it
 * (BRIDGE-MIB) and its CDP neighbours keyed by cdpCacheDeviceIndex.
 */
public class SnmpInterfaceModel {
	/**
	 * ifAdminStatus/ifOperStatus values, in order from 1.
	 */
	public enum ifStatus {
		up, down, testing, unknown, dormant, notPresent, lowerLayerDown
	}

	private int ifIndex;
	private String name = "";
	private String ifName = "";
	private String alias = "";
	private long speed;
	private ifStatus adminStatus;
	private ifStatus operStatus;
	private String ipv4Address;
	private String clientMac;
	private String clientMacVendor;
	private String clientIp;
	public Map<Integer, SnmpCDPModel> cdp = new HashMap<>();

	/**
	 * name is ifDescr, ifName falls back to it when the agent has no ifXTable, speed is in bit/s.
	 */
	public SnmpInterfaceModel(int ifIndex, String name, String ifName, String alias, long speed, ifStatus adminStatus, ifStatus operStatus) {
		this.ifIndex = ifIndex;
		this.name = name;
		this.ifName = ifName == null || ifName.isEmpty() ? name : ifName;
		this.alias = alias == null ? "" : alias;
		this.speed = speed;
		this.adminStatus = adminStatus;
		this.operStatus = operStatus;
	}

	public int getIfIndex() {
		return ifIndex;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIfName() {
		return ifName;
	}

	public String getAlias() {
		return alias;
	}

	public long getSpeed() {
		return speed;
	}

	public ifStatus getAdminStatus() {
		return adminStatus;
	}

	public ifStatus getOperStatus() {
		return operStatus;
	}

	public String getIpv4Address() {
		return ipv4Address;
	}

	public void setIpv4Address(String ipv4Address) {
		this.ipv4Address = ipv4Address;
	}

	public String getClientMac() {
		return clientMac;
	}

	public void setClientMac(String clientMac) {
		this.clientMac = clientMac;
	}

	public String getClientMacVendor() {
		return clientMacVendor;
	}

	public void setClientMacVendor(String clientMacVendor) {
		this.clientMacVendor = clientMacVendor;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}
}
