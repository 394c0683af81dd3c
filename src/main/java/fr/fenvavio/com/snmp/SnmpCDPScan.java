package fr.fenvavio.com.snmp;

import fr.fenvavio.com.snmp.models.SnmpCDPModel;
import fr.fenvavio.com.snmp.models.SnmpInterfaceModel;
import fr.sollafen.blackmagic.NameableThreadFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the addresses of a CIDR range (or one IP), then follows the CDP neighbours of the hosts
 * found, one pass per level, down to deep levels. The results hold each host that answered SNMP or
 * ping, keyed by IP. Progress is that of the current pass; the log tells each pass and host.
 */
public class SnmpCDPScan implements Runnable {
	private static final Logger _log = LoggerFactory.getLogger(SnmpCDPScan.class);

	private String cidr;
	private int port;
	private String community;
	private int version;
	private String authProtocol;
	private String authPassphrase;
	private String privProtocol;
	private String privPassphrase;
	private int deep;
	private int pass = 0;
	private volatile int passProgress = 0;
	private boolean running = false;
	private String log = "";
	private HashMap<String, SnmpHost> results = new HashMap<>();
	private transient AtomicInteger done = new AtomicInteger();

	public SnmpCDPScan(String cidr, int port, String community, int version, int deep) {
		this.cidr = cidr;
		this.port = port;
		this.community = community;
		this.version = version;
		this.deep = deep;
	}

	public SnmpCDPScan(String cidr, int port, String community, int version, String authProtocol, String authPassphrase, String privProtocol, String privPassphrase, int deep) {
		this(cidr, port, community, version, deep);
		this.authProtocol = authProtocol;
		this.authPassphrase = authPassphrase;
		this.privProtocol = privProtocol;
		this.privPassphrase = privPassphrase;
	}

	private synchronized void log(String text) {
		_log.info(text);
		log += new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + text + "\n";
	}

	/**
	 * Blocks until the last pass ends. An interrupt, or a pass not done within 20 minutes, stops the
	 * scan with the hosts found so far.
	 */
	@Override
	public void run() {
		running = true;
		try {
			List<String> toScan = new ArrayList<>();
			if (cidr.contains("/") && !cidr.endsWith("/32")) {
				for (String a : new SubnetUtils(cidr).getInfo().getAllAddresses())
					toScan.add(a);
			} else
				toScan.add(cidr.replace("/32", ""));
			Set<String> scanned = new LinkedHashSet<>();
			for (pass = 0; pass <= deep && !toScan.isEmpty(); pass++) {
				log("Pass " + pass + " : " + toScan.size() + " host(s)");
				scanned.addAll(toScan);
				List<SnmpHost> hosts = new ArrayList<>();
				done.set(0);
				passProgress = 0;
				final int total = toScan.size();
				ExecutorService es = Executors.newFixedThreadPool(Math.min(10, total), new NameableThreadFactory("CDP-SCAN"));
				for (String ip : toScan) {
					final SnmpHost sh = new SnmpHost(ip, port, community, version, authProtocol, authPassphrase, privProtocol, privPassphrase);
					hosts.add(sh);
					es.execute(() -> {
						sh.run();
						synchronized (done) {
							passProgress = done.incrementAndGet() * 100 / total;
						}
					});
				}
				es.shutdown();
				try {
					if (!es.awaitTermination(20, TimeUnit.MINUTES)) {
						es.shutdownNow();
						log("Scan timed out");
						return;
					}
				} catch (InterruptedException e) {
					es.shutdownNow();
					log("Scan interrupted");
					return;
				}
				HashMap<String, SnmpHost> found = new HashMap<>(results);
				List<String> next = new ArrayList<>();
				for (SnmpHost sh : hosts) {
					if (!sh.isReachableBySnmp && !sh.isReachableByPing)
						continue;
					found.put(sh.get_ip(), sh);
					log(sh.get_ip() + " : " + (sh.isReachableBySnmp ? sh.getHostname() : "no SNMP answer"));
					if (sh.getInterfacesModel() == null)
						continue;
					for (SnmpInterfaceModel sim : sh.getInterfacesModel().values())
						for (SnmpCDPModel cdp : sim.cdp.values())
							if (!scanned.contains(cdp.getCdpCacheAddressFormated()) && !next.contains(cdp.getCdpCacheAddressFormated())) {
								log(sh.get_ip() + " " + sim.getIfName() + " : neighbour " + cdp.getCdpCacheDeviceId() + " (" + cdp.getCdpCacheAddressFormated() + ")");
								next.add(cdp.getCdpCacheAddressFormated());
							}
				}
				results = found;
				toScan = next;
			}
			log("Scan done : " + results.size() + " host(s)");
		} finally {
			passProgress = 100;
			running = false;
		}
	}

	public String getLog() {
		return log;
	}

	public int getPassProgress() {
		return passProgress;
	}

	public HashMap<String, SnmpHost> getResults() {
		return results;
	}
}
