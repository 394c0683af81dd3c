package fr.pelsator.nds.nvs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.CollectorStatusModel.CollectorType;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.InstanceModel;
import fr.pelsator.nds.lib.rest.ncas.AcknowledgeQuery;
import fr.pelsator.nds.lib.rest.ncas.GraphMetricResponse;
import fr.pelsator.nds.lib.rest.ncas.GraphResponse;
import fr.pelsator.nds.lib.rest.ncas.GraphsQuery;
import fr.pelsator.nds.lib.rest.ncas.GraphsResponse;
import fr.pelsator.nds.lib.rest.ncas.StatusResponse;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nvs.Controllers.CollectController;
import fr.pelsator.nds.nvs.Data.CollectorConfiguration;
import fr.pelsator.nds.nvs.Data.SharedMemories.BroadcastSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;
import fr.pelsator.nds.nvs.Data.predictif.PredictifServiceClient;
import fr.pelsator.nds.nvs.Data.predictif.loaders.PlaylistAlertsLoader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.jdom2.Content;
import org.jdom2.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.services.PredictifStandIn;

/**
 * The collectors as CollectController starts them from the configuration, under the licence in
 * force (restrictive mode: one collector): NAGIOS over NCAS's socket server, NCAS over its REST
 * service, RS2i against its stand-in.
 */
class CollectorsTest {

	static final String HOST = "Centreon-1-Host-srv1";

	@TempDir
	static java.nio.file.Path dir;
	static String keystore;
	static ConfigurationModel conf;
	CollectController controller;

	@BeforeAll
	static void setUp() throws Exception {
		keystore = NvsTestSupport.keystore(dir);
		conf = NvsTestSupport.configure("none", keystore, dir);
		conf.collectTimeout = 2;
		new ServerController();
		// the news conductors are read through the JVM trust store
		System.setProperty("javax.net.ssl.trustStore", keystore);
		System.setProperty("javax.net.ssl.trustStorePassword", NvsTestSupport.STORE_PASS);
	}

	@AfterEach
	void stop() throws Exception {
		if (controller == null) return;
		controller.stopCollect();
		controller.join(20000);
		MonitoringSharedMemory.getInstance().removeCollector("Centreon");
	}

	/** The monitored model: one host down on one instance */
	static CollectorModel model() {
		CollectorModel collector = new CollectorModel("Centreon");
		collector.setActive(true);
		collector.setAddress("127.0.0.1");
		InstanceModel instance = new InstanceModel("Centreon-1");
		instance.setProgramStartTime(ZonedDateTime.now());
		instance.setStatusUpdateTime(ZonedDateTime.now());
		HostModel host = new HostModel(HOST);
		host.setName("srv1");
		host.setCurrentState(1);
		instance.getHosts().put(HOST, host);
		collector.getInstances().put("Centreon-1", instance);
		return collector;
	}

	void collect(CollectorType type, int port) {
		collect(type, "Centreon", port);
	}

	void collect(CollectorType type, String name, int port) {
		CollectorConfiguration cc = new CollectorConfiguration();
		cc.name = name;
		cc.type = type;
		cc.port = port;
		cc.keyStorePath = keystore;
		cc.keyStorePass = NvsTestSupport.STORE_PASS;
		cc.keyPass = NvsTestSupport.STORE_PASS;
		conf.collectors.clear();
		conf.collectors.add(cc);
		controller = new CollectController(MonitoringSharedMemory.getInstance(), BroadcastSharedMemory.getInstance(), StatusSharedMemory.getInstance());
		controller.start();
	}

