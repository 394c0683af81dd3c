package fr.fenvavio.com.snmp.workers;

import java.io.IOException;

import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.VariableBinding;

/**
 * The SNMPv2-MIB system group of an agent (sysDescr, sysName).
 */
public class SnmpSystem {
	public String sysDescr = "";
	public String sysName = "";

	/**
	 * The system group read through the client, or null when the agent does not answer.
	 */
	public static SnmpSystem getSystem(SnmpClient sc) {
		try {
			VariableBinding descr = sc.get(".1.3.6.1.2.1.1.1.0");
			VariableBinding name = sc.get(".1.3.6.1.2.1.1.5.0");
			SnmpSystem retour = new SnmpSystem();
			if (!descr.isException())
				retour.sysDescr = descr.toValueString();
			if (!name.isException())
				retour.sysName = name.toValueString();
			return retour;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Non-null when the agent at ip:port answers with this community and version (1, 2 or 3).
	 */
	public static SnmpSystem isSNMP(String ip, int port, String community, int version, UsmUser user) throws IOException {
		SnmpClient sc = new SnmpClient("udp:" + ip + "/" + port, community, version, user);
		try {
			return getSystem(sc);
		} finally {
			sc.close();
		}
	}
}
