package fr.pelsator.nds.lib.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.InstanceModel;
import fr.pelsator.nds.lib.ncas.models.ServiceModel;

import org.junit.jupiter.api.Test;

class NDSCollectorUtilsTest {

	@Test
	void pushedResultLandsInTheTreeUnderItsIdsAndName() {
		CollectorModel ncm = new CollectorModel("generic");
		NDSCollectorUtils.setRawDataInStore(ncm, "Lab", "Servers", "srv1", "cpu_1", "CPU usage", 1,
				"2024-03-01 10:00:00 UTC", null, null, "CPU at 85%", "cpu=85%;80;90;0;100");

		InstanceModel nim = ncm.getInstances().get("Lab-1");
		HostModel host = nim.getHost("Lab-1-Host-srv1");
		ServiceModel svc = host.getService("Lab-1-Host-srv1-Svc-cpu_1");
		assertEquals("srv1", host.getName());
		assertEquals("CPU usage", svc.getName());
		assertEquals(1, svc.getCurrentState());
		assertEquals(85.0, svc.getPerfdata().get("cpu").getValue());
		assertEquals(1709287200L, svc.getLastCheck().toEpochSecond());
		assertTrue(nim.getHostgroups().get("Lab-1-Hostgroup-Servers").getHosts().contains(host.getId()));
		// no expiration: a passive result
		assertTrue(svc.isPassiveChecksEnabled());
	}
}
