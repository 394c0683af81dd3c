package fr.pelsator.nds.ncas.nds;

import fr.fenvavio.com.snmp.SnmpHost;
import fr.fenvavio.com.snmp.models.SnmpInterfaceModel;
import fr.fenvavio.com.snmp.workers.SnmpSMIBridge;
import fr.pelsator.nds.ncas.TaskBean;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.util.SubnetUtils;

public class AutoDiscoveryTask extends TaskBean {
	private static final long serialVersionUID = 1L;
	private String _cidr = "";
	private int _port = 161;
	private String _community = null;
	private int _version = 0;
	/**
	 * Per-address scan tasks; filled under the task's lock so the synchronized getPercent never
	 * iterates the map mid-insert.
	 */
	private HashMap<String, SnmpHost> _runnables = new HashMap<>();
	private String _authProtocol;
	private String _authPassphrase;
	private String _privProtocol;
	private String _privPassphrase;
	private static AutoDiscoveryTask instance = null;

	/**
	 * If a previous instance exists and its settings are not the same values or objects, it is
	 * flagged as not running. A fresh instance holding the new settings is then built and returned
	 * in every case.
	 */
	public static AutoDiscoveryTask getInstance(String cidr, int port, String community, int version) {
		if (instance == null || instance._cidr != cidr || instance._port != port || instance._community != community
				|| instance._version != version)
			if (instance != null) {
				instance.setRunning(false);
				instance = null;
			}
		instance = new AutoDiscoveryTask(cidr, port, community, version);
		return instance;
	}

	/**
	 * Follows the same replacement rule as the four-argument form and adds the SNMPv3
	 * authentication and privacy settings; those four settings are not compared with the previous
	 * instance.
	 */
	public static AutoDiscoveryTask getInstance(String cidr, int port, String community, int version, String authProtocol, String authPassphrase, String privProtocol, String privPassphrase) {
		if (instance == null || instance._cidr != cidr || instance._port != port || instance._community != community
				|| instance._version != version)
			if (instance != null) {
				instance.setRunning(false);
				instance = null;
			}
		instance = new AutoDiscoveryTask(cidr, port, community, version, authProtocol, authPassphrase, privProtocol, privPassphrase);
		return instance;
	}

	public static AutoDiscoveryTask getInstance() {
		return instance;
	}

	/**
	 * Drops only the static reference; a task already running carries on.
	 */
	public static void destroyInstance() {
		instance = null;
	}

	private AutoDiscoveryTask(String cidr, int port, String community, int version) {
		_cidr = cidr;
		_port = port;
		_community = community;
		_version = version;
	}

	private AutoDiscoveryTask(String cidr, int port, String community, int version, String authProtocol, String authPassphrase, String privProtocol, String privPassphrase) {
		_cidr = cidr;
		_port = port;
		_community = community;
		_version = version;
		_authProtocol = authProtocol;
		_authPassphrase = authPassphrase;
		_privProtocol = privProtocol;
		_privPassphrase = privPassphrase;
	}

	/**
	 * Submits every host, shuts the pool down and waits at most 20 minutes. On timeout it returns
	 * anyway, and hosts still running stay unterminated in the progress count.
	 */
	public static void executeRunnables(final ExecutorService service, HashMap<String, SnmpHost> runnables)
			throws InterruptedException {
		for (SnmpHost r : runnables.values()) {
			System.out.println("Scan : " + r.get_ip() + "/" + r.get_port() + " : " + r.get_community() + " : " + r.get_version());
			service.execute(r);
		}
		service.shutdown();
		service.awaitTermination(20L, TimeUnit.MINUTES);
	}

	/**
	 * Scan results keyed by MAC address, merged from localhost and every scanned host; a later
	 * merge overwrites an earlier entry for the same MAC.
	 */
	protected HashMap<String, SnmpSMIBridge.ScanResult> ipMacAssociation = new HashMap<String, SnmpSMIBridge.ScanResult>();

