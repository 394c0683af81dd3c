/*
 * Serves one client connected over SSL. run registers the controller with the client server and
 * then loops until read returns null or close clears the flag. Each pass reads an XML request,
 * sets reply compression from the request's compress attribute, answers through
 * manageRequest(Document) and writes any non-empty reply. manageRequest(Document) first lets
 * manageRequest(Element) add system details, then dispatches on the request attribute. Most
 * requests fill the request document in place and send it back serialized; the schema requests
 * return a separate document built from the shared model. When the loop ends, the socket is closed
 * and the controller unregisters itself.
 */
package fr.pelsator.nds.ncas.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.fenvavio.com.nagios.NagiosExternalCommand;
import fr.fenvavio.com.socket.SSLServerClient;
import fr.fenvavio.common.Device;
import fr.fenvavio.common.OperatingSystem;
import fr.fenvavio.common.Tools;
import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.ServiceModel;
import fr.pelsator.nds.ncas.RRDFetcher;
import fr.pelsator.nds.ncas.mysql.DbCentstorage;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.Iterator;

import net.sourceforge.jrrd.RRDException;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe gérant la connexion avec un client lui envoyant les informations de monitoring depuis le cache
 */
public class ClientController implements Runnable {

	private final static Logger _log = LoggerFactory.getLogger(ClientController.class);

	private static XStream xstream = new XStream(new DomDriver());

	private SSLServerClient _socket = null;
	/**
	 * Volatile because close() runs on another thread, as ClientServer.terminate does, while run
	 * loops. The loop only checks it after read returns, so a stop takes effect after the current
	 * read.
	 */
	private volatile boolean _isRunning = true;
	private ConfigurationModel _conf = null;

	/**
	 * Constructeur
	 * @param socket : socket de connexion
	 */
	public ClientController(final SSLServerClient socket, final ConfigurationModel conf) {
		_socket = socket;
		_conf = conf;
		xstream.processAnnotations(CollectorModel.class);
	}

	/**
	 * Retourne les informations d'accès au client
	 */
	public String getClientInfo() {
		// ClientServer uses this in its connect and quit log lines.
		return _socket.getClientIP();
	}

	/**
	 * Ajoute les informations système à la requête "system information"
	 */
	public void manageRequest(final Element root) {
		// The root must carry a type attribute. Without one, getAttribute gives null and the call
		// fails; run's catch-all then ends the connection.
		String type = root.getAttribute("type").getValue();
		if (type.equals("request")) {
			String request = root.getAttribute("request").getValue();

			// Only this request is enriched here. The added Device and Environment elements reach
			// the client because the caller serializes the whole document.
			if (request.equals("system information")) {
				root.addContent(Device.getAllDeviceInfo("Device"));
				root.addContent(OperatingSystem.getAllSystemInfo("Environment"));
			}
		}
	}

	/**
	 * Boucle principale
	 */
	@Override
	public void run() {
		try {
			// Registration comes before the loop, and the finally block always calls delClient.
			// The server's client count therefore drops even when the loop ends with an exception.
			ApplicationContextListener.getClientServer().addClient(this);

			while (_isRunning) {
				// Read Xml Document on socket
				boolean compress = false;
				// Each request is read with compression off. Only the reply below follows the
				// request's compress attribute, which stays false when the attribute is absent.
				_socket.enableCompression(compress);
				String xmlRequest = _socket.read();

				if (xmlRequest == null) {
					// A null read ends the loop the same way close() does, and the finally block
					// then tidies up.
					_isRunning = false;
				} else {
					// Parse incoming string
					Document doc = Xml2Utils.getDocument(xmlRequest);
					Element root = doc.getRootElement();

					// Gestion de compatibilite entre protocol openNDS XML avec compression et sans compression
					Attribute compression = root.getAttribute("compress");
					if (compression != null) {
						// A value that is not a boolean throws DataConversionException, a
						// JDOMException. It is caught below as an XML error, which closes the
						// connection.
						compress = compression.getBooleanValue();
					}

					// Manage request
					_socket.enableCompression(compress);
					String xmlReply = manageRequest(doc);

					// An empty reply sends nothing, so the client gets no answer for that request.
					if (!xmlReply.equals("")) {
						_socket.write(xmlReply);
					}

					// Garbage collection
					System.gc();
				}
			}
		} catch (SocketException e) {
			_log.error("Socket", e);
		} catch (IOException e) {
			_log.error("Socket", e);
		} catch (JDOMException e) {
			_log.error("XML", e);
		} catch (Exception e) {
			_log.error("Object Protocol", e);
		} finally {
			_socket.close();
			ApplicationContextListener.getClientServer().delClient(this);
		}
		_log.debug("Client quit");
	}

