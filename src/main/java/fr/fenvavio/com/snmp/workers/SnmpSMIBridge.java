package fr.fenvavio.com.snmp.workers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * Reads the MAC tables of an agent: IP-MIB ipNetToMediaTable (IP of each MAC) and BRIDGE-MIB
 * dot1dTpFdbTable (MACs learnt on each port). Vendors come from the IEEE OUI list when the
 * system holds it (Debian package ieee-data).
 */
public class SnmpSMIBridge {
	private static final Logger _log = LoggerFactory.getLogger(SnmpSMIBridge.class);
	private static final String OUI_FILE = "/usr/share/ieee-data/oui.txt";
	private static Map<String, String> vendors = null;

	public static class ScanResult {
		private String ip;
		private String macVendor;

		public ScanResult(String ip, String macVendor) {
			this.ip = ip;
			this.macVendor = macVendor;
		}

		public String getIp() {
			return ip;
		}

		public String getMacVendor() {
			return macVendor;
		}
	}

	/**
	 * MAC as aa:bb:cc:dd:ee:ff.
	 */
	public static String formatMac(OctetString mac) {
		return mac.toHexString(':').toLowerCase();
	}

	/**
	 * IP and vendor of each MAC of the ARP table, keyed by MAC.
	 */
	public static HashMap<String, ScanResult> getIpMacAssociation(SnmpClient sc) throws IOException {
		HashMap<String, ScanResult> retour = new HashMap<>();
		String oid = "1.3.6.1.2.1.4.22.1.2";
		for (VariableBinding vb : sc.walk(oid)) {
			// index : ifIndex.a.b.c.d
			int[] idx = vb.getOid().getValue();
			if (!(vb.getVariable() instanceof OctetString) || idx.length < 4)
				continue;
			String ip = idx[idx.length - 4] + "." + idx[idx.length - 3] + "." + idx[idx.length - 2] + "." + idx[idx.length - 1];
			String mac = formatMac((OctetString) vb.getVariable());
			retour.put(mac, new ScanResult(ip, getMacVendor(mac)));
		}
		return retour;
	}

	/**
	 * The MAC learnt on each interface (ifIndex) that holds exactly one: a port with several MACs
	 * leads to another switch, not to a client.
	 */
	public static HashMap<Integer, String> getClientMacs(SnmpClient sc) throws IOException {
		HashMap<Integer, Integer> portIfIndex = new HashMap<>();
		for (VariableBinding vb : sc.walk("1.3.6.1.2.1.17.1.4.1.2"))
			portIfIndex.put(vb.getOid().last(), vb.getVariable().toInt());
		HashMap<Integer, String> retour = new HashMap<>();
		HashMap<Integer, Integer> count = new HashMap<>();
		String oid = "1.3.6.1.2.1.17.4.3.1.2";
		List<VariableBinding> fdb = sc.walk(oid);
		for (VariableBinding vb : fdb) {
			// index : the 6 bytes of the MAC
			int[] idx = vb.getOid().getValue();
			if (idx.length < 6)
				continue;
			byte[] mac = new byte[6];
			for (int i = 0; i < 6; i++)
				mac[i] = (byte) idx[idx.length - 6 + i];
			Integer ifIndex = portIfIndex.get(vb.getVariable().toInt());
			if (ifIndex == null)
				continue;
			count.merge(ifIndex, 1, Integer::sum);
			retour.put(ifIndex, formatMac(new OctetString(mac)));
		}
		count.forEach((ifIndex, n) -> {
			if (n > 1)
				retour.remove(ifIndex);
		});
		return retour;
	}

	/**
	 * Vendor of a MAC from its first three bytes, or null when unknown.
	 */
	public static synchronized String getMacVendor(String mac) {
		if (vendors == null) {
			vendors = new HashMap<>();
			Path p = Paths.get(OUI_FILE);
			if (Files.isReadable(p)) {
				try {
					// lines as "00-00-0C   (hex)		Cisco Systems, Inc"
					for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
						int i = line.indexOf("(hex)");
						if (i > 0)
							vendors.put(line.substring(0, i).trim().replace('-', ':').toLowerCase(), line.substring(i + 5).trim());
					}
				} catch (IOException e) {
					_log.warn("OUI list {} : {}", OUI_FILE, e.getMessage());
				}
			}
		}
		return mac == null || mac.length() < 8 ? null : vendors.get(mac.substring(0, 8).toLowerCase());
	}
}
