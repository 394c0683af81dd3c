package fr.pelsator.nds.lib.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import fr.pelsator.nds.lib.commons.SupElementUUID.SupType;

class SupElementUUIDTest {

	@Test
	void parsesAServiceIdAndRebuildsItsHost() {
		SupElementUUID id = new SupElementUUID("Centreon-23-Host-srv-1-Svc-cpu");
		assertEquals(SupType.SERVICE, id.getType());
		assertEquals("Centreon", id.getCollectorName());
		assertEquals("23", id.getCollectorInstance());
		assertEquals("srv-1", id.getName());
		assertEquals("cpu", id.getServiceName());
		assertEquals("Centreon-23-Host-srv-1", id.getHostUuid());
		assertEquals(id.getUuid(), new SupElementUUID("Centreon", "23", "srv-1", "cpu").getUuid());
	}

	@Test
	void aMetricIdFallsThroughToTheMetricPattern() {
		SupElementUUID id = new SupElementUUID("Centreon-23-Host-srv1-Svc-cpu-Metric-load");
		assertEquals(SupType.METRIC, id.getType());
		assertEquals("cpu", id.getServiceName());
		assertEquals("load", id.getMetricName());
		assertFalse(new SupElementUUID("not an id").isValid());
	}
}
