package fr.fenvavio.com.snmp;

import fr.fenvavio.com.snmp.models.SnmpCDPModel;
import fr.fenvavio.com.snmp.models.SnmpInterfaceModel;
import fr.fenvavio.com.snmp.models.SnmpIpNetToPhysicalModel;
import fr.fenvavio.com.snmp.models.SnmpIpNetToPhysicalModel.ipNetToPhysicalState;
import fr.fenvavio.com.snmp.models.SnmpMplsL3VpnModel;
import fr.fenvavio.com.snmp.models.SnmpMplsL3VpnModel.mplsL3VpnVrfRteInetCidrProto;
import fr.fenvavio.com.snmp.models.SnmpProcessModel;
import fr.fenvavio.com.snmp.models.SnmpStorageModel;
import fr.fenvavio.com.snmp.workers.SnmpClient;
import fr.fenvavio.com.snmp.workers.SnmpSMIBridge;
import fr.fenvavio.com.snmp.workers.SnmpSystem;
import fr.fenvavio.common.OperatingSystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * One host scanned over SNMP: system, interfaces (with IPv4 address, CDP neighbours, client MAC),
 * storages, processes, CPU/memory capability, ARP and neighbour tables, MPLS L3VPN routes.
 * Each part is read into a new map that replaces the old one when complete, so the host can be
 * serialised (Gson, XStream) while a scan runs. For version 3 the community is the user name.
 */
public class SnmpHost implements Runnable {
	private static final Logger _log = LoggerFactory.getLogger(SnmpHost.class);

	private String _ip;
	private int _port;
	private String _community;
	private int _version;
	private String _authProtocol;
	private String _authPassphrase;
	private String _privProtocol;
	private String _privPassphrase;

	public String hostname = "";
	public boolean isReachableByPing = false;
	public boolean isReachableBySnmp = false;
	private volatile boolean terminated = false;
	private boolean processorLoadCapable = false;
	private boolean memoryLoadCapable = false;
	private SnmpSystem systemModel;
	public Map<Integer, SnmpInterfaceModel> interfacesModel;
	public Map<Integer, SnmpStorageModel> storagesModel;
	private Map<Integer, SnmpProcessModel> processModel;
	private HashMap<String, SnmpSMIBridge.ScanResult> ipMacAssociation;
	/** neighbours by IPv4 address */
	public Map<String, SnmpIpNetToPhysicalModel> ipNetToPhysical = new HashMap<>();
	/** routes by VRF, next hop, then "destination/prefix length" */
	public Map<String, Map<String, Map<String, SnmpMplsL3VpnModel>>> mplsV3VpnModel = new HashMap<>();

	public SnmpHost(String ip, int port, String community, int version) {
		_ip = ip;
		_port = port;
		_community = community;
		_version = version;
	}

	public SnmpHost(String ip, int port, String community, int version, String authProtocol, String authPassphrase, String privProtocol, String privPassphrase) {
		this(ip, port, community, version);
		_authProtocol = authProtocol;
		_authPassphrase = authPassphrase;
		_privProtocol = privProtocol;
		_privPassphrase = privPassphrase;
	}

	/**
	 * Full scan; the host is terminated afterwards, whatever the outcome.
	 */
	@Override
	public void run() {
		try {
			scanHost();
		} catch (Exception e) {
			_log.warn("Scan {} : {}", _ip, e.getMessage());
		} finally {
			terminated = true;
		}
	}

	public void scanHost() throws IOException {
		scanHost(true, true, true, true, true, true, true, true, true, true);
	}

