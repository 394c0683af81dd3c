/*
 * Serves a monitoring collector over SOAP. It accepts check results into the shared collector
 * model and serves that model as XML or JSON, plain or zipped. It builds XML graphs and event
 * lists from the centstorage database and RRD files, sends acknowledgements and downtimes through
 * NagiosExternalCommand, manages the routers used for SNMP peer scans, and stores PNG images in a
 * proxy directory. All shared state lives in the SharedMemory singleton and in
 * ApplicationContextListener statics. Each database method takes a pooled connection and closes it
 * in a finally block, and the result is built only from rows read before that close.
 */
package fr.pelsator.nds.ncas.webservices;

import com.google.gson.Gson;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.fenvavio.com.centreon.CentreonCLAPI;
import fr.fenvavio.com.nagios.NagiosExternalCommand;
import fr.fenvavio.com.snmp.SnmpHost;
import fr.fenvavio.com.snmp.models.SnmpIpNetToPhysicalModel.ipNetToPhysicalState;
import fr.fenvavio.com.snmp.models.SnmpMplsL3VpnModel;
import fr.fenvavio.common.Tools;
import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.lib.commons.NDSCollectorUtils;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.commons.models.BasicRawDataModel;
import fr.pelsator.nds.lib.commons.models.MultipleRawDataModel;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.ncas.RRDFetcher;
import fr.pelsator.nds.ncas.mysql.DbCentstorage;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class ApplicationWebService {

	/** Logger */
	private static final Logger _log = LoggerFactory.getLogger(ApplicationWebService.class);
	/**
	 * Shared by all instances and used by getXMLCollectorData. The constructor adds CollectorModel
	 * annotation processing to it. scanHost and the peer methods create their own XStream, so
	 * their XML does not depend on this setup.
	 */
	private static XStream xstream = new XStream(new DomDriver());
	/**
	 * Shared serializer read by getJSONCollectorData; pushMultipleRawDataWithExpirationDate builds
	 * its own local Gson instead.
	 */
	private static Gson gson = new Gson();

	/**
	 * Runs on each instantiation and reconfigures the static XStream, so CollectorModel
	 * annotations, plus any annotations autodetected while marshalling, shape the XML of
	 * getXMLCollectorData.
	 */
	public ApplicationWebService() {
		xstream.processAnnotations(CollectorModel.class);
		xstream.autodetectAnnotations(true);
	}

	/**
	 * Stores one result that expires five minutes after dateTime. It answers true whenever no
	 * exception escapes; a bad dateTime propagates as a fault rather than returning false.
	 */
	@WebMethod
	public boolean setRawData(@WebParam(name = "sourceId") String SourceID, @WebParam(name = "groupId") String GroupID, @WebParam(name = "systemId") String SystemID, @WebParam(name = "id") String ID, @WebParam(name = "name") String name, @WebParam(name = "state") int state, @WebParam(name = "dateTime") String dateTime, @WebParam(name = "output") String output,
			@WebParam(name = "perfdata") String perfdata) {
		setRawDataInStore(SourceID, GroupID, SystemID, ID, name, state, dateTime, output, perfdata);
		return true;
	}

	@WebMethod
	public boolean setRawDataWithExpirationDate(@WebParam(name = "sourceId") String SourceID, @WebParam(name = "groupId") String GroupID, @WebParam(name = "systemId") String SystemID, @WebParam(name = "id") String ID, @WebParam(name = "name") String name, @WebParam(name = "state") int state,
			@WebParam(name = "dateTime") String dateTime, @WebParam(name = "expirationTime") String expirationTime, @WebParam(name = "output") String output, @WebParam(name = "perfdata") String perfdata) {
		// output is passed twice: as the expiration output and as the normal output, so an expired
		// entry shows the same text.
		setRawDataInStore(SourceID, GroupID, SystemID, ID, name, state, dateTime, expirationTime, output, output, perfdata);
		return true;
	}

	@WebMethod
	public boolean setRawDataWithExpirationDateAndOutput(@WebParam(name = "sourceId") String SourceID, @WebParam(name = "groupId") String GroupID, @WebParam(name = "systemId") String SystemID, @WebParam(name = "id") String ID, @WebParam(name = "name") String name, @WebParam(name = "state") int state,
			@WebParam(name = "dateTime") String dateTime, @WebParam(name = "expirationTime") String expirationTime, @WebParam(name = "expirationOutput") String expirationOutput, @WebParam(name = "output") String output, @WebParam(name = "perfdata") String perfdata) {
		setRawDataInStore(SourceID, GroupID, SystemID, ID, name, state, dateTime, expirationTime, expirationOutput, output, perfdata);
		return true;
	}

	/**
	 * dateTime must match "yyyy-MM-dd HH:mm:ss z", where z is a zone name, or ZonedDateTime.parse
	 * throws DateTimeParseException. For example, a time of 10:00:00 UTC yields an expiration of
	 * 10:05:00 UTC, formatted with the same pattern.
	 */
	public static void setRawDataInStore(String SourceID, String GroupID, String SystemID, String ID, String name, int state, String dateTime, String output, String perfdata) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
		ZonedDateTime ld = ZonedDateTime.parse(dateTime, formatter);

		// The caller's dateTime string is forwarded unchanged; only the derived expiration is
		// reformatted, so both strings share one format.
		setRawDataInStore(SourceID, GroupID, SystemID, ID, name, state, dateTime, ld.plusMinutes(5).format(formatter), output, output, perfdata);
	}

	/**
	 * All store paths end here. The generic collector model is taken from SharedMemory on every
	 * call, and how the entry is merged is left to NDSCollectorUtils.
	 */
	public static void setRawDataInStore(String SourceID, String GroupID, String SystemID, String ID, String name, int state, String dateTime, String expirationDateTime, String expirationOutput, String output, String perfdata) {
		CollectorModel ncm = SharedMemory.getInstance().getGenericCollectorModel();

		NDSCollectorUtils.setRawDataInStore(ncm, SourceID, GroupID, SystemID, ID, name, state, dateTime, expirationDateTime, expirationOutput, output, perfdata);
	}

	/**
	 * The JSON is mapped onto MultipleRawDataModel, and each entry of getBasics is stored in list
	 * order through the full setter. A null list stores nothing and still answers true.
	 */
	@WebMethod
	public boolean pushMultipleRawDataWithExpirationDate(@WebParam(name = "json") String json) {
		Gson gson = new Gson();
		MultipleRawDataModel data = gson.fromJson(json, MultipleRawDataModel.class);

		if (data.getBasics() != null) {
			for (BasicRawDataModel value : data.getBasics()) {
				// Each entry's serviceId and serviceName fill the ID and name parameters of the
				// setter.
				setRawDataInStore(value.getSourceId(), value.getGroupId(), value.getSystemId(), value.getServiceId(), value.getServiceName(), value.getState(), value.getDateTime(), value.getExpirationTime(), value.getExpirationOutput(), value.getOutput(), value.getPerfdata());
			}
		}
		return true;
	}

	@WebMethod
	public String getCollectorName() {
		return SharedMemory.getInstance().getConfiguration().getCollectorName();
	}

	@WebMethod
	public long getUpdateTime() {
		return SharedMemory.getInstance().getCollectorUpdateTime();
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	@WebMethod
	public String getXMLMonitoring() {
		// Uses the model's own toXml tree, which differs from the XStream mapping returned by
		// getXMLCollectorData.
		return Xml2Utils.toString(new Document(SharedMemory.getInstance().getModel().toXml()));
	}

	@Deprecated
	@WebMethod
	public String getXMLArchitecture() {
		// Kept as an alias: returns exactly what getXMLMonitoring returns.
		return getXMLMonitoring();
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	@WebMethod
	public byte[] getZippedXMLMonitoring() throws Exception {
		// Zips the text form of the same toXml tree with Tools.zip.
		return Tools.zip(Xml2Utils.toString(SharedMemory.getInstance().getModel().toXml()));
	}

	@Deprecated
	@WebMethod
	public byte[] getZippedXMLArchitecture() throws Exception {
		return getZippedXMLMonitoring();
	}

	@WebMethod
	public String getXMLCollectorData() {
		StringWriter sw = new StringWriter();
		// CompactWriter writes the XStream mapping without indentation or line breaks, which keeps
		// the string small before optional zipping.
		xstream.marshal(SharedMemory.getInstance().getModel(), new CompactWriter(sw));

		return sw.toString();
	}

	@WebMethod
	public byte[] getZippedXMLCollectorData() throws Exception {
		// Zips exactly the string getXMLCollectorData produces, so a client unzips it to the same
		// XML.
		return Tools.zip(getXMLCollectorData());
	}

	@WebMethod
	public String getJSONCollectorData() {
		// Gson serializes the model by reflection over its fields, independent of the XStream
		// annotations.
		return gson.toJson(SharedMemory.getInstance().getModel());
	}

	@WebMethod
	public byte[] getZippedJSONCollectorData() throws Exception {
		return Tools.zip(getJSONCollectorData());
	}

	/**
	 *
	 * Get RRD XML Graph from a specified host/service
	 *
	 * @param id Host UUID
	 * @param start Start time
	 * @param end End time
	 * @param nbValues Number of values
	 * @return XML String from RRDTool
	 * @throws Exception
	 */
	@WebMethod
	public String getXMLGraph(@WebParam(name = "id") String id, @WebParam(name = "start") long start, @WebParam(name = "end") long end, @WebParam(name = "nbValues") int nbValues) throws Exception {
		// The id is parsed into a SupElementUUID that drives the metric lookup. The graph header
		// attributes echo the request values.
		SupElementUUID uuid = new SupElementUUID(id);
		Element graph = new Element("graph");
		Document reponse = new Document(graph);

		// Taken from the shared pool; the finally block returns it even when a fetch throws.
		Connection sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
		try {
			/* Préparation de l'entête XML */
			graph.setAttribute("id", id);
			graph.setAttribute("start_time", Long.toString(start));
			graph.setAttribute("end_time", Long.toString(end));
			// The step attribute carries nbValues, the requested number of values, not a time
			// interval.
			graph.setAttribute("step", Integer.toString(nbValues));

			ResultSet result = DbCentstorage.getRrdFilename(sql_centstorage, uuid);
			// Rewinds the cursor so the loop starts at the first row; this relies on DbCentstorage
			// returning a scrollable result set.
			result.beforeFirst();
			ResultSetMetaData metadata = result.getMetaData();

			while (result.next()) {
				/* Préparation du datas XML */
				Element metric = new Element("metric");
				// Column 1 is skipped. Each other non-null column becomes an attribute named by
				// its label, and null columns are left out rather than written empty.
				for (int i = 2; i <= metadata.getColumnCount(); i++) {
					if (result.getString(i) != null) {
						metric.setAttribute(metadata.getColumnLabel(i), result.getString(i));
					}
				}
				// The path is rrdPath concatenated directly with metric_id and ".rrd", so rrdPath
				// must end with a separator. For example, "base/" and metric_id 42 give
				// "base/42.rrd". RRDFetcher adds the values to the metric element.
				RRDFetcher.fetchOneMetricFileToXML(metric, SharedMemory.getInstance().getConfiguration().getRrdPath() + result.getString("metric_id") + ".rrd", start, end, nbValues);
				graph.addContent(metric);
			}
			result.close();
		} finally {
			sql_centstorage.close();
		}

		// Serialized after the connection is closed; by then the document holds every row and
		// fetched value.
		return Xml2Utils.toString(reponse);
	}

	/**
	 * Get Events from a specified Host/Service
	 *
	 * @param id Host or service UUID
	 * @param size Number of result
	 * @return XML String of all events from a specified host/service
	 * @throws Exception
	 */
	@WebMethod
	public String getXMLEventsBySize(@WebParam(name = "id") String id, @WebParam(name = "size") int size) throws Exception {
		// The UUID supplies the host and, optionally, the service for the query.
		SupElementUUID uuid = new SupElementUUID(id);
		Element events = new Element("events");

		Document reponse = new Document(events);
		Connection sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
		try {
			/* Préparation de l'entête XML */
			events.setAttribute("id", id);

			ResultSet result = null;
			// An id without a service name selects host events, otherwise service events. Both
			// queries filter with the collector prefix and are capped at size rows.
			if (uuid.getServiceName() == null) {
				result = DbCentstorage.getHostEvents(sql_centstorage, uuid, SharedMemory.getInstance().getConfiguration().getCollectorPrefix(), size);
			} else {
				result = DbCentstorage.getServiceEvents(sql_centstorage, uuid, SharedMemory.getInstance().getConfiguration().getCollectorPrefix(), size);
			}
			// A null result leaves an events element carrying only the id attribute.
			if (result != null) {
				result.beforeFirst();
				ResultSetMetaData metadata = result.getMetaData();

				while (result.next()) {
					/* Préparation du datas XML */
					Element event = new Element("event");
					// Unlike getXMLGraph, every column from 1 is kept, and nulls become empty
					// attributes, so each event has the same attribute set.
					for (int i = 1; i <= metadata.getColumnCount(); i++) {
						String value = result.getString(i);
						String column = metadata.getColumnLabel(i);
						// Only the output column is re-encoded, and only when the configuration
						// enables it. The flag is read again for every cell, so a configuration
						// change applies mid-response.
						if (SharedMemory.getInstance().getConfiguration().isCentstorage_convertToUTF8() && column.equals("output") && value != null) {
							value = Tools.toUTF8(value);
						}
						event.setAttribute(metadata.getColumnLabel(i), value == null ? "" : value);
					}
					events.addContent(event);
				}
				result.close();
			}
		} finally {
			sql_centstorage.close();
		}

		return Xml2Utils.toString(reponse);
	}

	/**
	 * Uses the same row-to-attribute conversion as getXMLEventsBySize but has no id filter, so the
	 * root element carries no id attribute.
	 */
	@WebMethod
	public String getXMLNagiosEvents(@WebParam(name = "size") int size) throws Exception {
		Element events = new Element("events");

		Document reponse = new Document(events);
		Connection sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
		try {
			// A null result yields an empty events element.
			ResultSet result = DbCentstorage.getNagiosEvents(sql_centstorage, size);
			if (result != null) {
				result.beforeFirst();
				ResultSetMetaData metadata = result.getMetaData();

				while (result.next()) {
					/* Préparation du datas XML */
					Element event = new Element("event");
					for (int i = 1; i <= metadata.getColumnCount(); i++) {
						String value = result.getString(i);
						String column = metadata.getColumnLabel(i);
						if (SharedMemory.getInstance().getConfiguration().isCentstorage_convertToUTF8() && column.equals("output") && value != null) {
							value = Tools.toUTF8(value);
						}
						event.setAttribute(metadata.getColumnLabel(i), value == null ? "" : value);
					}
					events.addContent(event);
				}
				result.close();
			}
		} finally {
			sql_centstorage.close();
		}

		return Xml2Utils.toString(reponse);
	}

	/**
	 * Get Events from a specified Host/Service during a specified period
	 *
	 * @param id Host or service UUID
	 * @param start Start time
	 * @param end End time
	 * @return XML String of all events from a specified host/service
	 * @throws Exception
	 */
	@WebMethod
	public String getXMLEventsByPeriod(@WebParam(name = "id") String id, @WebParam(name = "start") long start, @WebParam(name = "end") long end) throws Exception {
		// Builds the same document shape as getXMLEventsBySize, bounded by a time window instead
		// of a row count.
		SupElementUUID uuid = new SupElementUUID(id);
		Element events = new Element("events");

		Document reponse = new Document(events);
		Connection sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
		try {
			/* Préparation de l'entête XML */
			events.setAttribute("id", id);

			ResultSet result = null;
			// Host or service events are chosen by the presence of a service name, as in
			// getXMLEventsBySize, with start and end passed to the query.
			if (uuid.getServiceName() == null) {
				result = DbCentstorage.getHostEvents(sql_centstorage, uuid, start, end);
			} else {
				result = DbCentstorage.getServiceEvents(sql_centstorage, uuid, start, end);
			}
			if (result != null) {
				result.beforeFirst();
				ResultSetMetaData metadata = result.getMetaData();

				while (result.next()) {
					// Préparation du datas XML
					Element event = new Element("event");
					// Null cells become empty strings, and output may be re-encoded to UTF-8,
					// exactly as in the other event methods.
					for (int i = 1; i <= metadata.getColumnCount(); i++) {
						String value = result.getString(i);
						String column = metadata.getColumnLabel(i);
						if (SharedMemory.getInstance().getConfiguration().isCentstorage_convertToUTF8() && column.equals("output") && value != null) {
							value = Tools.toUTF8(value);
						}
						event.setAttribute(metadata.getColumnLabel(i), value == null ? "" : value);
					}
					events.addContent(event);
				}
				result.close();
			}
		} finally {
			sql_centstorage.close();
		}

		return Xml2Utils.toString(reponse);
	}

	/**
	 *
	 * For each metric element of the given XML, computes the date of first change and stores it as the element text
	 *
	 * @param xml XML document with metric elements (id, metric, start, end, value, precision attributes)
	 * @return The same XML document completed with the timestamps
	 * @throws Exception
	 */
	@WebMethod
	public String getFirstChangeByXML(@WebParam(name = "xml") String xml) throws Exception {
		// Metric elements are processed in parallel, and each task writes only the text of its own
		// element. The document is serialized only after shutdownAndAwaitTermination returns.
		Document doc = Xml2Utils.getDocument(xml);
		final Element metrics = doc.getRootElement();
		int proc = Runtime.getRuntime().availableProcessors();
		_log.info("getFirstChangeByXML ({} processors)", proc);

		// Création d'un pool de Thread pouvant contenir 2 thread par cpu
		ExecutorService executors = Executors.newFixedThreadPool(proc * 2);

		long debut = System.currentTimeMillis();
		// Each task captures one element, so results land on the element they were computed for.
		for (Element metric : metrics.getChildren("metric")) {
			executors.execute(new Runnable() {
				public void run() {
					try {
						// The id, metric, start, end, value and precision attributes are required.
						// If one is missing or not numeric, the task throws; the error is logged
						// and that element's text is left as it was.
						long date = getFirstChangeTimestamp(metric.getAttributeValue("id"), metric.getAttributeValue("metric"), Long.parseLong(metric.getAttributeValue("start")), Long.parseLong(metric.getAttributeValue("end")), Float.parseFloat(metric.getAttributeValue("value")), Float.parseFloat(metric.getAttributeValue("precision")));
						metric.setText(Long.toString(date));
					} catch (Exception e) {
						_log.error("WSClient", e);
					}
				}
			});
		}
		// Blocks until all tasks finish or the timeouts expire. Elements whose tasks were still
		// pending or were cancelled keep their original text in the returned XML.
		shutdownAndAwaitTermination(executors);
		_log.info("getFirstChangeByXML ({} ms)", System.currentTimeMillis() - debut);

		return Xml2Utils.toString(doc);
	}

	/**
	 * Waits up to 60 seconds, then interrupts running tasks and waits up to 60 more, so one
	 * request can block about two minutes at worst. If the calling thread is interrupted, it
	 * cancels the tasks and restores the interrupt flag.
	 */
	void shutdownAndAwaitTermination(ExecutorService pool) {
		pool.shutdown(); // Disable new tasks from being submitted
		try {
			// Wait a while for existing tasks to terminate
			if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
				pool.shutdownNow(); // Cancel currently executing tasks
				// Wait a while for tasks to respond to being cancelled
				if (!pool.awaitTermination(60, TimeUnit.SECONDS)) System.err.println("Pool did not terminate");
			}
		} catch (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			pool.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}

	/**
	 *
	 * Get Date of first change by a value from RRD file on a specified host or service
	 *
	 * @param id Host UUID
	 * @param metric Metric name
	 * @param start Start time
	 * @param end End time
	 * @param value Value where detect a change
	 * @param precision Accepted error from the value
	 * @return Timestamp of first change
	 * @throws Exception
	 */
	@WebMethod
	public long getFirstChangeTimestamp(@WebParam(name = "id") String id, @WebParam(name = "metric") String metric, @WebParam(name = "start") long start, @WebParam(name = "end") long end, @WebParam(name = "value") float value, @WebParam(name = "precision") float precision)
			throws Exception {
		// The id parsed here, together with the metric name, selects a single RRD file.
		SupElementUUID uuid = new SupElementUUID(id);
		long retour = -1;

		Connection sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
		try {
			String filename = DbCentstorage.getRrdFilename(sql_centstorage, uuid, metric);
			// -2 means there is no usable file: no name, an empty name, or only the ".rrd" suffix
			// with nothing before it.
			if (filename == null || filename.isEmpty() || filename.equals(".rrd")) {
				retour = -2;
			} else {
				// The path is built by plain concatenation with rrdPath, as in getXMLGraph. The
				// returned timestamp comes from RRDFetcher.
				retour = RRDFetcher.getFirstDateChangeOnPeriod(SharedMemory.getInstance().getConfiguration().getRrdPath() + filename, start, end, value, precision);
			}
		} finally {
			sql_centstorage.close();
		}

		return retour;
	}

	/**
	 * Acknownledge a specified host or service
	 * 
	 *
	 * @param host
	 * @param service
	 * @param author
	 * @param comment
	 */
	@WebMethod
	public String acknowledge(@WebParam(name = "host") String host, @WebParam(name = "service") String service, @WebParam(name = "author") String author, @WebParam(name = "comment") String comment) {
		// Answers "OK" when the external command reports success and "NOK" otherwise, including
		// when host is empty.
		String retour = "NOK";
		NagiosExternalCommand nec = new NagiosExternalCommand(SharedMemory.getInstance().getConfiguration().getCentreonExternalCommand());

		if (!host.isEmpty()) {
			// A non-empty service acknowledges that service on the host; an empty service
			// acknowledges the host itself.
			if (!service.isEmpty()) {
				if (nec.acknowledge_svc_problem(host, service, author, comment)) {
					return "OK";
				}
			} else {
				if (nec.acknowledge_host_problem(host, author, comment)) {
					return "OK";
				}
			}
		}
		return retour;
	}

	/**
	 * Acknownledge a specified host or service with a UUID
	 * 
	 *
	 * @param id
	 * @param author
	 * @param comment
	 */
	@WebMethod
	public String acknowledgeUUID(@WebParam(name = "id") String id, @WebParam(name = "author") String author, @WebParam(name = "comment") String comment) {
		String retour = "NOK";
		SupElementUUID uuid = new SupElementUUID(id);
		NagiosExternalCommand nec = new NagiosExternalCommand(SharedMemory.getInstance().getConfiguration().getCentreonExternalCommand());
		// The UUID type picks the command, and the host and service names come from the parsed
		// UUID. Any other type is logged and answers "NOK".
		switch (uuid.getType()) {
		case HOST:
			_log.info("Acknowledge Host by UUID : {}", uuid.getUuid());
			if (nec.acknowledge_host_problem(uuid.getName(), author, comment)) {
				return "OK";
			}
			break;
		case SERVICE:
			_log.info("Acknowledge Service by UUID : {}", uuid.getUuid());
			if (nec.acknowledge_svc_problem(uuid.getName(), uuid.getServiceName(), author, comment)) {
				return "OK";
			}
			break;
		default:
			_log.error("Unable to acknownledge by UUID : {}", uuid.getUuid());
			break;
		}
		return retour;

	}

	/**
	 * Downtime a specified host or service
	 * 
	 *
	 * @param host
	 * @param service
	 * @param start
	 * @param end
	 * @param author
	 * @param comment
	 */
	@WebMethod
	public String downtime(@WebParam(name = "host") String host, @WebParam(name = "service") String service, @WebParam(name = "start") long start, @WebParam(name = "end") long end, @WebParam(name = "author") String author, @WebParam(name = "comment") String comment) {
		// "OK" or "NOK" as in acknowledge. start and end are passed through in whatever unit the
		// command expects.
		String retour = "NOK";
		NagiosExternalCommand nec = new NagiosExternalCommand(SharedMemory.getInstance().getConfiguration().getCentreonExternalCommand());

		if (!host.isEmpty()) {
			if (!service.isEmpty()) {
				// The duration argument is end minus start; for example, start 1000 and end 4600
				// give 3600.
				if (nec.schedule_svc_downtime(host, service, start, end, end - start, true, author, comment)) {
					return "OK";
				}
			} else {
				// A host downtime goes through the propagating host command rather than a plain
				// host downtime.
				if (nec.schedule_and_propagate_host_downtime(host, start, end, end - start, true, author, comment)) {
					return "OK";
				}
			}
		}
		return retour;
	}

	/**
	 * Downtime a specified UUID host or service
	 * 
	 *
	 * @param id
	 * @param start
	 * @param end
	 * @param author
	 * @param comment
	 */
	@WebMethod
	public String downtimeUUID(@WebParam(name = "id") String id, @WebParam(name = "start") long start, @WebParam(name = "end") long end, @WebParam(name = "author") String author, @WebParam(name = "comment") String comment) {
		String retour = "NOK";
		SupElementUUID uuid = new SupElementUUID(id);
		NagiosExternalCommand nec = new NagiosExternalCommand(SharedMemory.getInstance().getConfiguration().getCentreonExternalCommand());
		switch (uuid.getType()) {
		case HOST:
			_log.info("Downtime Host by UUID : {}", uuid.getUuid());
			// Same derivation as downtime: the name comes from the UUID, and the duration is end
			// minus start.
			if (nec.schedule_and_propagate_host_downtime(uuid.getName(), start, end, end - start, true, author, comment)) {
				return "OK";
			}
			break;
		case SERVICE:
			_log.info("Downtime Service by UUID : {}", uuid.getUuid());
			if (nec.schedule_svc_downtime(uuid.getName(), uuid.getServiceName(), start, end, end - start, true, author, comment)) {
				return "OK";
			}
			break;
		default:
			_log.error("Unable to downtime by UUID : {}", uuid.getUuid());
			break;
		}
		return retour;

	}

	/**
	 * Remove downtime of a specified host or service
	 * 
	 *
	 * @param host
	 * @param service
	 * @param downtimeId
	 */
	@WebMethod
	public String deleteDowntime(@WebParam(name = "host") String host, @WebParam(name = "service") String service, @WebParam(name = "downtimeId") String downtimeId) {
		String retour = "NOK";
		NagiosExternalCommand nec = new NagiosExternalCommand(SharedMemory.getInstance().getConfiguration().getCentreonExternalCommand());

		// host and service only choose between the host and service delete commands; the command
		// itself receives only downtimeId.
		if (!host.isEmpty()) {
			if (!service.isEmpty()) {
				if (nec.delete_svc_downtime(downtimeId)) {
					return "OK";
				}
			} else {
				if (nec.delete_host_downtime(downtimeId)) {
					return "OK";
				}
			}
		}
		return retour;
	}

	/**
	 * Remove downtime of a specified UUID host or service
	 * 
	 *
	 * @param id
	 * @param downtimeId
	 */
	@WebMethod
	public boolean deleteDowntimeUUID(@WebParam(name = "id") String id, @WebParam(name = "downtimeId") String downtimeId) {
		// Returns the command's boolean directly instead of "OK"/"NOK". UUID types other than host
		// or service give false.
		SupElementUUID uuid = new SupElementUUID(id);
		boolean retour = false;

		NagiosExternalCommand nec = new NagiosExternalCommand(SharedMemory.getInstance().getConfiguration().getCentreonExternalCommand());

		switch (uuid.getType()) {
		case HOST:
			_log.info("Downtime Host by UUID : {}", uuid.getUuid());
			retour = nec.delete_host_downtime(downtimeId);
			break;
		case SERVICE:
			_log.info("Downtime Service by UUID : {}", uuid.getUuid());
			retour = nec.delete_svc_downtime(downtimeId);
			break;
		default:
			_log.error("Unable to downtime by UUID : {}", uuid.getUuid());
			break;
		}
		return retour;
	}

	@WebMethod
	public boolean getOverallStatus() throws Exception {
		return false;
	}

	/**
	 * Export Centreon configuration
	 * 
	 * @throws Exception
	 */
	@WebMethod
	public String exportCentreonConfiguration() throws Exception {
		ConfigurationModel conf = SharedMemory.getInstance().getConfiguration();

		// A new CLAPI client is built from the configured binary path, user, password and SHA1
		// flag on every call, so configuration changes take effect at once.
		CentreonCLAPI cc = new CentreonCLAPI(conf.getClapi_binPath(), conf.getClapi_user(), conf.getClapi_password(), conf.isClapi_useSHA1());

		return cc.exportCFG();

	}

	/**
	 * Scan a specified host
	 * 
	 * @throws IOException
	 */
	@WebMethod
	public String scanHost(String address, int port, String community, int version) throws IOException {
		_log.info("Request scan : " + address + " - " + port + " v" + version);
		// Runs the default full scan, then serializes the whole SnmpHost object with a fresh
		// XStream.
		SnmpHost sh = new SnmpHost(address, port, community, version);
		sh.scanHost();

		XStream xstream = new XStream(new DomDriver());
		return xstream.toXML(sh);
	}

	/**
	 * Add a router to the peer scan list if it is reachable by SNMP
	 * 
	 * @throws IOException
	 */
	@WebMethod
	public String addRouterForPeerScan(String address, int port, String community, int version) throws IOException {
		_log.info("addRouterForPeerScan : " + address + " - " + port + " v" + version);
		SnmpHost sh = new SnmpHost(address, port, community, version);
		// Every scan flag is false; afterwards only isReachableBySnmp is read from the result.
		sh.scanHost(false, false, false, false, false, false, false, false, false, false);

		if (sh.isReachableBySnmp) {
			// The router is registered under its address together with the scanned host object.
			ApplicationContextListener.getRouterScanController().addRouterForPeerScan(address, sh);
			return "SNMP OK - Router is added to the scan list";
		} else {
			return "ERREUR - SNMP is not available on this host";
		}
	}

	@WebMethod
	public String delRouterForPeerScan(String address) throws IOException {
		_log.info("delRouterForPeerScan : " + address);
		return ApplicationContextListener.getRouterScanController().delRouterForPeerScan(address);
	}

	@WebMethod
	public String getStatusForPeer(String address) throws IOException {
		_log.info("getStatusForPeer : " + address);

		// Routers are checked in the map's iteration order, and the first whose ipNetToPhysical
		// table contains the address supplies the answer. The method answers null when none does.
		for (Map.Entry<String, SnmpHost> peer : ApplicationContextListener.getRouterScanController().getRouterListForPeerScan().entrySet()) {
			if (peer.getValue() != null && peer.getValue().ipNetToPhysical != null && peer.getValue().ipNetToPhysical.containsKey(address)) {
				XStream xstream = new XStream(new DomDriver());

				return xstream.toXML(peer.getValue().ipNetToPhysical.get(address));
			}
		}
		return null;
	}

	@WebMethod
	public String getNagiosStatusForPeer(String address) throws IOException {
		_log.info("getStatusForPeer : " + address);

		for (Map.Entry<String, SnmpHost> peer : ApplicationContextListener.getRouterScanController().getRouterListForPeerScan().entrySet()) {
			if (peer.getValue() != null && peer.getValue().ipNetToPhysical != null && peer.getValue().ipNetToPhysical.containsKey(address)) {
				// Gives a plugin-style answer: a reachable state gives OK, any other known state
				// gives CRITICAL, a missing state gives CRITICAL with its own text, and an address
				// that is not found gives UNKNOWN.
				if (peer.getValue().ipNetToPhysical.get(address).ipNetToPhysicalState == ipNetToPhysicalState.reachable) {
					return "OK - Peer is " + peer.getValue().ipNetToPhysical.get(address).ipNetToPhysicalState.name();
				} else if (peer.getValue().ipNetToPhysical.get(address).ipNetToPhysicalState != null) {
					return "CRITICAL - Peer is " + peer.getValue().ipNetToPhysical.get(address).ipNetToPhysicalState.name();
				} else {
					return "CRITICAL - Peer founded but no status for this peer";
				}

			}
		}
		return "UNKNOWN - Peer " + address + " not found";
	}

	@WebMethod
	public String getRoutesForPeer(String vrf, String address) throws IOException {
		_log.info("getRoutesForPeer : " + address);

		for (Map.Entry<String, SnmpHost> peer : ApplicationContextListener.getRouterScanController().getRouterListForPeerScan().entrySet()) {
			// The lookup has two levels, VRF name and then peer address; the first router holding
			// both supplies the routes, otherwise the method answers null.
			if (peer.getValue().mplsV3VpnModel != null && peer.getValue().mplsV3VpnModel.containsKey(vrf) && peer.getValue().mplsV3VpnModel.get(vrf).containsKey(address)) {
				XStream xstream = new XStream(new DomDriver());

				return xstream.toXML(peer.getValue().mplsV3VpnModel.get(vrf).get(address));
			}
		}

		return null;
	}

	@WebMethod
	public String getNagiosRoutesForPeer(String vrf, String address) throws IOException {
		_log.info("getRoutesForPeer : " + address);

		for (Map.Entry<String, SnmpHost> peer : ApplicationContextListener.getRouterScanController().getRouterListForPeerScan().entrySet()) {
			if (peer.getValue().mplsV3VpnModel != null && peer.getValue().mplsV3VpnModel.containsKey(vrf) && peer.getValue().mplsV3VpnModel.get(vrf).containsKey(address)) {

				StringBuilder sb = new StringBuilder();
				// Writes one line per route, such as "R (P)" for route key R learned by protocol
				// P.
				for (Map.Entry<String, SnmpMplsL3VpnModel> r : peer.getValue().mplsV3VpnModel.get(vrf).get(address).entrySet()) {
					sb.append(r.getKey() + " (" + r.getValue().mplsL3VpnVrfRteInetCidrProto.name() + ")\n");
				}

				return sb.toString();
			}
		}

		return "UNKNOWN - Peer " + address + " in vrf " + vrf + " not found";
	}

	@WebMethod
	public void pushImageToProxy(@WebParam(name = "name") String name, @WebParam(name = "image") byte[] image) throws Exception {
		// An empty or null name or image is rejected with an exception before anything touches the
		// disk.
		if (name == null || name.isEmpty()) {
			_log.error("Name is null or empty");
			throw new Exception("Name can't be empty or null");
		} else {
			if (image == null || image.length == 0) {
				_log.error("Image {} is null or empty", name);
				throw new Exception("Image can't be empty or null");
			} else {
				// Both paths are canonicalized, so ".." segments and links are resolved before the
				// comparison. A name such as "../x.png" resolves outside baseDir and is rejected,
				// as is a name resolving to the directory itself.
				File baseDir = new File(ApplicationContextListener.getImageProxyDir() + File.separator).getCanonicalFile();
				File file = new File(ApplicationContextListener.getImageProxyDir() + File.separator + name);
				File canonicalFile = file.getCanonicalFile();
				if (!canonicalFile.toPath().startsWith(baseDir.toPath()) || canonicalFile.toPath().equals(baseDir.toPath())) {
					_log.error("Image name {} is outside of the image proxy directory", name);
					throw new Exception("Invalid image name");
				}
				// An existing file that cannot be written is refused before any directory is
				// created.
				if (file.exists() && !file.canWrite()) {
					throw new Exception("Unable to write file");
				}

				// Missing subdirectories in the name are created first; for example, "a/b.png"
				// creates "a".
				file.getParentFile().mkdirs();

				InputStream is = new ByteArrayInputStream(image);
				// The bytes are decoded and always written back as PNG, whatever their incoming
				// format or the extension in the name.
				BufferedImage newBi = ImageIO.read(is);
				ImageIO.write(newBi, "png", file);
			}
		}
	}
}
