package fr.fenvavio.com.centreon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CLAPI commands against the CLAPI stand-in (stubs/centreon/clapi), copied so that its store is
 * new.
 */
class CentreonCLAPITest {

	@Test
	void commandsReachClapiAndComeBackInTheExport(@TempDir Path dir) throws Exception {
		Path bin = Files.copy(Paths.get("stubs/centreon/clapi"), dir.resolve("clapi"), StandardCopyOption.COPY_ATTRIBUTES);
		CentreonCLAPI clapi = new CentreonCLAPI(bin.toString(), "admin", "secret", false);
		assertEquals(Arrays.asList("1;Central"), clapi.getPollerList());

		clapi.addHostgroup("Servers", "Serveurs");
		// CLAPI refuses a second object of the same name
		assertThrows(CentreonCLAPIException.class, () -> clapi.addHostgroup("Servers", "Serveurs"));

		// buffered commands are imported together when the buffer stops
		clapi.startCommandBuffer();
		String host = CentreonCLAPI.prepareHostname(" srv web (01) ");
		clapi.addHost(host, CentreonCLAPI.prepareDescription("Web;server"), "127.0.0.1", "generic-host", "Central", "Servers", "", "public", "2c");
		clapi.addService(host, "Ping", "check_ping", "Ping", "generic-service", "!200!400");
		clapi.setServiceActivated(host, "Ping", false);
		assertTrue(clapi.getCommandsBuffer().contains("HOST;ADD;srv_web_01;Web,server;127.0.0.1;generic-host;Central;Servers"));
		clapi.stopCommandBuffer(true);

		CentreonCLAPI.CentreonConfiguration cc = clapi.getHostConfiguration();
		assertEquals("127.0.0.1", cc.hostConfigurations.get(host).ipaddress);
		assertEquals(Arrays.asList("generic-host"), cc.hostConfigurations.get(host).getTemplates());
		assertFalse(cc.hostConfigurations.get(host).services.get("Ping").active);
		assertEquals("Serveurs", cc.hostGroups.get("Servers"));

		assertTrue(clapi.applyCFG("1").contains("Central"));
		assertThrows(CentreonCLAPIException.class, () -> clapi.applyCFG("Remote"));
		assertThrows(CentreonCLAPIException.class, () -> new CentreonCLAPI(bin.toString(), "admin", "", false).getPollerList());
	}
}