	/**
	 * Scans the parts whose flag is set. The system group is always read first: when the agent
	 * does not answer, isReachableBySnmp is false and only the ping is done.
	 */
	public void scanHost(boolean processes, boolean ipNetToPhysical, boolean interfaces, boolean ping, boolean storages,
			boolean ipAddresses, boolean cdp, boolean bridge, boolean loads, boolean mplsL3Vpn) throws IOException {
		if (ping)
			isReachableByPing = OperatingSystem.isReachableByPing(_ip);
		SnmpClient sc = new SnmpClient("udp:" + _ip + "/" + _port, _community, _version, getUsmUser());
		try {
			systemModel = SnmpSystem.getSystem(sc);
			isReachableBySnmp = systemModel != null;
			if (!isReachableBySnmp)
				return;
			if (hostname == null || hostname.isEmpty())
				hostname = systemModel.sysName;
			if (interfaces)
				interfacesModel = scanInterfaces(sc, ipAddresses, cdp, bridge);
			if (bridge)
				ipMacAssociation = SnmpSMIBridge.getIpMacAssociation(sc);
			if (storages)
				storagesModel = scanStorages(sc);
			if (processes) {
				Map<Integer, SnmpProcessModel> p = new HashMap<>();
				for (Map.Entry<String, Variable> e : column(sc, "1.3.6.1.2.1.25.4.2.1.2").entrySet())
					p.put(Integer.parseInt(e.getKey()), new SnmpProcessModel(Integer.parseInt(e.getKey()), e.getValue().toString()));
				processModel = p;
			}
			if (loads) {
				// hrProcessorTable (hrProcessorFrwID: the load column comes after the agent's first minute)
				processorLoadCapable = !sc.walk("1.3.6.1.2.1.25.3.3.1.1").isEmpty();
				memoryLoadCapable = column(sc, "1.3.6.1.2.1.25.2.3.1.2").containsValue(new OID("1.3.6.1.2.1.25.2.1.2"));
			}
			if (ipNetToPhysical)
				this.ipNetToPhysical = scanIpNetToPhysical(sc);
			if (mplsL3Vpn)
				mplsV3VpnModel = scanMplsL3Vpn(sc);
		} finally {
			sc.close();
		}
	}

	/**
	 * Values of a table column keyed by their index (the OID part after the column).
	 */
	private static Map<String, Variable> column(SnmpClient sc, String oid) throws IOException {
		Map<String, Variable> retour = new LinkedHashMap<>();
		OID col = new OID(oid);
		for (VariableBinding vb : sc.walk(oid))
			retour.put(new OID(vb.getOid().getValue(), col.size(), vb.getOid().size() - col.size()).toDottedString(), vb.getVariable());
		return retour;
	}

	private static String ipv4(int[] idx, int from) {
		return idx[from] + "." + idx[from + 1] + "." + idx[from + 2] + "." + idx[from + 3];
	}

	private Map<Integer, SnmpInterfaceModel> scanInterfaces(SnmpClient sc, boolean ipAddresses, boolean cdp, boolean bridge) throws IOException {
		Map<String, Variable> ifName = column(sc, "1.3.6.1.2.1.31.1.1.1.1");
		Map<String, Variable> ifAlias = column(sc, "1.3.6.1.2.1.31.1.1.1.18");
		Map<String, Variable> ifHighSpeed = column(sc, "1.3.6.1.2.1.31.1.1.1.15");
		Map<String, Variable> ifSpeed = column(sc, "1.3.6.1.2.1.2.2.1.5");
		Map<String, Variable> ifAdmin = column(sc, "1.3.6.1.2.1.2.2.1.7");
		Map<String, Variable> ifOper = column(sc, "1.3.6.1.2.1.2.2.1.8");
		Map<Integer, SnmpInterfaceModel> retour = new HashMap<>();
		for (Map.Entry<String, Variable> e : column(sc, "1.3.6.1.2.1.2.2.1.2").entrySet()) {
			String k = e.getKey();
			// ifSpeed tops at 4294967295 bit/s, ifHighSpeed is in Mbit/s
			long speed = ifSpeed.containsKey(k) ? ifSpeed.get(k).toLong() : 0;
			if (ifHighSpeed.containsKey(k) && ifHighSpeed.get(k).toLong() * 1000000L > speed)
				speed = ifHighSpeed.get(k).toLong() * 1000000L;
			int ifIndex = Integer.parseInt(k);
			retour.put(ifIndex, new SnmpInterfaceModel(ifIndex, e.getValue().toString(),
					ifName.containsKey(k) ? ifName.get(k).toString() : null, ifAlias.containsKey(k) ? ifAlias.get(k).toString() : null,
					speed, status(ifAdmin.get(k)), status(ifOper.get(k))));
		}
		if (ipAddresses) {
			// ipAdEntIfIndex, index : a.b.c.d
			for (Map.Entry<String, Variable> e : column(sc, "1.3.6.1.2.1.4.20.1.2").entrySet()) {
				SnmpInterfaceModel sim = retour.get(e.getValue().toInt());
				if (sim != null && sim.getIpv4Address() == null)
					sim.setIpv4Address(e.getKey());
			}
		}
		if (cdp) {
			// cdpCacheTable, index : ifIndex.deviceIndex
			Map<String, Variable> deviceId = column(sc, "1.3.6.1.4.1.9.9.23.1.2.1.1.6");
			for (Map.Entry<String, Variable> e : column(sc, "1.3.6.1.4.1.9.9.23.1.2.1.1.4").entrySet()) {
				int[] idx = new OID(e.getKey()).getValue();
				SnmpInterfaceModel sim = retour.get(idx[0]);
				byte[] a = ((OctetString) e.getValue()).getValue();
				if (sim == null || a.length != 4)
					continue;
				String address = (a[0] & 0xff) + "." + (a[1] & 0xff) + "." + (a[2] & 0xff) + "." + (a[3] & 0xff);
				sim.cdp.put(idx[1], new SnmpCDPModel(address, deviceId.containsKey(e.getKey()) ? deviceId.get(e.getKey()).toString() : ""));
			}
		}
		if (bridge) {
			for (Map.Entry<Integer, String> e : SnmpSMIBridge.getClientMacs(sc).entrySet())
				if (retour.containsKey(e.getKey()))
					retour.get(e.getKey()).setClientMac(e.getValue());
		}
		return retour;
	}

