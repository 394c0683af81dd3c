/*
 * Keeps a map of routers keyed by IP and, while running, scans each of them through
 * SnmpHost.scanHost on its own thread every 20 seconds. The map is loaded from routerlist.xml in
 * the application path at construction. It is written back after each add or remove that changes
 * it. Add, remove, save and load are synchronized on the controller, while the scan loop reads the
 * concurrent map without locking.
 */
package fr.pelsator.nds.ncas.server;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.fenvavio.com.snmp.SnmpHost;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouterScanController extends Thread {
	
	private ConcurrentMap<String, SnmpHost> routerListForPeerScan = new ConcurrentHashMap<String, SnmpHost>();

	private static final Logger _log = LoggerFactory.getLogger(RouterScanController.class);
	
	/**
	 * Volatile so the scan thread sees terminate's write; the loop checks it only between passes,
	 * so stopping can take up to the 20-second sleep plus one pass.
	 */
	private volatile boolean running=true;
	
	public  RouterScanController() throws FileNotFoundException {
		loadRouterForPeerScanConfiguration();
	}
	
	public void terminate() {
		running=false;
	}
	
	public void run() {
		// An interrupt during the sleep leaves the loop at once through the outer catch.
		try {
			while(running) {
				// Scan the interface of the listed router
				Iterator iterator = routerListForPeerScan.keySet().iterator();
				// The ConcurrentHashMap iterator tolerates adds and removes during a pass without
				// throwing.
				while (iterator.hasNext())
				{
					String router = (String) iterator.next();
					try {
						_log.info("Update peer : "+router);
						SnmpHost host = routerListForPeerScan.get(router);
						// get can return null when the router was removed after the iterator
						// yielded its key.
						if (host != null)
							host.scanHost(false,true,true,false,false,true,false,false,false,true);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// Wait 20 seconds for next scan 
				Thread.sleep(20000);
			}
		} catch (InterruptedException  e) { }
		System.out.println("RouterScanController stop");
	}
	

	
	/**
	 * Returns the IP when the router was added and saved, or null when the IP was already listed,
	 * leaving the existing host in place.
	 */
	public synchronized String addRouterForPeerScan(String ip,SnmpHost sh) throws FileNotFoundException {
		if (!routerListForPeerScan.containsKey(ip)) {
			routerListForPeerScan.put(ip,sh);
			saveRouterForPeerScanConfiguration();
			return ip;
		}
		return null;
	}
	
	public synchronized String delRouterForPeerScan(String ip) throws FileNotFoundException {
		if (routerListForPeerScan.containsKey(ip)) {
			routerListForPeerScan.remove(ip);
			saveRouterForPeerScanConfiguration();
			return ip;
		}
		return null;
	}
	
	public synchronized void saveRouterForPeerScanConfiguration() throws FileNotFoundException {
		XStream xstream = new XStream(new DomDriver());
		// Overwrites the file with the whole current map; an open failure propagates to the
		// caller.
		FileOutputStream out = new FileOutputStream(ApplicationContextListener.getPath() + File.separator + "routerlist.xml");
		try {
			xstream.toXML(routerListForPeerScan,out);
		} finally {
			try { out.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized void loadRouterForPeerScanConfiguration() throws FileNotFoundException {
		try {
			XStream xstream = new XStream(new DomDriver());
			// Types from the fr.fenvavio.com.snmp packages are allowed on top of XStream's
			// defaults, so the SnmpHost entries can be read back.
			xstream.allowTypesByWildcard(new String[] { "fr.fenvavio.com.snmp.**" });
			routerListForPeerScan = (ConcurrentHashMap<String,SnmpHost>)xstream.fromXML(new File(ApplicationContextListener.getPath() + File.separator + "routerlist.xml"));
		} catch (Exception e) {
			// Any failure, including a missing file, leaves an empty map instead.
			routerListForPeerScan=new ConcurrentHashMap<String, SnmpHost>();
		}
	}

	public synchronized ConcurrentMap<String, SnmpHost> getRouterListForPeerScan() {
		return routerListForPeerScan;
	}

	public synchronized void setRouterListForPeerScan(ConcurrentMap<String, SnmpHost> routerListForPeerScan) {
		this.routerListForPeerScan = routerListForPeerScan;
	}

}
