package fr.fenvavio.com.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.fenvavio.com.snmp.models.SnmpInterfaceModel;
import fr.fenvavio.com.snmp.models.SnmpIpNetToPhysicalModel.ipNetToPhysicalState;
import fr.fenvavio.com.snmp.models.SnmpMplsL3VpnModel.mplsL3VpnVrfRteInetCidrProto;
import fr.fenvavio.com.snmp.workers.SnmpClient;
import fr.fenvavio.com.snmp.workers.SnmpSystem;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SnmpHostTest {
	static int port;

	@BeforeAll
	static void agent() throws Exception {
		port = SnmpAgent.start();
	}

	@Test
	void clientGetsWalksAndSets() throws Exception {
		SnmpClient sc = new SnmpClient("127.0.0.1/" + port, "private", 2, null);
		assertEquals("nds-agent", sc.get(".1.3.6.1.2.1.1.5.0").toValueString());
		assertTrue(sc.walk("1.3.6.1.2.1.2.2.1.2").stream().anyMatch(vb -> vb.toValueString().equals("lo")));
		sc.set(".1.3.6.1.4.1.6302.2.1.2.14.2.0", "INTEGER", "5");
		assertEquals("5", sc.get(".1.3.6.1.4.1.6302.2.1.2.14.2.0").toValueString());
		assertThrows(IOException.class, () -> sc.set(".1.3.6.1.4.1.6302.2.1.2.14.2.0", "NoSuchType", "5"));
		sc.close();
		// a read-only community is refused, and version 1 walks with GETNEXT
		SnmpClient ro = new SnmpClient("udp:127.0.0.1/" + port, "public", 1, null);
		assertThrows(IOException.class, () -> ro.set(".1.3.6.1.4.1.6302.2.1.2.14.2.0", "Integer32", "1"));
		assertFalse(ro.walk("1.3.6.1.2.1.2.2.1.2").isEmpty());
		ro.close();
	}

	@Test
	void scanReadsEachPartAndSerialises() throws Exception {
		SnmpHost sh = new SnmpHost("127.0.0.1", port, "public", 2);
		sh.scanHost();
		assertTrue(sh.isReachableBySnmp);
		assertEquals("nds-agent", sh.getHostname());
		SnmpInterfaceModel lo = sh.getInterfacesModel().values().stream().filter(i -> i.getName().equals("lo")).findFirst().get();
		assertEquals("127.0.0.1", lo.getIpv4Address());
		assertEquals(SnmpInterfaceModel.ifStatus.up, lo.getOperStatus());
		assertEquals("127.0.0.2", lo.cdp.get(1).getCdpCacheAddressFormated());
		assertEquals(ipNetToPhysicalState.reachable, sh.ipNetToPhysical.get("127.0.0.2").ipNetToPhysicalState);
		assertEquals(mplsL3VpnVrfRteInetCidrProto.bgp,
				sh.mplsV3VpnModel.get("NDS").get("127.0.0.2").get("198.51.100.0/24").mplsL3VpnVrfRteInetCidrProto);
		assertFalse(sh.getStoragesModel().isEmpty());
		assertFalse(sh.getProcessModel().isEmpty());
		assertTrue(sh.isProcessorLoadCapable() && sh.isMemoryLoadCapable());
		assertTrue(new Gson().toJson(sh).contains("\"hostname\":\"nds-agent\""));
		// the router list is an XStream ConcurrentHashMap of hosts
		ConcurrentHashMap<String, SnmpHost> routers = new ConcurrentHashMap<>();
		routers.put("127.0.0.1", sh);
		XStream xstream = new XStream(new DomDriver());
		xstream.allowTypesByWildcard(new String[] { "fr.fenvavio.com.snmp.**" });
		@SuppressWarnings("unchecked")
		SnmpHost back = ((ConcurrentHashMap<String, SnmpHost>) xstream.fromXML(xstream.toXML(routers))).get("127.0.0.1");
		assertEquals(port, back.get_port());
		assertEquals(lo.getIfName(), back.getInterfacesModel().get(lo.getIfIndex()).getIfName());
	}

	@Test
	void silentAgentIsNotAnError() throws Exception {
		// the agent's port on 127.0.0.3 is not served
		SnmpHost sh = new SnmpHost("127.0.0.3", port, "public", 2);
		sh.scanHost(false, false, true, false, false, false, false, false, false, false);
		assertFalse(sh.isReachableBySnmp);
		assertNull(sh.getInterfacesModel());
		assertNull(SnmpSystem.isSNMP("127.0.0.1", port, "wrong", 2, null));
		assertNotNull(SnmpSystem.isSNMP("127.0.0.1", port, "public", 2, null));
	}

	@Test
	void cdpScanFollowsNeighboursDownToDeep() {
		SnmpCDPScan flat = new SnmpCDPScan("127.0.0.1/32", port, "public", 2, 0);
		flat.run();
		assertEquals(1, flat.getResults().size());
		SnmpCDPScan scan = new SnmpCDPScan("127.0.0.1", port, "public", 2, 1);
		scan.run();
		assertEquals(2, scan.getResults().size());
		assertTrue(scan.getResults().get("127.0.0.2").isReachableBySnmp);
		assertEquals(100, scan.getPassProgress());
		assertTrue(scan.getLog().contains("neighbour neighbour (127.0.0.2)"));
		assertTrue(new Gson().toJson(scan).contains("\"passProgress\":100"));
	}
}
