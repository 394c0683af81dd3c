package fr.pelsator.nds.ncas.web.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.fenvavio.com.snmp.SnmpAgent;
import fr.pelsator.nds.ncas.server.RouterScanController;
import fr.pelsator.nds.ncas.webservices.ApplicationWebService;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The router rescan loop and the SOAP peer methods against the loopback agent: 127.0.0.1 is the
 * router, 127.0.0.2 its peer in the VRF "NDS".
 */
class RouterPeerScanTest {

	@Test
	void routersAreRescannedAndTheirPeersAnswered(@TempDir Path dir) throws Exception {
		int port = SnmpAgent.start();
		String before = ApplicationContextListener.path;
		ApplicationContextListener.path = dir.toString();
		ApplicationContextListener.routerScanController = new RouterScanController();
		ApplicationWebService ws = new ApplicationWebService();
		assertTrue(ws.scanHost("127.0.0.1", port, "public", 2).contains("<hostname>nds-agent</hostname>"));
		assertEquals("SNMP OK - Router is added to the scan list", ws.addRouterForPeerScan("127.0.0.1", port, "public", 2));
		assertTrue(ws.addRouterForPeerScan("127.0.0.3", port, "public", 2).startsWith("ERREUR"));
		assertTrue(ws.getNagiosStatusForPeer("127.0.0.2").startsWith("UNKNOWN"));
		// the loop's first pass runs at once
		ApplicationContextListener.routerScanController.start();
		for (int i = 0; i < 50 && ws.getNagiosStatusForPeer("127.0.0.2").startsWith("UNKNOWN"); i++)
			Thread.sleep(200);
		assertEquals("OK - Peer is reachable", ws.getNagiosStatusForPeer("127.0.0.2"));
		assertEquals("198.51.100.0/24 (bgp)\n", ws.getNagiosRoutesForPeer("NDS", "127.0.0.2"));
		assertTrue(ws.getRoutesForPeer("NDS", "127.0.0.2").contains("bgp"));
		assertTrue(ws.getStatusForPeer("127.0.0.2").contains("reachable"));
		// the list is kept in routerlist.xml and read back at the next start
		assertTrue(new RouterScanController().getRouterListForPeerScan().containsKey("127.0.0.1"));
		assertEquals("127.0.0.1", ws.delRouterForPeerScan("127.0.0.1"));
		ApplicationContextListener.routerScanController.terminate();
		ApplicationContextListener.routerScanController.interrupt();
		ApplicationContextListener.routerScanController = null;
		ApplicationContextListener.path = before;
	}
}
