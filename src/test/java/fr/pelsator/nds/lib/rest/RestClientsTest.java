package fr.pelsator.nds.lib.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.predictif.models.mogador.MogadorExposure;
import fr.pelsator.nds.lib.rest.centreon.CentreonRestAPIV2Client;
import fr.pelsator.nds.lib.rest.mogador.MogadorClient;
import fr.pelsator.nds.lib.rest.ncas.NcasRestClient;
import fr.pelsator.nds.lib.rest.nsas.NsasRestBroadcastEndpoint;
import fr.pelsator.nds.lib.rest.nsas.NsasRestServerEndpoint;
import fr.pelsator.nds.lib.rest.synapsense.SynapsenseRestClient;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.client.Client;

import org.junit.jupiter.api.Test;

import stubs.rest.CentreonRestStandIn;
import stubs.rest.MogadorStandIn;
import stubs.rest.SynapsenseStandIn;

class RestClientsTest {

	@Test
	void monitoringServerApi() throws Exception {
		try (CentreonRestStandIn server = new CentreonRestStandIn(0, "srv1", "srv2").start()) {
			String base = "http://127.0.0.1:" + server.getPort() + CentreonRestStandIn.BASE;
			Client c = CentreonRestAPIV2Client.createClient();
			assertTrue(CentreonRestAPIV2Client.authenticate(c, base, "admin", "secret"));
			assertTrue(CentreonRestAPIV2Client.getAllHost(c, base).contains("\"srv2\""));
			assertTrue(CentreonRestAPIV2Client.generateAndReload(c, base).startsWith("[204]"));
			assertEquals(1, server.getReloads());
			// the search it posts is not JSON, so nothing is disabled
			assertTrue(CentreonRestAPIV2Client.disableServiceCheck(c, base, "srv1", "Cpu").startsWith("[400]"));
			assertTrue(CentreonRestAPIV2Client.logout(c, base).startsWith("[200]"));
			assertThrows(NotAuthorizedException.class, () -> CentreonRestAPIV2Client.getAllHost(c, base));
			c.close();
		}
	}

	@Test
	void liveImagingAndExposureServices() throws Exception {
		try (SynapsenseStandIn imaging = new SynapsenseStandIn(0).start(); MogadorStandIn exposures = new MogadorStandIn(0).start()) {
			Client c = SynapsenseRestClient.createClient();
			assertEquals(320, SynapsenseRestClient.getPng(c, "http://127.0.0.1:" + imaging.getPort() + "/", "Room 1", "temperature").getWidth());
			c.close();

			String base = "http://127.0.0.1:" + exposures.getPort() + "/";
			c = MogadorClient.createClient();
			assertTrue(MogadorClient.authenticate(c, base, "monitoring_user", "secret"));
			assertEquals(2, MogadorClient.getAllPlatorms(c, base).size());
			List<MogadorExposure> week = MogadorClient.getExposures(c, base, 2, "2024-03-01T00:00:00Z", "2024-03-08T00:00:00Z");
			assertEquals(7, week.size());
			assertEquals("2024-03-01T20:00:00Z", week.get(0).start);
			assertTrue(MogadorClient.getExposures(c, base, 9, null, null).isEmpty());
			assertTrue(MogadorClient.logout(c, base).startsWith("[200]"));
			c.close();
		}
	}

	@Test
	void collectorAndDisplayServerClientsUseTheServerRoutes() throws Exception {
		List<String> calls = new CopyOnWriteArrayList<>();
		String model = new ObjectMapper().findAndRegisterModules().writeValueAsString(new CollectorModel("Lab"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			calls.add(ex.getRequestMethod() + " " + path);
			String body = path.endsWith("/status") ? "{\"active\":true,\"prefix\":\"Lab\"}" : path.endsWith("/monitoring") ? model : path.endsWith("Data") ? "{}" : "true";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/rest";
		try {
			Client ncas = NcasRestClient.createClient();
			assertEquals("Lab", NcasRestClient.status(ncas, base + "/ncas").getPrefix());
			assertEquals("Lab", NcasRestClient.monitoring(ncas, base + "/ncas").getId());
			ncas.close();

			Client nsas = NsasRestServerEndpoint.createClient("admin", "secret");
			NsasRestServerEndpoint.importLicence(nsas, base, new byte[] {1});
			NsasRestServerEndpoint.importUpdate(nsas, base, "update.zip", new byte[] {1});
			NsasRestServerEndpoint.getCollectorsData(nsas, base);
			assertTrue(NsasRestBroadcastEndpoint.postNewsSignalMessage(nsas, base, "news"));
			nsas.close();
			assertEquals(List.of("GET /rest/ncas/status", "GET /rest/ncas/monitoring", "POST /rest/server/importLicence",
					"POST /rest/server/importUpdate/update.zip", "GET /rest/collect/getCollectorsData", "POST /rest/broadcast/postNewsSignalMessage"), calls);
		} finally {
			server.stop(0);
		}
	}
}