	static <T> T await(Callable<T> value, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			try {
				T v = value.call();
				if (v != null && !Boolean.FALSE.equals(v)) return v;
			} catch (Exception e) {
				// not there yet
			}
			Thread.sleep(200);
		}
		return value.call();
	}

	static HostModel collectedHost() {
		CollectorModel cm = MonitoringSharedMemory.getInstance().getCollectors().get("Centreon");
		return cm.getInstances().get("Centreon-1").getHost(HOST);
	}

	/**
	 * NCAS's socket server (its ClientServer over the Centreon stand-ins) read by a NAGIOS
	 * collector named after its prefix: the model reaches the monitoring memory, an
	 * acknowledgement reaches the engine's command file, graphs come from its RRD files, and the
	 * model goes once NCAS stops.
	 */
	@Test
	void theNagiosCollectorReadsNcasAndForwardsAcknowledgements() throws Exception {
		java.nio.file.Path commands = Files.createFile(dir.resolve("centengine.cmd"));
		fr.pelsator.nds.ncas.session.ConfigurationModel ncas = NvsTestSupport.startNcas(keystore, commands);
		try {
			collect(CollectorType.NAGIOS, "NCAS", ncas.getServerPort());
			HostModel db = await(() -> MonitoringSharedMemory.getInstance().getCollectors().get("NCAS").getInstances().get("NCAS-1")
					.getHost("NCAS-1-Host-srv-db-01"), 15);
			assertEquals(1, db.getCurrentState());
			assertEquals(2, db.getService("NCAS-1-Host-srv-db-01-Svc-MySQL").getCurrentState());
			assertTrue(await(() -> StatusSharedMemory.getInstance().getCollectorState("NCAS"), 10));

			// the collector named by the element id takes it to NCAS, which writes the engine command
			assertTrue(controller.setAcknowledge(List.of("NCAS-1-Host-srv-db-01-Svc-MySQL"), "admin", "seen"));
			String line = await(() -> Files.readAllLines(commands).stream().findFirst().orElse(null), 10);
			assertTrue(line.endsWith("] ACKNOWLEDGE_SVC_PROBLEM;srv-db-01;MySQL;2;1;1;admin;seen"), line);
			// graphs come from the RRD files NCAS reads
			assertEquals(0, new ProcessBuilder("stubs/centreon/make-rrd", dir.toString(), "1").inheritIO().start().waitFor());
			ncas.setRrdPath(dir.resolve("metrics") + "/");
			long now = System.currentTimeMillis();
			List<Content> graph = controller.getGraph("NCAS-1-Host-srv-web-01-Svc-Ping", new Date(now - 7200000), new Date(now), 10);
			assertEquals("rta", ((Element) graph.get(0)).getAttributeValue("metric_name"));
			assertEquals(10, ((Element) graph.get(0)).getChildren("value").size());
		} finally {
			NvsTestSupport.stopNcas();
		}
		// a collector that stops answering is removed after the collect timeout
		assertTrue(await(() -> !MonitoringSharedMemory.getInstance().getCollectors().containsKey("NCAS"), 15));
		assertFalse(StatusSharedMemory.getInstance().getCollectorState("NCAS"));
	}

	/** The contract of NCAS's REST service (fr.pelsator.nds.ncas.webservices.rest.NCASWebRessource) */
	@Path("/ncas")
	public static class NcasResource {
		static final List<AcknowledgeQuery> acknowledged = new CopyOnWriteArrayList<>();

		@GET
		@Path("/status")
		@Produces(MediaType.APPLICATION_JSON)
		public StatusResponse status() {
			StatusResponse sr = new StatusResponse();
			sr.setActive(true);
			sr.setPrefix("Centreon");
			return sr;
		}

		@GET
		@Path("/monitoring")
		@Produces(MediaType.APPLICATION_JSON)
		public CollectorModel monitoring() {
			return model();
		}

		@POST
		@Path("/acknowledge")
		@Consumes(MediaType.APPLICATION_JSON)
		public void acknowledge(AcknowledgeQuery ack) {
			acknowledged.add(ack);
		}

		@POST
		@Path("/graphs")
		@Consumes(MediaType.APPLICATION_JSON)
		@Produces(MediaType.APPLICATION_JSON)
		public GraphsResponse graphs(GraphsQuery query) {
			GraphsResponse response = new GraphsResponse();
			GraphResponse graph = new GraphResponse();
			GraphMetricResponse metric = new GraphMetricResponse();
			metric.metric_name = query.queries.get(0).uuid.getUuid();
			metric.values = new TreeMap<>();
			metric.values.put(query.queries.get(0).start, 1.5);
			graph.metrics.add(metric);
			response.queries.add(graph);
			return response;
		}
	}

	@Test
	void theNcasCollectorReadsTheRestService() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, NvsTestSupport.STORE_PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, NvsTestSupport.STORE_PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		int port = NvsTestSupport.freePort();
		HttpServer rest = JdkHttpServerFactory.createHttpServer(URI.create("https://127.0.0.1:" + port + "/rest"), new ResourceConfig(NcasResource.class), ssl);
		try {
			collect(CollectorType.NCAS, port);
			assertEquals(1, await(() -> collectedHost().getCurrentState(), 15));

			assertTrue(controller.setAcknowledge(List.of(HOST), "admin", "seen"));
			assertEquals(HOST, NcasResource.acknowledged.get(0).getId());
			GraphsResponse graphs = controller.getGraph(new SupElementUUID(HOST), new Date(60000), new Date(120000), 60);
			GraphMetricResponse metric = graphs.queries.get(0).metrics.get(0);
			assertEquals(HOST, metric.metric_name);
			// times go out in seconds
			assertEquals(1.5, metric.values.get(60L));
		} finally {
			rest.stop(0);
		}
	}

	@Test
	void thePredictifCollectorPublishesEachDataSet() throws Exception {
		try (PredictifStandIn rs2i = new PredictifStandIn(0, keystore, NvsTestSupport.STORE_PASS).start()) {
			rs2i.put("Playlists", "<playlists><playlist channel='TV1'/></playlists>");
			rs2i.put("Workflows", "<workflows><alert id='1'/></workflows>");
			rs2i.put("NonLinearPrograms", "<programs><program id='p1'/></programs>");
			rs2i.put("UrgentAlertsOnSubtitleMetrics", "<alerts><alert id='s1'/></alerts>");
			rs2i.put("IngestElementWorkflows/rules1", "<workflows><w id='late'><broadcastDate>20</broadcastDate></w><w id='early'><broadcastDate>10</broadcastDate></w></workflows>");
			rs2i.put("NewsConductors", "{\"conductors\":[\"8pm\"]}");
			collect(CollectorType.RS2i, rs2i.getPort());

			BroadcastSharedMemory broadcast = BroadcastSharedMemory.getInstance();
			assertEquals("{\"conductors\":[\"8pm\"]}", await(broadcast::getNewsConductorsJson, 20));
			assertEquals("TV1", broadcast.getPlaylistsXml().getRootElement().getChild("playlist").getAttributeValue("channel"));
			assertEquals("1", broadcast.getPlaylistAlertsXml().getRootElement().getChild("alert").getAttributeValue("id"));
			assertEquals("p1", broadcast.getNonLinearProgramsXml().getRootElement().getChild("program").getAttributeValue("id"));
			assertEquals("s1", broadcast.getWorkflowSubtitleAlertsXml().getRootElement().getChild("alert").getAttributeValue("id"));
			// ingest workflows by broadcast date
			assertEquals("early", broadcast.getIngestWorkflowsXml("rules1").getRootElement().getChildren().get(0).getAttributeValue("id"));
			assertTrue(await(() -> StatusSharedMemory.getInstance().getCollectorState("Centreon"), 10));
		}
	}

	/** Playlist alerts that change again a few seconds after a collect are fetched on the next one */
	@Test
	void playlistAlertsChangedSoonAfterACollectAreFetchedAgain() throws Exception {
		try (PredictifStandIn rs2i = new PredictifStandIn(0, keystore, NvsTestSupport.STORE_PASS).start()) {
			PredictifServiceClient.getInstance().init("127.0.0.1", rs2i.getPort(), keystore, NvsTestSupport.STORE_PASS);
			PlaylistAlertsLoader loader = new PlaylistAlertsLoader();
			rs2i.put("Workflows", "<workflows><alert id='1'/></workflows>");
			assertTrue(loader.collect());
			assertEquals("1", loader.load().getRootElement().getChild("alert").getAttributeValue("id"));

			rs2i.put("Workflows", "<workflows><alert id='2'/></workflows>");
			assertTrue(loader.collect());
			assertEquals("2", loader.load().getRootElement().getChild("alert").getAttributeValue("id"));
		} finally {
			// the next collector starts its own client
			PredictifServiceClient.getInstance().setInitialized(false);
		}
	}
}
