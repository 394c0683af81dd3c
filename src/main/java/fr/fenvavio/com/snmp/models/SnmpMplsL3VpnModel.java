package fr.fenvavio.com.snmp.models;

/**
 * One route of a VRF (MPLS-L3VPN-STD-MIB mplsL3VpnVrfRteTable).
 */
public class SnmpMplsL3VpnModel {
	/**
	 * IANAipRouteProtocol values, in order from 1.
	 */
	public enum mplsL3VpnVrfRteInetCidrProto {
		other, local, netmgmt, icmp, egp, ggp, hello, rip, isIs, esIs, ciscoIgrp, bbnSpfIgp, ospf, bgp, idpr, ciscoEigrp, dvmrp
	}

	public String mplsL3VpnVrfRteInetCidrDest;
	public String mplsL3VpnVrfRteInetCidrNextHop;
	public mplsL3VpnVrfRteInetCidrProto mplsL3VpnVrfRteInetCidrProto;
}
