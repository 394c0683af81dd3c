package fr.pelsator.nds.lib.ncas.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.pelsator.nds.lib.commons.NDSCollectorUtils;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.jdom2.Document;
import org.junit.jupiter.api.Test;

class CollectorModelTest {
	private static final DateTimeFormatter F = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
	private static final String SVC = "Lab-1-Host-srv1-Svc-disk";

	private static CollectorModel collector(String expiration) {
		CollectorModel cm = new CollectorModel("generic");
		cm.setName("generic");
		cm.setAddress("127.0.0.1");
		NDSCollectorUtils.setRawDataInStore(cm, "Lab", "Servers", "srv1", "disk", "Disk", 0,
				F.format(ZonedDateTime.now()), expiration, "No news from the agent", "disk ok", "used=42GB;80;90;0;100");
		return cm;
	}

	private static ServiceModel service(CollectorModel cm) {
		return cm.getInstances().get("Lab-1").getHost("Lab-1-Host-srv1").getService(SVC);
	}

	@Test
	void xmlAndJsonRoundTripsKeepTheTreeAndItsMetrics() throws Exception {
		CollectorModel cm = collector(null);
		// instance times taken in another zone than GMT come back at the same instant
		ZonedDateTime start = ZonedDateTime.of(2024, 3, 1, 12, 0, 0, 0, ZoneId.of("Europe/Paris"));
		cm.getInstances().get("Lab-1").setProgramStartTime(start);

		CollectorModel fromXml = CollectorModel.parseXml(new Document(cm.toXml()));
		assertEquals("Disk", service(fromXml).getName());
		assertEquals(42.0, service(fromXml).getPerfdata().get("used").getValue());
		assertEquals(90.0, service(fromXml).getPerfdata().get("used").getCritical());
		assertEquals(start.toInstant(), fromXml.getInstances().get("Lab-1").getProgramStartTime().toInstant());

		// as NCAS serves it on GET monitoring and NcasRestClient reads it (Jersey registers the found modules)
		ObjectMapper json = new ObjectMapper().findAndRegisterModules();
		CollectorModel fromJson = json.readValue(json.writeValueAsString(cm), CollectorModel.class);
		assertEquals("Disk", service(fromJson).getName());
		assertEquals(42.0, service(fromJson).getPerfdata().get("used").getValue());
	}

	@Test
	void anActiveResultPastItsExpirationTurnsUnknownWithTheExpiredOutput() {
		CollectorModel cm = collector(F.format(ZonedDateTime.now().minusMinutes(5)));
		cm.getInstances().get("Lab-1").computeFields();
		assertEquals(3, service(cm).getCurrentState());
		assertEquals("No news from the agent", service(cm).getOutput());

		CollectorModel passive = collector(null);
		passive.getInstances().get("Lab-1").computeFields();
		assertEquals(0, service(passive).getCurrentState());
	}

	@Test
	void hostServiceDurationCountsFromTheEarliestServiceChange() {
		CollectorModel cm = collector(null);
		HostModel host = cm.getInstances().get("Lab-1").getHost("Lab-1-Host-srv1");
		service(cm).setLastHardStateChange(ZonedDateTime.now().minusSeconds(600));
		host.computeFields();
		assertEquals(600, host.getNds_state_svc_duration(), 2);
	}

	@Test
	void aHardUnreachableHostCountsAsUnreachableInItsGroup() {
		CollectorModel cm = collector(null);
		HostModel host = cm.getInstances().get("Lab-1").getHost("Lab-1-Host-srv1");
		host.setHard(true);
		host.setCurrentState(2);
		HostGroupModel group = new HostGroupModel("g");
		group.getHosts().add("Lab-1-Host-srv1");
		group.computeFields(cm.getInstances().get("Lab-1"));
		assertEquals(1, group.getNds_nb_host_unreachable());
		assertEquals(0, group.getNds_nb_host_down());
	}
}