	/**
	 * Dates go out as text, such as "2020-01-31T10:00+01:00[Europe/Paris]": Gson can't reach the
	 * fields of the java.time classes on Java 9 and later.
	 */
	private final Gson gson = new GsonBuilder().registerTypeAdapter(ZonedDateTime.class,
			(JsonSerializer<ZonedDateTime>) (date, type, context) -> new JsonPrimitive(date.toString())).create();

	/**
	 * Fonction gérant chaque requête
	 * @param doc : document contenant la requête
	 * @return xml result
	 */
	public String manageRequest(final Document doc) {
		Element root = doc.getRootElement();
		// System details are added first, so they appear in the reply to every request type that
		// echoes the document.
		manageRequest(root);
		Element events;
		Iterator<?> it;

		// Only the events and graphs cases open this connection, and each closes it in its own
		// finally block.
		Connection sql_centstorage = null;

		/*
		 * Gestion des requetes specifiques (collecteur)
		 */
		String type = root.getAttribute("type").getValue();
		/** ----------------------------------
		 * Traitment pour request
		 *  ---------------------------------- */

		if (type.equals("request")) {
			String request = root.getAttribute("request").getValue();
			// A request value that matches no case leaves the document as it is, and the request
			// is echoed back.
			switch (request) {
			/**
			 * Return the status of the collector
			 */
			case "status":
				// Appended as the text "true" or "false" inside the root element.
				root.addContent(Boolean.toString(SharedMemory.getInstance().getCollectorStatus()));
				break;

				/**
				 * Return the prefix of the collector
				 */
			case "prefix":
				root.addContent(_conf.getCollectorPrefix());
				break;

				/**
				 * Return the monitoring tree in XML
				 */
			case "monitoring schema":
			case "monitoring architecture schema":
				// Returns early with a new document built from the shared model, so the request
				// document is not echoed.
				return Xml2Utils.toString(new Document(SharedMemory.getInstance().getModel().toXml()));

				/**
				 * Return the monitoring tree in JSON
				 */
			case "json monitoring schema":
			case "json monitoring architecture schema":
				// Goes through the gson field, so ZonedDateTime values in the model become
				// strings.
				return gson.toJson(SharedMemory.getInstance().getModel());

				/**
				 * Return the events of mysql centstorage
				 */
			case "monitoring events":
				sql_centstorage = null;

				/*
				 * Connection Mysql and request
				 */
				try {
					sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();

					// With no children this only logs; the loop below does nothing, and the reply
					// is the unchanged request.
					if (root.getChildren().size() == 0) {
						_log.error("Request have no children !");
						_log.error("{}", request.toString());
					}

					it = root.getChildren().iterator();
					while (it.hasNext()) {
						events = (Element) it.next();
						// Each child is one query. A null service name in its id selects host
						// events, otherwise service events.
						SupElementUUID uuid = new SupElementUUID(events.getAttributeValue("id"));
						ResultSet result = null;

						// Manage events data
						if (events.getAttribute("start_time") != null && events.getAttribute("end_time") != null) {
							long start = Long.parseLong(events.getAttributeValue("start_time"));
							long end = Long.parseLong(events.getAttributeValue("end_time"));

							// Fetch events data
							if (uuid.getServiceName() == null) {
								result = DbCentstorage.getHostEvents(sql_centstorage, uuid, start, end);
							} else {
								result = DbCentstorage.getServiceEvents(sql_centstorage, uuid, start, end);
							}
						} else if (events.getAttribute("size") != null) {
							int size = Integer.parseInt(events.getAttributeValue("size"));

							// Fetch events data
							if (uuid.getServiceName() == null) {
								// The size form also passes the collector prefix; the range form
								// does not.
								result = DbCentstorage.getHostEvents(sql_centstorage, uuid, _conf.getCollectorPrefix(), size);
							} else {
								result = DbCentstorage.getServiceEvents(sql_centstorage, uuid, _conf.getCollectorPrefix(), size);
							}
						} else {
							_log.error("Unknown monitoring events format : {}", Xml2Utils.toString(events));
						}

						// Get result to xml
						if (result != null) {
							// Rewinds the cursor so that every row is read from the start.
							result.beforeFirst();
							ResultSetMetaData metadata = result.getMetaData();
							String value;
							String column;
							while (result.next()) {
								Element event = new Element("event");
								// JDBC columns are 1-based. Each column becomes an attribute named
								// by its label, and a null value is stored as "". For example,
								// columns ctime and output give <event ctime="..." output="..."/>.
								for (int i = 1; i <= metadata.getColumnCount(); i++) {
									value = result.getString(i);
									column = metadata.getColumnLabel(i);
									// Only the output column is converted, and only when the
									// configuration asks for it.
									if (_conf.isCentstorage_convertToUTF8() && (column.equals("output")) && (value != null)) {
										value = Tools.toUTF8(value);
									}
									event.setAttribute(metadata.getColumnLabel(i), value == null ? "" : value);
								}

								// Events are nested under the child that asked for them, so the
								// client can match answers to queries.
								events.addContent(event);
							}
							result.close();
						}
					}
				} catch (SQLException e) {
					// On an SQL error the rest of the children are skipped, and the reply keeps
					// the events added so far.
					_log.error("MySQL", e);
				} catch (UnsupportedEncodingException e) {
					_log.error("Encoding", e);
				} finally {
					try {
						if (sql_centstorage != null) {
							sql_centstorage.close();
						}
					} catch (SQLException e) {
						_log.error("MySQL", e);
					}
				}
				break;

				/**
				 * Return the metric values
				 */
			case "monitoring graphs":
				sql_centstorage = null;

				/*
				 * Connection Mysql and Request
				 */
				try {
					sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
					it = root.getChildren().iterator();
					while (it.hasNext()) {
						Element graph = (Element) it.next();
						SupElementUUID uuid = new SupElementUUID(graph.getAttributeValue("id"));
						// The start_time, end_time and step attributes are required. A non-numeric
						// value throws DataConversionException, which is caught below and stops
						// the remaining graphs.
						Long start = graph.getAttribute("start_time").getLongValue();
						Long end = graph.getAttribute("end_time").getLongValue();
						int step = graph.getAttribute("step").getIntValue();

						_log.debug("Graph from {} to {}", start, end);

						// Fetch one period
						ResultSet result = DbCentstorage.getRrdFilename(sql_centstorage, uuid, true);
						result.beforeFirst();
						if (!result.next()) {
							_log.debug("Graph - No result on the first command");
							result.close();
							result = DbCentstorage.getRrdFilename(sql_centstorage, uuid, false);
						}
						result.beforeFirst();
						if (!result.next()) {
							_log.debug("Graph - No result on the second command");
						}

						// Compose xml data
						result.beforeFirst();
						ResultSetMetaData metadata = result.getMetaData();
						while (result.next()) {
							Element metric = new Element("metric");
							// Column 1 is skipped, and null values are left out rather than
							// written as "". The rows must also have a metric_id column, which is
							// used below.
							for (int i = 2; i <= metadata.getColumnCount(); i++) {
								if (metadata.getColumnLabel(i) != null) {
									if (result.getString(i) != null) {
										metric.setAttribute(metadata.getColumnLabel(i), result.getString(i));
									}
								}
							}
							_log.debug("Graph {}", uuid.getUuid() + " - " + result.getString("metric_id"));
							try {
								// The file path is built by plain concatenation, so getRrdPath
								// must end with a separator: for example "rrd/" plus metric_id 42
								// gives "rrd/42.rrd".
								RRDFetcher.fetchOneMetricFileToXML(metric, _conf.getRrdPath() + result.getString("metric_id") + ".rrd", start, end, step);
							} catch (RRDException e) {
								// A failed RRD read only logs. The metric element is still added,
								// with its database attributes.
								_log.error("RRD Fail : {}", uuid.getUuid());
								_log.error("         : {} to {}", start, end);
								_log.error("         : {}", e.getMessage());
							}
							graph.addContent(metric);
						}
						result.close();
					}
				} catch (SQLException e) {
					_log.error("Graphs MySQL", e);
				} catch (DataConversionException e) {
					_log.error("Graphs", e);
				} catch (IOException e) {
					_log.error("Graphs", e);
				} finally {
					try {
						if (sql_centstorage != null) {
							sql_centstorage.close();
						}
					} catch (SQLException e) {
						_log.error("MySQL - {}", e);
					}
				}
				break;

				/**
				 * -----------------------------------------
				 * Acknowledgment sur host et service uuid
				 * -----------------------------------------
				 * <request type="request" request="acknowledgment">
				 * 		<host id="hostId" author="user" comment="comment"/>
				 * 		<service id="serviceId" author="user" comment="comment" />
				 * </request>
				 */
			case "acknowledgment":
				// Without a configured external command the request only logs and is echoed
				// unchanged.
				if (_conf.getCentreonExternalCommand() != null) {
					Element ack;
					NagiosExternalCommand nec = new NagiosExternalCommand(_conf.getCentreonExternalCommand());

					/*
					 * Parcours l'arbre xml
					 */
					it = root.getChildren().iterator();
					String id;
					String author;
					String comment;
					while (it.hasNext()) {
						ack = (Element) it.next();

						// Get param
						id = toCommandArgument(ack.getAttributeValue("id"));
						author = toCommandArgument(ack.getAttributeValue("author"));
						comment = toCommandArgument(ack.getAttributeValue("comment"));

						// Decode uuid
						SupElementUUID seu = new SupElementUUID(id);

						// Check id valid
						if (seu.getCollectorName().equalsIgnoreCase(_conf.getCollectorPrefix())) {
							if (seu.isValid()) {
								_log.info("Acknowledge {}", id);

								if (seu.isService()) {
									nec.acknowledge_svc_problem(seu.getName(), seu.getServiceName(), author, comment);
								} else {
									// A host acknowledgment looks up the host in the shared model.
									// If its state is 0, each of its services is acknowledged
									// instead of the host.
									HostModel hm = SharedMemory.getInstance().getModel().getInstances().get(seu.getInstanceUuid()).getHost(seu.getHostUuid());
									if (hm.getCurrentState() == 0) {
										// If host is ok, send service ack
										for (ServiceModel sm : hm.getServices().values()) {
											nec.acknowledge_svc_problem(hm.getName(), sm.getName(), author, comment);
										}
									} else {
										nec.acknowledge_host_problem(seu.getName(), author, comment);
									}
								}
							} else {
								_log.error("Acknowledgement - id isn't valid {}", id);
							}
						} else {
							_log.error("Acknowledgement - id not contains collector name, request ignored {}", id);
						}
					}
				} else {
					_log.error("External commande is not configured");
				}
				break;

				/**
				 * -----------------------------------------
				 * Downtime sur host (hostId) et service (serviceId) uuid
				 * -----------------------------------------
				 * <request type="request" request="downtime">
				 * 		<host id="hostId" start_time="start" end_time="end" author="user" comment="comment"/>
				 * 		<service id="serviceId" start_time="start" end_time="end" author="user" comment="comment" />
				 * </request>
				 */
			case "downtime":
				if (_conf.getCentreonExternalCommand() != null) {
					try {
						Element dwt;
						NagiosExternalCommand nec = new NagiosExternalCommand(_conf.getCentreonExternalCommand());

						/*
						 * Parcours l'arbre xml
						 */
						it = root.getChildren().iterator();
						String id;
						String author;
						String comment;
						int start_time;
						int end_time;
						while (it.hasNext()) {
							dwt = ((Element) it.next());
							// Get param
							id = toCommandArgument(dwt.getAttributeValue("id"));
							author = toCommandArgument(dwt.getAttributeValue("author"));
							comment = toCommandArgument(dwt.getAttributeValue("comment"));
							// Missing time attributes make the call fail out of this method.
							// Non-integer values throw DataConversionException, which is caught
							// below and skips the remaining children.
							start_time = dwt.getAttribute("start_time").getIntValue();
							end_time = dwt.getAttribute("end_time").getIntValue();

							// Check is in collector
							if (id.contains(_conf.getCollectorPrefix())) {

								if (id.contains("-Host-")) {
									String search = "-Host-";
									int index = id.indexOf(search);
									// Keeps the text after the first "-Host-". For example,
									// "P1-X-Host-web01-Svc-http" becomes "web01-Svc-http", which
									// splits into host web01 and service http. A range of 1000 to
									// 4600 gives a duration of 3600.
									id = id.substring(index + search.length());
									_log.info("Downtime {}", id);

									// Check if is service or host host-svc
									if (id.contains("-Svc-")) {
										String[] split = id.split("-Svc-");
										nec.schedule_svc_downtime(split[0], split[1], start_time, end_time, end_time - start_time, true, author, comment);
									} else {
										nec.schedule_host_downtime(id, start_time, end_time, end_time - start_time, true, author, comment);
									}
								} else {
									_log.error("Downtime - id not contains is not a host or service, request ignored {}", id);
								}
							} else {
								_log.error("Downtime - id not contains collector name, request ignored {}", id);
							}
						}
					} catch (DataConversionException e) {
						_log.error("XML", e);
					}
				} else {
					_log.error("External commande is not configured");
				}
				break;
				/**
				 * -----------------------------------------
				 * Delete downtime
				 * -----------------------------------------
				 */
			case "deletedowntime":
				if (_conf.getCentreonExternalCommand() != null) {
					Element dwt;
					NagiosExternalCommand nec = new NagiosExternalCommand(_conf.getCentreonExternalCommand());

					/*
					 * Parcours l'arbre xml
					 */
					it = root.getChildren().iterator();
					String id;
					String downtimeId;
					while (it.hasNext()) {
						dwt = ((Element) it.next());

						// Get param
						downtimeId = toCommandArgument(dwt.getAttributeValue("downtimeId"));

						// Children without a downtimeId are skipped, and the loop moves on to the
						// next one.
						if (downtimeId == null || downtimeId.isEmpty()) {
							_log.error("Delete downtime - No downtime id transmited");
							continue;
						}

						// Get param
						id = toCommandArgument(dwt.getAttributeValue("id"));

						// Check is in collector
						if (id.contains(_conf.getCollectorPrefix())) {

							if (id.contains("-Host-")) {

								String search = "-Host-";
								int index = id.indexOf(search);
								// The stripped id is only logged and used to choose between host
								// and service; the deletion itself uses downtimeId alone.
								id = id.substring(index + search.length());
								_log.info("Downtime {}", id);

								// Check if is service or host host-svc
								if (id.contains("-Svc-")) {
									nec.delete_svc_downtime(downtimeId);
								} else {
									nec.delete_host_downtime(downtimeId);
								}
							} else {
								_log.error("Delete downtime - Id not contains is not a host or service, request ignored");
							}
						} else {
							_log.error("Delete downtime - Id not contains collector name, request ignored");
						}
					}
				} else {
					_log.error("External commande is not configured");
				}
				break;
			}
		}

		// Convert to xml
		String xml = Xml2Utils.toString(doc);
		return xml;
	}

	/**
	 * Fermeture du client
	 */
	public void close() {
		// Only sets the flag; run stops once its current read returns.
		_isRunning = false;
	}

	/**
	 * Remplace les fins de ligne d'un argument de commande externe (une commande par ligne)
	 */
	private static String toCommandArgument(final String value) {
		// Null stays null. Each CR or LF becomes one space, so "a\r\nb" becomes "a  b".
		return value == null ? null : value.replace('\r', ' ').replace('\n', ' ');
	}
}