	@Override
	public void run() {
		try {
			setRunning(true);
			String[] addresses = null;
			SubnetUtils su;
			// A /32 block is taken as its single address because SubnetUtils.getAllAddresses
			// leaves out network and broadcast addresses and would return none. A bare address
			// gets the same treatment by appending /32, while a /24 yields its 254 host addresses.
			if (_cidr.endsWith("/32")) {
				su = new SubnetUtils(_cidr);
				addresses = new String[]{su.getInfo().getAddress()};
			} else if (_cidr.contains("/")) {
				su = new SubnetUtils(_cidr);
				addresses = su.getInfo().getAllAddresses();
			} else {
				su = new SubnetUtils(_cidr + "/32");
				addresses = new String[]{su.getInfo().getAddress()};
			}
			// Localhost is probed on the calling thread before the pool starts, and only when
			// neither the input nor its range covers 127.0.0.1. Its table is therefore merged
			// first and can be overwritten by scanned hosts.
			if (!"127.0.0.1".equals(_cidr) && !"127.0.0.1/32".equals(_cidr) && !su.getInfo().isInRange("127.0.0.1")) {
				final SnmpHost localhost = new SnmpHost("127.0.0.1", _port, _community, _version, _authProtocol, _authPassphrase, _privProtocol, _privPassphrase);
				localhost.run();
				if (localhost.getIpMacAssociation() != null)	ipMacAssociation.putAll(localhost.getIpMacAssociation());
			}
			synchronized (this) {
				for (String ip : addresses)
					_runnables.put(ip, new SnmpHost(ip, _port, _community, _version,_authProtocol, _authPassphrase, _privProtocol, _privPassphrase));
			}
			final ExecutorService execute = Executors.newFixedThreadPool(10);
			AutoDiscoveryTask.executeRunnables(execute, _runnables);
			// Enrichment runs after the pool has stopped or timed out. A host without interfaces,
			// an interface without a client MAC, or a MAC missing from the table is left
			// unchanged.
			for (SnmpHost sh : _runnables.values())
				if (sh.getIpMacAssociation() != null) ipMacAssociation.putAll(sh.getIpMacAssociation());
			for (SnmpHost sh : _runnables.values()) {
				if (sh.getInterfacesModel() == null) continue;
				for (SnmpInterfaceModel sim : sh.getInterfacesModel().values()) {
					if (sim.getClientMac() == null) continue;
					SnmpSMIBridge.ScanResult sr = ipMacAssociation.get(sim.getClientMac());
					if (sr == null) continue;
					sim.setClientMacVendor(sr.getMacVendor());
					sim.setClientIp(sr.getIp());
					System.out.println("Set " + sim.getIfName() + " mac/ip " + sim.getClientMac() + " (" + sr.getIp() +
							" / " + sr.getMacVendor() + ")");
				}
			}
			setPercent(100);
			setStatus("Done");
		} catch (Exception e) {
			setStatus("Error");
			System.out.println("Discovery done with errors : ");
			e.printStackTrace(System.out);
			return;
		} finally {
			setRunning(false);
			System.out.println("Discovery done");
		}

	}

	public int percent = 0;

	@Override
	public synchronized int getPercent() {
		int terminated = 0;
		for (SnmpHost sh1 : _runnables.values()) {
			if (sh1.isTerminated())
				terminated++;
		}
		percent = Math.max(5, terminated * 100 / Math.max(1, _runnables.size()));
		return percent;
	}

	@Override
	public HashMap<String, SnmpHost> getResult() {
		return _runnables;
	}

	public String get_cidr() {
		return _cidr;
	}

	public int get_port() {
		return _port;
	}

	public String get_community() {
		return _community;
	}

	/**
	 * SNMP version as text: 1 gives "1", 2 gives "2c", 3 gives "3", and anything else an empty
	 * string.
	 */
	public String get_version() {
		if (_version == 1)
			return "1";
		if (_version == 2)
			return "2c";
		if (_version == 3)
			return "3";
		return "";
	}

	public int getVersion() {
		return _version;
	}

	public void set_cidr(String _cidr) {
		this._cidr = _cidr;
	}

	public void set_port(int _port) {
		this._port = _port;
	}

	public void set_community(String _community) {
		this._community = _community;
	}

	public void set_version(int _version) {
		this._version = _version;
	}

}
