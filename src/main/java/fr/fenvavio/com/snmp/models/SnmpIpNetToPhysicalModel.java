package fr.fenvavio.com.snmp.models;

/**
 * One neighbour of IP-MIB ipNetToPhysicalTable: the interface it is seen on, its MAC and its state.
 */
public class SnmpIpNetToPhysicalModel {
	/**
	 * ipNetToPhysicalState values, in order from 1.
	 */
	public enum ipNetToPhysicalState {
		reachable, stale, delay, probe, invalid, unknown, incomplete
	}

	public int ipNetToPhysicalIfIndex;
	public String ipNetToPhysicalPhysAddress;
	public ipNetToPhysicalState ipNetToPhysicalState;
}
