package fr.pelsator.nds.ncas.nds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import fr.fenvavio.com.snmp.SnmpAgent;
import fr.fenvavio.com.snmp.SnmpHost;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The three discovery tasks of the NCAS pages, run as the pages run them, against the loopback agent
 * (127.0.0.1 and its CDP neighbour 127.0.0.2).
 */
class DiscoveryTasksTest {
	static int port;

	@BeforeAll
	static void agent() throws Exception {
		port = SnmpAgent.start();
	}

	@Test
	void autoDiscoveryScansTheRange() {
		AutoDiscoveryTask adt = AutoDiscoveryTask.getInstance("127.0.0.0/30", port, "public", 2);
		adt.run();
		assertTrue(adt.isCompleted());
		assertEquals("Done", adt.getStatus());
		HashMap<String, SnmpHost> hosts = adt.getResult();
		assertEquals(2, hosts.size());
		assertTrue(hosts.get("127.0.0.2").isReachableBySnmp && hosts.get("127.0.0.2").isTerminated());
		// the progress page polls the task as JSON
		assertTrue(new Gson().toJson(adt).contains("\"hostname\":\"nds-agent\""));
	}

	@Test
	void listDiscoveryKeepsTheListedNames() {
		HashMap<String, String> list = new HashMap<>();
		list.put("127.0.0.1", "router-a");
		ByListDiscoveryTask task = ByListDiscoveryTask.getInstance(list, port, "public", 2);
		task.run();
		assertEquals(100, task.getPercent());
		SnmpHost sh = task.getResult().get("127.0.0.1");
		assertEquals("router-a", sh.getHostname());
		assertTrue(sh.isReachableBySnmp);
	}

	@Test
	void cdpScanTaskFollowsTheNeighbour() {
		ScanCDPTask task = ScanCDPTask.getInstance("127.0.0.1/32", port, "public", 2, 1);
		task.run();
		assertTrue(task.isCompleted());
		assertEquals(2, task.getResult().size());
		assertTrue(task.getMessage().contains("127.0.0.2"));
	}
}