	private static SnmpInterfaceModel.ifStatus status(Variable v) {
		if (v == null || v.toInt() < 1 || v.toInt() > SnmpInterfaceModel.ifStatus.values().length)
			return SnmpInterfaceModel.ifStatus.unknown;
		return SnmpInterfaceModel.ifStatus.values()[v.toInt() - 1];
	}

	private Map<Integer, SnmpStorageModel> scanStorages(SnmpClient sc) throws IOException {
		Map<String, Variable> type = column(sc, "1.3.6.1.2.1.25.2.3.1.2");
		Map<String, Variable> units = column(sc, "1.3.6.1.2.1.25.2.3.1.4");
		Map<String, Variable> size = column(sc, "1.3.6.1.2.1.25.2.3.1.5");
		Map<String, Variable> used = column(sc, "1.3.6.1.2.1.25.2.3.1.6");
		OID types = new OID("1.3.6.1.2.1.25.2.1");
		Map<Integer, SnmpStorageModel> retour = new HashMap<>();
		for (Map.Entry<String, Variable> e : column(sc, "1.3.6.1.2.1.25.2.3.1.3").entrySet()) {
			String k = e.getKey();
			SnmpStorageModel.hrType t = SnmpStorageModel.hrType.other;
			if (type.get(k) instanceof OID && ((OID) type.get(k)).startsWith(types) && ((OID) type.get(k)).size() == types.size() + 1) {
				int n = ((OID) type.get(k)).last();
				if (n >= 1 && n <= SnmpStorageModel.hrType.values().length)
					t = SnmpStorageModel.hrType.values()[n - 1];
			}
			long unit = units.containsKey(k) ? units.get(k).toLong() : 1;
			retour.put(Integer.parseInt(k), new SnmpStorageModel(Integer.parseInt(k), e.getValue().toString(), t,
					size.containsKey(k) ? size.get(k).toLong() * unit : 0, used.containsKey(k) ? used.get(k).toLong() * unit : 0));
		}
		return retour;
	}

	private Map<String, SnmpIpNetToPhysicalModel> scanIpNetToPhysical(SnmpClient sc) throws IOException {
		// ipNetToPhysicalTable, index : ifIndex.addressType.length.address, IPv4 (type 1) only
		Map<String, Variable> phys = column(sc, "1.3.6.1.2.1.4.35.1.4");
		Map<String, SnmpIpNetToPhysicalModel> retour = new HashMap<>();
		for (Map.Entry<String, Variable> e : column(sc, "1.3.6.1.2.1.4.35.1.7").entrySet()) {
			int[] idx = new OID(e.getKey()).getValue();
			if (idx.length != 7 || idx[1] != 1)
				continue;
			SnmpIpNetToPhysicalModel m = new SnmpIpNetToPhysicalModel();
			m.ipNetToPhysicalIfIndex = idx[0];
			if (phys.get(e.getKey()) instanceof OctetString)
				m.ipNetToPhysicalPhysAddress = SnmpSMIBridge.formatMac((OctetString) phys.get(e.getKey()));
			int state = e.getValue().toInt();
			if (state >= 1 && state <= ipNetToPhysicalState.values().length)
				m.ipNetToPhysicalState = ipNetToPhysicalState.values()[state - 1];
			retour.put(ipv4(idx, 3), m);
		}
		return retour;
	}

