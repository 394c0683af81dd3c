package fr.fenvavio.com.nagios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NagiosExternalCommandTest {

	@Test
	void commandsAreWrittenToTheCommandFileOneALine(@TempDir Path dir) throws Exception {
		Path file = Files.createFile(dir.resolve("centengine.cmd"));
		NagiosExternalCommand nec = new NagiosExternalCommand(file.toString());
		assertTrue(nec.acknowledge_svc_problem("srv-db-01", "MySQL", "admin", "known"));
		assertTrue(nec.schedule_host_downtime("sw-core-01", 1000, 4600, 3600, true, "admin", "upgrade"));
		assertTrue(nec.delete_svc_downtime("12"));

		List<String> lines = Files.readAllLines(file);
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).matches("\\[\\d+\\] ACKNOWLEDGE_SVC_PROBLEM;srv-db-01;MySQL;2;1;1;admin;known"), lines.get(0));
		assertTrue(lines.get(1).endsWith("] SCHEDULE_HOST_DOWNTIME;sw-core-01;1000;4600;1;0;3600;admin;upgrade"), lines.get(1));
		assertTrue(lines.get(2).endsWith("] DEL_SVC_DOWNTIME;12"), lines.get(2));

		// no command file, no engine: nothing is sent
		assertFalse(new NagiosExternalCommand(dir.resolve("none.cmd").toString()).delete_host_downtime("11"));
	}
}
