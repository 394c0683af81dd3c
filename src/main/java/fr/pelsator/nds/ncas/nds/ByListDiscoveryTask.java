/*
 * Runs an SNMP discovery over a given map of IP addresses to host names instead of an address
 * range. run builds one SnmpHost per map entry with its name preset, scans them on a fixed thread
 * pool, and marks them terminated once the pool has finished. getPercent reports the terminated
 * share and getResult returns the per-address map. Each call of the four-argument getInstance
 * replaces the static instance.
 */
package fr.pelsator.nds.ncas.nds;

import fr.fenvavio.com.snmp.SnmpHost;
import fr.pelsator.nds.ncas.TaskBean;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Scan nds using a map of IP to host name.
 * Uses a thread pool of up to 50 threads, one task for each element in input map
 */
public class ByListDiscoveryTask extends TaskBean{
	private static final long serialVersionUID = 1L;
	private HashMap<String, String> _cidr = null;
	private int _port = 161;
	private String _community = null;
	private int _version = 0;
	private HashMap<String, SnmpHost>  _runnables = new HashMap<>();
	private static ByListDiscoveryTask instance=null;
	/**
	 * Flags the previous instance as not running when its port, community or version differ, then
	 * creates a new instance in every case; the address map plays no part in the comparison.
	 */
	public static ByListDiscoveryTask getInstance(HashMap<String, String> ip,int port,String community,int version) {
		if (instance == null || instance._port != port || 
				instance._community != community|| instance._version!=version)
			if (instance != null) {
			instance.setRunning(false);
			instance = null;
			}
		instance = new ByListDiscoveryTask(ip, port, community, version);
		return instance;
	}
	
	public static ByListDiscoveryTask getInstance() {
		return instance;
	} 
	
	private ByListDiscoveryTask(HashMap<String, String> ip,int port,String community,int version) {
		_cidr = ip;
		_port = port;
		_community = community;
		_version    = version;
	}
	
	/**
	 * Uses the same submission and 20-minute bounded wait as AutoDiscoveryTask.executeRunnables,
	 * logging each host without its port.
	 */
	public static void executeRunnables( final ExecutorService service,  HashMap<String, SnmpHost>  runnables)
	        throws InterruptedException {
	    for (SnmpHost r : runnables.values()) {
	    	System.out.println("Scan : "+r.get_ip()+" : "+r.get_community()+" : "+r.get_version());
	        service.execute(r);
	    }
	    service.shutdown();
        service.awaitTermination(20L, TimeUnit.MINUTES);
	}
	
	@Override
	public void run() {
		try{
			setRunning(true);
			// Hosts get only port, community and version; no SNMPv3 authentication or privacy
			// settings are passed.
			for(String ip:_cidr.keySet()) {
				SnmpHost sh=new SnmpHost(ip, _port, _community, _version);
				sh.setHostname(_cidr.get(ip));
				_runnables.put(ip,sh);
			}
			// Pool size is capped at 50, so 120 hosts use 50 threads and 8 hosts use 8. An empty
			// map asks for a pool of zero threads, which Executors rejects with
			// IllegalArgumentException, so the task ends with status "Error".
			final ExecutorService execute=Executors.newFixedThreadPool(Math.min(50, _runnables.size()));
			ByListDiscoveryTask.executeRunnables(execute,_runnables);
			 // After the wait, hosts are marked terminated only if every task finished, so getPercent
			 // reaches 100; reachability is left as each host recorded it.
			 if (execute.isTerminated())
			 for(SnmpHost sh:_runnables.values()) {
			 	sh.setTerminated(true);
			 }
		 	setPercent(100);
		 	setStatus("Done");
		} catch(Exception e ){
			setStatus("Error");
			return;
		}finally{
			setRunning(false);
		}
		
	}
	@Override
	public synchronized int getPercent() {
		int terminated=0;
		for(SnmpHost sh:_runnables.values())
			if (sh.isTerminated())
				terminated++;
		return (terminated * 100 / Math.max(1 , _runnables.size()));
	}
	@Override
	public HashMap<String, SnmpHost> getResult() {
		return _runnables;
	}

	public int get_port() {
		return _port;
	}

	public String get_community() {
		return _community;
	}

	public String get_version() {
		if(_version==1)
			return "1";
		if(_version==2)
			return "2c";
		if(_version==3)
			return "3";
		return "";
	}

	public int getVersion() {
		return _version;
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
