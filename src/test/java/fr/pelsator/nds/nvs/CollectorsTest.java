package fr.pelsator.nds.nvs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.fenvavio.com.socket.SSLServer;
import fr.fenvavio.com.socket.SSLServerClient;
import fr.fenvavio.common.Xml2Utils;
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

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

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
 * force (restrictive mode: one collector): NAGIOS over the NCAS socket protocol, NCAS over its REST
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
		CollectorConfiguration cc = new CollectorConfiguration();
		cc.name = "Centreon";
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
	 * A peer speaking the NCAS socket protocol (fr.pelsator.nds.ncas.server.ClientController):
	 * one XML request a line, answered with the compression it asks for.
	 */
	@Test
	void theNagiosCollectorFeedsTheMonitoringAndForwardsRequests() throws Exception {
		int port = NvsTestSupport.freePort();
		BlockingQueue<Element> requests = new LinkedBlockingQueue<>();
		List<SSLServerClient> clients = new CopyOnWriteArrayList<>();
		SSLServer ncas = new SSLServer(port, 0, keystore, NvsTestSupport.STORE_PASS, NvsTestSupport.STORE_PASS, true, false);
		ncas.addAcceptListener(e -> new Thread(() -> {
			SSLServerClient client = (SSLServerClient) e.getNewValue();
			clients.add(client);
			try {
				String line;
				while ((line = client.read()) != null) {
					Element root = Xml2Utils.getRootElement(line);
					requests.add(root);
					String reply = null;
					switch (root.getAttributeValue("request")) {
					case "status":
						reply = Xml2Utils.toString(root.addContent("true"));
						break;
					case "prefix":
						reply = Xml2Utils.toString(root.addContent("Centreon"));
						break;
					case "monitoring schema":
						reply = Xml2Utils.toString(model().toXml());
						break;
					case "monitoring graphs":
						root.getChild("graph").addContent(new Element("metric").setAttribute("metric_name", "rta"));
						reply = Xml2Utils.toString(root);
						break;
					default:
						break;
					}
					if (reply != null) {
						client.enableCompression(Boolean.parseBoolean(root.getAttributeValue("compress")));
						client.write(reply);
						client.enableCompression(false);
					}
				}
			} catch (Exception ex) {
				// the collector left
			} finally {
				client.close();
			}
		}).start());
		ncas.start();
		try {
			collect(CollectorType.NAGIOS, port);
			assertEquals(1, await(() -> collectedHost().getCurrentState(), 15));
			assertTrue(await(() -> StatusSharedMemory.getInstance().getCollectorState("Centreon"), 10));

			// acknowledge and graphs go to the collector named by the element id
			assertTrue(controller.setAcknowledge(List.of(HOST), "admin", "seen"));
			Element ack = await(() -> requests.stream().filter(r -> r.getAttributeValue("request").equals("acknowledgment")).findFirst().orElse(null), 10);
			assertEquals(HOST, ack.getChild("ack").getAttributeValue("id"));
			assertEquals("seen", ack.getChild("ack").getAttributeValue("comment"));
			List<Content> graph = controller.getGraph(HOST, new Date(0), new Date(3600000), 300);
			assertEquals("rta", ((Element) graph.get(0)).getAttributeValue("metric_name"));
		} finally {
			ncas.close();
			clients.forEach(SSLServerClient::close);
		}
		// a collector that stops answering is removed after the collect timeout
		assertTrue(await(() -> !MonitoringSharedMemory.getInstance().getCollectors().containsKey("Centreon"), 15));
		assertFalse(StatusSharedMemory.getInstance().getCollectorState("Centreon"));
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
}