	private Map<String, Map<String, Map<String, SnmpMplsL3VpnModel>>> scanMplsL3Vpn(SnmpClient sc) throws IOException {
		// mplsL3VpnVrfRteInetCidrProto, index : vrfName, destType, dest, pfxLen, policy, nextHopType, nextHop
		// (strings, addresses and OIDs with their length first)
		Map<String, Map<String, Map<String, SnmpMplsL3VpnModel>>> retour = new HashMap<>();
		for (Map.Entry<String, Variable> e : column(sc, "1.3.6.1.2.1.10.166.11.1.4.1.1.9").entrySet()) {
			int[] idx = new OID(e.getKey()).getValue();
			try {
				int i = 0;
				StringBuilder vrf = new StringBuilder();
				for (int n = idx[i++]; n > 0; n--)
					vrf.append((char) idx[i++]);
				i++;
				if (idx[i++] != 4)
					continue;
				String dest = ipv4(idx, i);
				i += 4;
				int pfxLen = idx[i++];
				i += idx[i] + 1;
				i++;
				String nextHop = idx[i] == 4 ? ipv4(idx, i + 1) : "";
				SnmpMplsL3VpnModel m = new SnmpMplsL3VpnModel();
				m.mplsL3VpnVrfRteInetCidrDest = dest + "/" + pfxLen;
				m.mplsL3VpnVrfRteInetCidrNextHop = nextHop;
				int proto = e.getValue().toInt();
				m.mplsL3VpnVrfRteInetCidrProto = proto >= 1 && proto <= mplsL3VpnVrfRteInetCidrProto.values().length
						? mplsL3VpnVrfRteInetCidrProto.values()[proto - 1] : mplsL3VpnVrfRteInetCidrProto.other;
				retour.computeIfAbsent(vrf.toString(), k -> new HashMap<>()).computeIfAbsent(nextHop, k -> new HashMap<>()).put(m.mplsL3VpnVrfRteInetCidrDest, m);
			} catch (ArrayIndexOutOfBoundsException ex) {
				_log.warn("MPLS route index {} unreadable on {}", e.getKey(), _ip);
			}
		}
		return retour;
	}

	private UsmUser getUsmUser() {
		if (_version != 3)
			return null;
		OID auth = "MD5".equalsIgnoreCase(_authProtocol) ? AuthMD5.ID : "SHA".equalsIgnoreCase(_authProtocol) ? AuthSHA.ID : null;
		OID priv = auth == null ? null : "DES".equalsIgnoreCase(_privProtocol) ? PrivDES.ID : "AES".equalsIgnoreCase(_privProtocol) ? PrivAES128.ID : null;
		return new UsmUser(new OctetString(_community), auth, auth == null ? null : new OctetString(_authPassphrase), priv,
				priv == null ? null : new OctetString(_privPassphrase));
	}

	public String get_ip() {
		return _ip;
	}

	public int get_port() {
		return _port;
	}

	public String get_community() {
		return _community;
	}

	public int get_version() {
		return _version;
	}

	public String get_authProtocol() {
		return _authProtocol;
	}

	public String get_authPassphrase() {
		return _authPassphrase;
	}

	public String get_privProtocol() {
		return _privProtocol;
	}

	public String get_privPassphrase() {
		return _privPassphrase;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setReachableByPing(boolean isReachableByPing) {
		this.isReachableByPing = isReachableByPing;
	}

	public boolean isTerminated() {
		return terminated;
	}

	public void setTerminated(boolean terminated) {
		this.terminated = terminated;
	}

	public SnmpSystem getSystemModel() {
		return systemModel;
	}

	public Map<Integer, SnmpInterfaceModel> getInterfacesModel() {
		return interfacesModel;
	}

	public Map<Integer, SnmpStorageModel> getStoragesModel() {
		return storagesModel;
	}

	public Map<Integer, SnmpProcessModel> getProcessModel() {
		return processModel;
	}

	public HashMap<String, SnmpSMIBridge.ScanResult> getIpMacAssociation() {
		return ipMacAssociation;
	}

	public boolean isProcessorLoadCapable() {
		return processorLoadCapable;
	}

	public boolean isMemoryLoadCapable() {
		return memoryLoadCapable;
	}
}
