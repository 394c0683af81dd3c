/*
 * Exposes SOAP RPC operations that write or read one SNMP value on an ACU and ping it, addressing
 * the unit either by site id or by explicit address. Site-id methods look up the host in the
 * static ips table and use the shared snmpPort with a fixed community and version, while ByIp
 * methods take all of these from the caller. Every call builds its own SnmpClient, so no SNMP
 * state is kept between requests. The table is filled once at class load, optionally from a
 * properties file.
 */
package fr.pelsator.com.ACU;

import fr.fenvavio.com.snmp.workers.SnmpClient;
import fr.fenvavio.common.OperatingSystem;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class ACUWebservice {
	/**
	 * Maps site id to host address; it is shared by all requests and written only during class
	 * initialization.
	 */
	private static HashMap<String, String> ips = new HashMap<String, String>();
	// SNMP port of the ACUs, -Dacu.snmpPort=<port> sets another one
	private static int snmpPort = Integer.getInteger("acu.snmpPort", 161);
	
	@WebMethod
	public String openDoor(String siteId) throws Exception {
		// An unknown siteId makes the map return null, which ends up in the target string as the
		// text null.
		SnmpClient sc = new SnmpClient("udp:"+ips.get(siteId) + "/" + Integer.toString(snmpPort), "private", 2, null);
		sc.set(".1.3.6.1.4.1.6302.2.1.2.14.2.0", "Integer32", "1");
		// After the first set, twelve more are sent 500 ms apart, so the value is written thirteen
		// times over about six seconds before it is read back.
		int i=0;
		for (i=0;i<12;i++) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sc.set(".1.3.6.1.4.1.6302.2.1.2.14.2.0", "Integer32", "1");
		}
		return sc.get(".1.3.6.1.4.1.6302.2.1.2.14.2.0").toValueString();
	}

	@WebMethod
	public String openDoorByIp(String ip, int port, int version, String community) throws Exception {
		SnmpClient sc = new SnmpClient("udp:"+ip + "/" + Integer.toString(port), community, version, null);
		sc.set(".1.3.6.1.4.1.6302.2.1.2.14.2.0", "Integer32", "1");
		return sc.get(".1.3.6.1.4.1.6302.2.1.2.14.2.0").toValueString();
	}

	@WebMethod
	public String getDoorStatus(String siteId) throws Exception {
		SnmpClient sc = new SnmpClient("udp:"+ips.get(siteId) + "/" + Integer.toString(snmpPort), "private", 2, null);
		return sc.get(".1.3.6.1.4.1.6302.2.1.2.14.2.0").toValueString();
	}

	@WebMethod
	public String getDoorStatusByIp(String ip, int port, int version, String community) throws Exception {
		SnmpClient sc = new SnmpClient("udp:"+ip + "/" + Integer.toString(port), community, version, null);
		return sc.get(".1.3.6.1.4.1.6302.2.1.2.14.2.0").toValueString();
	}
	
	@WebMethod
	public boolean isAcuReachable(String siteId) throws Exception {
		// An unknown siteId passes null to the ping check.
		return OperatingSystem.isReachableByPing(ips.get(siteId));
	}
	
	@WebMethod
	public boolean isAcuReachableByIp(String ip) throws Exception {
		return OperatingSystem.isReachableByPing(ip);
	}
	
	static {
		ips.put("TE2-SITE-00CHP-NRO", "10.104.255.1");
		ips.put("TE2-SITE-00SLC-NRO", "10.104.255.2");
		ips.put("TE2-SITE-00VDB-NRO", "10.104.255.3");
		ips.put("TE2-SITE-00BAL-NRO", "10.104.255.4");
		ips.put("TE2-SITE-00EPI-NRO", "10.104.255.5");
		ips.put("TE2-SITE-00NOZ-NRO", "10.104.255.6");
		ips.put("TE2-SITE-00VSY-NRO", "10.104.255.7");
		ips.put("TE2-SITE-00LGM-NRO", "10.104.255.8");
		ips.put("TE2-SITE-LNS91-NRO", "10.104.255.9");
		ips.put("TE2-SITE-MRC91-NRO", "10.104.255.10");
		ips.put("TE2-SITE-MTL91-NRO", "10.104.255.11");

		ips.put("SEQ-SITE-LGPON", "10.98.255.5");
		ips.put("SEQ-SITE-VISOR", "10.98.255.7");
		ips.put("SEQ-SITE-LPLEP", "10.98.255.3");
		ips.put("SEQ-SITE-VMSON", "10.98.255.1");
		ips.put("SEQ-SITE-STMIO", "10.98.255.6");
		ips.put("SEQ-SITE-FLEME", "10.98.255.2");
		ips.put("SEQ-SITE-FLEME", "10.98.255.4");

		// -Dacu.sites=<file> : a properties file (site id = address) that replaces this table
		if (System.getProperty("acu.sites") != null) {
			// The table is emptied before loading, so an unreadable file leaves no sites; the
			// IOException is only printed and class loading goes on.
			ips.clear();
			try (FileInputStream in = new FileInputStream(System.getProperty("acu.sites"))) {
				Properties p = new Properties();
				p.load(in);
				for (String site : p.stringPropertyNames())
					ips.put(site, p.getProperty(site));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
