/*
 * Runs one SnmpCDPScan as a background task and keeps a static shared instance, which every
 * getInstance call with parameters replaces with a new task and scanner. Each constructor builds
 * the scanner once from its arguments, and run then blocks on it. Callers poll the current
 * instance through the no-argument getInstance. The previous task is flagged not running only when
 * a parameter differs, with the strings compared by reference.
 */
package fr.pelsator.nds.ncas.nds;

import fr.fenvavio.com.snmp.SnmpCDPScan;
import fr.fenvavio.com.snmp.SnmpHost;
import fr.pelsator.nds.ncas.TaskBean;

import java.util.HashMap;

/**
 * Wraps one SnmpCDPScan. The message, progress and results are all read from the scanner.
 */
public class ScanCDPTask extends TaskBean {
	private static final long serialVersionUID = 1L;
	private String _cidr = "";
	private int _port = 161;
	private String _community = null;
	private int _version = 0;
	private String _authProtocol;
	private String _authPassphrase;
	private String _privProtocol;
	private String _privPassphrase;
	private int _deep = 0;
	private final SnmpCDPScan scanner;
	private static ScanCDPTask instance = null;

	/**
	 * Always replaces the shared instance with a new task and scanner.
	 */
	public static ScanCDPTask getInstance(String cidr, int port, String community, int version, int deep) {
		// Because cidr and community are compared with != on references, equal text held in a
		// different String object still counts as a change and flags the old task not running.
		if (instance == null || instance._cidr != cidr || instance._port != port || instance._community != community
				|| instance._version != version || instance._deep != deep)
			if (instance != null) {
				instance.setRunning(false);
				instance = null;
			}
		instance = new ScanCDPTask(cidr, port, community, version, deep);
		return instance;
	}

	/**
	 * The SNMPv3 settings play no part in the change test; they only reach the new scanner.
	 */
	public static ScanCDPTask getInstance(String cidr, int port, String community, int version, String authProtocol, String authPassphrase, String privProtocol, String privPassphrase, int deep) {
		if (instance == null || instance._cidr != cidr || instance._port != port || instance._community != community
				|| instance._version != version || instance._deep != deep)
			if (instance != null) {
				instance.setRunning(false);
				instance = null;
			}
		instance = new ScanCDPTask(cidr, port, community, version, authProtocol, authPassphrase, privProtocol, privPassphrase, deep);
		return instance;
	}

	/**
	 * Gives null until a getInstance call with parameters has run, and again after
	 * destroyInstance.
	 */
	public static ScanCDPTask getInstance() {
		return instance;
	}

	/**
	 * Only the static reference is dropped; a scan that is still running is neither stopped nor
	 * flagged.
	 */
	public static void destroyInstance() {
		instance = null;
	}

	private ScanCDPTask(String cidr, int port, String community, int version, int deep) {
		_cidr = cidr;
		_port = port;
		_community = community;
		_version = version;
		_deep = deep;
		// The scanner keeps the values given here. The setters below change only these fields, not
		// a scanner that is already built.
		scanner = new SnmpCDPScan(_cidr, _port, _community, _version, _deep);
	}

	public SnmpCDPScan getScanner() {
		return scanner;
	}

	/**
	 * Same steps as the shorter constructor, but the SNMPv3 settings are handed to the scanner as
	 * well.
	 */
	private ScanCDPTask(String cidr, int port, String community, int version, String authProtocol, String authPassphrase, String privProtocol, String privPassphrase, int deep) {
		_cidr = cidr;
		_port = port;
		_community = community;
		_version = version;
		_deep = deep;
		_authProtocol = authProtocol;
		_authPassphrase = authPassphrase;
		_privProtocol = privProtocol;
		_privPassphrase = privPassphrase;
		scanner = new SnmpCDPScan(_cidr, _port, _community, _version, _authProtocol, _authPassphrase, _privProtocol, _privPassphrase, _deep);
	}

	@Override
	public void run() {
		try {
			setRunning(true);
			// Blocks until the scan finishes. Progress during the run comes from getPassProgress.
			scanner.run();
			setPercent(100);
			setStatus("Done");
		} catch (Exception e) {
			setStatus("Error");
			return;
		} finally {
			setRunning(false);
		}
	}

	@Override
	public String getMessage() {
		return scanner.getLog();
	}

	/**
	 * The setPercent calls in run have no effect on this value, since it always comes from the
	 * scanner.
	 */
	@Override
	public synchronized int getPercent() {
		return scanner.getPassProgress();
	}

	@Override
	public HashMap<String, SnmpHost> getResult() {
		return scanner.getResults();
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
	 * 2 maps to "2c", and any value other than 1, 2 or 3 gives an empty string.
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

	/**
	 * This does not change the cidr used by the existing scanner.
	 */
	public void set_cidr(String _cidr) {
		this._cidr = _cidr;
	}

	/**
	 * Like the other setters, this changes only the field returned by the getter, not the
	 * scanner's copy.
	 */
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
