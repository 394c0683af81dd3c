/*
 * Serves a JAX-RS resource under /ncas that reports collector state, reads event history and RRD
 * metric series for monitored elements, sends acknowledgements and downtimes through an
 * external-command object, stores pushed images and raw check results, and exports monthly traffic
 * workbooks. Read endpoints borrow one JDBC connection from the application context per request,
 * walk scrollable result sets, and close the connection in a finally block. Write endpoints parse
 * the request id into a SupElementUUID, accept it only when its collector name matches the
 * configured prefix and it reports valid, cache a model in SharedMemory, then branch on host or
 * service type.
 */
package fr.pelsator.nds.ncas.webservices.rest;

import fr.fenvavio.com.nagios.NagiosExternalCommand;
import fr.pelsator.nds.lib.commons.NDSCollectorUtils;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.commons.models.BasicRawDataModel;
import fr.pelsator.nds.lib.commons.models.MultipleRawDataModel;
import fr.pelsator.nds.lib.ncas.models.AcknowledgeModel;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.DowntimeModel;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.ServiceModel;
import fr.pelsator.nds.lib.rest.ncas.AcknowledgeQuery;
import fr.pelsator.nds.lib.rest.ncas.DeleteDowntimeQuery;
import fr.pelsator.nds.lib.rest.ncas.DowntimeQuery;
import fr.pelsator.nds.lib.rest.ncas.Event;
import fr.pelsator.nds.lib.rest.ncas.EventQuery;
import fr.pelsator.nds.lib.rest.ncas.EventsQuery;
import fr.pelsator.nds.lib.rest.ncas.EventsResponse;
import fr.pelsator.nds.lib.rest.ncas.GraphMetricResponse;
import fr.pelsator.nds.lib.rest.ncas.GraphQuery;
import fr.pelsator.nds.lib.rest.ncas.GraphResponse;
import fr.pelsator.nds.lib.rest.ncas.GraphsQuery;
import fr.pelsator.nds.lib.rest.ncas.GraphsResponse;
import fr.pelsator.nds.lib.rest.ncas.StatusResponse;
import fr.pelsator.nds.ncas.RRDFetcher;
import fr.pelsator.nds.ncas.mysql.DbCentstorage;
import fr.pelsator.nds.ncas.session.SharedMemory;
import fr.pelsator.nds.ncas.web.context.ApplicationContextListener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.sourceforge.jrrd.RRDException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xddf.usermodel.PresetColor;
import org.apache.poi.xddf.usermodel.XDDFColor;
import org.apache.poi.xddf.usermodel.XDDFLineProperties;
import org.apache.poi.xddf.usermodel.XDDFNoFillProperties;
import org.apache.poi.xddf.usermodel.XDDFShapeProperties;
import org.apache.poi.xddf.usermodel.XDDFSolidFillProperties;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.DisplayBlanks;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.MarkerStyle;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFChartLegend;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFDateAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFLineChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/ncas")
public class NCASWebRessource {
    private static final Logger _log = LoggerFactory.getLogger(NCASWebRessource.class);
    
    /**
     * Both fields are read from the SharedMemory singleton on every call, so the response reflects
     * the collector state at request time rather than any value held by this resource.
     */
    @GET
	@Path("/status")
	@Produces(MediaType.APPLICATION_JSON)
	public Response status() throws IOException {
        StatusResponse response = new StatusResponse();
        response.setActive(SharedMemory.getInstance().getCollectorStatus());
        response.setPrefix(SharedMemory.getInstance().getConfiguration().getCollectorPrefix());
        return Response.ok(response).build();
    }
    
    /**
     * Hands the whole in-memory model to the JAX-RS provider for JSON serialization; nothing is
     * copied or filtered here.
     */
    @GET
	@Path("/monitoring")
	@Produces(MediaType.APPLICATION_JSON)
	public Response monitoring() {
        return Response.ok(SharedMemory.getInstance().getModel()).build();
    }
    
    /**
     * Runs every query in the request against one connection and merges all rows into a single map
     * keyed by event timestamp. Two events with the same ctime, even from different queries,
     * collapse to the last one read. Any SQLException aborts the whole request with a 500 and
     * discards rows already gathered.
     */
    @POST
	@Path("/events")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response events(EventsQuery eventsQuery) throws IOException {
        EventsResponse eventsResponse = new EventsResponse();

        Connection sql_centstorage = null;
        try
        {
            
            sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();

            for (EventQuery q : eventsQuery.queries ) {
                ResultSet result = null;
                // A size of -1 selects the time-window lookup; any other size goes to the
                // prefix-scoped lookup with that size as its limit, e.g. size 50 passes 50. In the
                // window branch both start and end must differ from -1, otherwise result stays
                // null and the query adds nothing.
                if (q.getSize() != -1) {
                    // A null service name marks the uuid as a host element, so host events are
                    // read; any non-null name reads that service's events.
                    if (q.getUuid().getServiceName() == null) {
                        result = DbCentstorage.getHostEvents(sql_centstorage, q.getUuid(), SharedMemory.getInstance().getConfiguration().getCollectorPrefix(), q.getSize());
                    } else {
                        result = DbCentstorage.getServiceEvents(sql_centstorage, q.getUuid(), SharedMemory.getInstance().getConfiguration().getCollectorPrefix(), q.getSize());
                    }
                } else {
                    if (q.getStart() != -1 && q.getEnd() != -1) {
                        if (q.getUuid().getServiceName() == null) {
                            result = DbCentstorage.getHostEvents(sql_centstorage, q.getUuid(), q.getStart(), q.getEnd());
                        } else {
                            result = DbCentstorage.getServiceEvents(sql_centstorage, q.getUuid(), q.getStart(), q.getEnd());
                        }
                    }
                }
                
                // Fill the table query
                if (result != null) {
                    // Rewinding before the loop relies on DbCentstorage returning a scrollable
                    // result set; the cursor is then at the first row when next() is called.
                    result.beforeFirst();

                    while (result.next()) {
                        Event event = new Event();
                        // The ctime read here is also the map key used below, so the column must
                        // hold a value unique per event to avoid overwrites.
                        event.ctime = result.getLong("timstamp");
                        event.status = result.getInt("status");
                        event.output = result.getString("output");
                        event.notification_cmd = result.getString("notification_cmd");
                        event.notification_contact = result.getString("notification_contact");
                        event.type = result.getInt("type");
                        event.retry = result.getInt("retry");
                        event.msg_type = result.getInt("msg_type");
                        eventsResponse.events.put(event.ctime, event);    
                    }
                    // Each per-query result set is closed before the next query runs, so at most
                    // one is open on the shared connection at a time.
                    result.close();
                }
            }
        }
        catch (SQLException e)
        {
            _log.error("MySQL", e);
            return Response.serverError().build();
        }
        finally {
            // This close runs on both the success path and the 500 return above; a failure to
            // close is only logged and does not change the response already chosen.
            try {
                if (sql_centstorage != null)
                    sql_centstorage.close();
            } catch (SQLException e) {
                _log.error("MySQL", e);
            }
        }

        return Response.ok(eventsResponse).build();
    }
    
    /**
     * Appends one GraphResponse per query before touching the database, so output order matches
     * input order and a query with no metric rows still yields an empty entry. Each metric row
     * supplies name, id and threshold columns from the database, and its values come from an RRD
     * file named after metric_id. An RRDException on one metric is logged and the loop continues;
     * SQLException or IOException aborts with a 500.
     */
    @POST
	@Path("/graphs")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
    public Response graphs(GraphsQuery graphsQuery) throws IOException  {
        GraphsResponse graphsResponse = new GraphsResponse();
        
        _log.debug("Graphs REST method. Queries count : " + graphsQuery.queries.size());
        System.out.println("Graphs REST method. Queries count : " + graphsQuery.queries.size());

        Connection sql_centstorage = null;
        try {        
            sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();
            
            for (GraphQuery q : graphsQuery.queries ) {
                GraphResponse gr = new GraphResponse();
                graphsResponse.queries.add(gr);
                
                _log.debug("Graph from {} to {}", q.start, q.end);
                
                ResultSet result = null;
                // The third argument is passed as true here and in addPeriodToSheet, so both paths
                // read metric rows the same way.
                result = DbCentstorage.getRrdFilename(sql_centstorage, q.uuid, true);

                // The first pass only probes whether any row exists so the empty case can be
                // logged; the second beforeFirst resets the cursor so the loop below still sees
                // the first row.
                result.beforeFirst();
                if (!result.next()) {
                    _log.debug("Graph - No result on the second command");
                }

                result.beforeFirst();
                while (result.next()) {
                    GraphMetricResponse gmr = new GraphMetricResponse();
                    gmr.metric_name = result.getString("metric_name");
                    gmr.metric_id = result.getInt("metric_id");
                    gmr.min = result.getDouble("min");
                    gmr.max = result.getDouble("max");
                    gmr.warn = result.getDouble("warn");
                    gmr.crit = result.getDouble("crit");

                    // The metric is added to the response before its values are fetched, so an RRD
                    // failure leaves it listed with thresholds but without values set by this
                    // call.
                    gr.metrics.add(gmr);
                    
                    _log.debug("Graph {}", q.uuid.getUuid() + " - " + result.getString("metric_id"));
                    try {
                        // The file path is plain concatenation of the configured RRD path, the
                        // metric id and ".rrd"; with a path of "rrd/" and id 42 it becomes
                        // "rrd/42.rrd", so the configured path has to carry its own trailing
                        // separator. The query's start, end and step are passed unchanged.
                        gmr.values = RRDFetcher.fetchOneMetricFile(SharedMemory.getInstance().getConfiguration().getRrdPath() + result.getString("metric_id") + ".rrd", q.start, q.end, q.step);
                    } catch (RRDException e) {
                        _log.error("RRD Fail : {}", q.uuid.getUuid());
                        _log.error("         : {} to {}", q.start, q.end);
                        _log.error("         : {}", e.getMessage());
                    }
                }
                result.close();
            }

        } catch (SQLException e) {
            _log.error("Graphs MySQL", e);
            return Response.serverError().build();
        } catch (IOException e) {
            _log.error("Graphs", e);
            return Response.serverError().build();
        } finally {
            try {
                if (sql_centstorage != null)
                    sql_centstorage.close();
            } catch (SQLException e) {
                _log.error("MySQL - {}", e);
            }
        }

        return Response.ok(graphsResponse).build();
    }
    
    /**
     * Returns 500 when no external command is configured, 400 when the id names another collector
     * or is not valid, and 200 otherwise. The cache entry is written before dispatching, so it is
     * kept and 200 is returned even when the element type matches neither branch.
     */
    @POST
    @Path("/acknowledge")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response acknowledge(AcknowledgeQuery ack) {
        if (SharedMemory.getInstance().getConfiguration().getCentreonExternalCommand() == null) {
            return Response.status(500, "External command isn't configured").build();
        }
        
        SupElementUUID seu = new SupElementUUID(ack.getId());

        NagiosExternalCommand nec = new NagiosExternalCommand(SharedMemory.getInstance().getConfiguration().getCentreonExternalCommand());
        
        // The collector name is compared case-insensitively against the configured prefix before
        // validity is checked, so an id for another collector gets the "ignored" message even if
        // it is also malformed.
        if (seu.getCollectorName().equalsIgnoreCase(SharedMemory.getInstance().getConfiguration().getCollectorPrefix())) {
            if (seu.isValid()) {
                _log.info("Acknowledge {}", ack.getId());

                // Save into cache
                AcknowledgeModel am = new AcknowledgeModel(
                    seu.getUuid(), 
                    seu.getName(), 
                    seu.getServiceName(), 
                    ack.getAuthor(), 
                    ack.getComment(), 
                    ZonedDateTime.now());
                // Keyed by element uuid, so a newer acknowledgement for the same element replaces
                // the cached one; the timestamp is taken when the request is handled.
                SharedMemory.getInstance().getCachedAcknowledgedUuids().put(seu.getUuid(), am);
                                
                // Find hosts or service and insert ack
                switch (seu.getType()) {
                    case HOST :
                        _log.info("Acknowledge Host by UUID : {}", seu.getUuid());
                        // The chained lookup expects both the instance uuid and the host uuid from
                        // the parsed id to be present in the live model.
                        HostModel hm = SharedMemory.getInstance().getModel().getInstances().get(seu.getInstanceUuid()).getHost(seu.getHostUuid());

                        // Host up: acknowledge its services, otherwise the host itself
                        if (hm.getCurrentState() == 0) {
                            // Every service of an up host is acknowledged regardless of each
                            // service's own state, using the model's host name; e.g. a host in
                            // state 0 with three services sends three service acknowledgements and
                            // none for the host. The host branch below uses the name parsed from
                            // the id instead.
                            for (ServiceModel sm : hm.getServices().values()) {
                                nec.acknowledge_svc_problem(
                                    hm.getName(),
                                    sm.getName(), 
                                    ack.getAuthor(), 
                                    ack.getComment());
                            }
                        } else {
                            nec.acknowledge_host_problem(
                                seu.getName(), 
                                ack.getAuthor(), 
                                ack.getComment());
                        }
                        break;
                    case SERVICE :
                        _log.info("Acknowledge Service by UUID : {}", seu.getUuid());
                        // Acknowledge service
                        nec.acknowledge_svc_problem(
                            seu.getName(), 
                            seu.getServiceName(), 
                            ack.getAuthor(), 
                            ack.getComment());
                        break;
                    // Unlike downtime and delete, an unmatched type is only logged here; the
                    // method still returns 200 below.
                    default :
                    _log.error("Unable to acknownledge by UUID : {}", seu.getUuid());
                        break;
                }
                
                return Response.ok().build();
            } else {
                _log.error("Acknowledgement - id isn't valid {}", ack.getId());
                return Response.status(400, "Id isn't valid " + ack.getId()).build();
            }
        } else {
            _log.error("Acknowledgement - id not contains collector name, request ignored {}", ack.getId());
            return Response.status(400, "Id not contains collector name, request ignored " + ack.getId()).build();
        }
    }
    
    /**
     * Follows the same gating as acknowledge: 500 without an external command, 400 for a foreign
     * or invalid id. Start and end are epoch seconds; the cached model converts them to the JVM's
     * default zone, while the command receives the raw seconds plus a duration of end minus start,
     * e.g. start 1000 and end 4600 give 3600.
     */
    @POST
    @Path("/downtime")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response downtime(DowntimeQuery dq) {
        if (SharedMemory.getInstance().getConfiguration().getCentreonExternalCommand() == null) {
            return Response.status(500, "External command isn't configured").build();
        }
        
        SupElementUUID seu = new SupElementUUID(dq.getId());

        NagiosExternalCommand nec = new NagiosExternalCommand(SharedMemory.getInstance().getConfiguration().getCentreonExternalCommand());
        
        if (seu.getCollectorName().equalsIgnoreCase(SharedMemory.getInstance().getConfiguration().getCollectorPrefix())) {
            if (seu.isValid()) {
                _log.info("Downtime {}", dq.getId());

                // Save into cache

                DowntimeModel dm = new DowntimeModel(
                    seu.getUuid(), 
                    seu.getName(), 
                    seu.getServiceName(), 
                    dq.getAuthor(), 
                    dq.getComment(), 
                    ZonedDateTime.now(), 
                    ZonedDateTime.ofInstant(Instant.ofEpochSecond(dq.getStart()), ZoneId.systemDefault()), 
                    ZonedDateTime.ofInstant(Instant.ofEpochSecond(dq.getEnd()), ZoneId.systemDefault()), 
                    "");

                // The downtime is cached before the type switch, so the 400 returned for an
                // unmatched type leaves the cached entry in place; the empty last argument is
                // stored as given.
                SharedMemory.getInstance().getCachedDowntimeUuids().put(seu.getUuid(), dm);
                                
                // Find hosts or service and schedule downtime
                switch (seu.getType()) {
                    case HOST :
                        _log.info("Downtime Host by UUID : {}", seu.getUuid());
                        // Passes true as the fixed flag, as in the service branch, together with
                        // the same start, end and computed duration.
                        nec.schedule_and_propagate_host_downtime(
                            seu.getName(),
                            dq.getStart(),
                            dq.getEnd(),
                            dq.getEnd() - dq.getStart(),
                            true,
                            dq.getAuthor(),
                            dq.getComment());
                        break;
                    case SERVICE :
                        _log.info("Downtime Service by UUID : {}", seu.getUuid());
                        // Schedule service downtime
                        nec.schedule_svc_downtime(
                            seu.getName(),
                            seu.getServiceName(),
                            dq.getStart(),
                            dq.getEnd(),
                            dq.getEnd() - dq.getStart(),
                            true, // fixed
                            dq.getAuthor(),
                            dq.getComment());
                        break;
                    default :
                        _log.error("Unable to downtime by UUID : {}", seu.getUuid());
                        return Response.status(400, "Unable to downtime by UUID : " + seu.getUuid()).build();
                }

                return Response.ok().build();
            } else {
                _log.error("Downtime - id isn't valid {}", dq.getId());
                return Response.status(400, "Id isn't valid " + dq.getId()).build();
            }
        } else {
            _log.error("Downtime - id not contains collector name, request ignored {}", dq.getId());
            return Response.status(400, "Id not contains collector name, request ignored " + dq.getId()).build();
        }
    }
    
    /**
     * Unlike acknowledge and downtime, nothing is cached or removed from cache here. The parsed id
     * only gates the request and picks the host or service command; the downtime id from the
     * request body is passed through unchanged.
     */
    @POST
    @Path("/deletedowntime")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deletedowntime(DeleteDowntimeQuery ddq) {
        if (SharedMemory.getInstance().getConfiguration().getCentreonExternalCommand() == null) {
            return Response.status(500, "External command isn't configured").build();
        }
        
        SupElementUUID seu = new SupElementUUID(ddq.getId());

        NagiosExternalCommand nec = new NagiosExternalCommand(SharedMemory.getInstance().getConfiguration().getCentreonExternalCommand());
        
        if (seu.getCollectorName().equalsIgnoreCase(SharedMemory.getInstance().getConfiguration().getCollectorPrefix())) {
            if (seu.isValid()) {
                // Find hosts or service and delete downtime
                switch (seu.getType()) {
                    case HOST :
                        _log.info("Delete downtime id : {}", ddq.getDowntimeId());
                        nec.delete_host_downtime(ddq.getDowntimeId());
                        break;
                    case SERVICE :
                        _log.info("Delete downtime id : {}", ddq.getDowntimeId());
                        nec.delete_svc_downtime(ddq.getDowntimeId());
                        break;
                    default :
                        _log.error("Unable to delete downtime id : {}", ddq.getDowntimeId());
                        return Response.status(400, "Unable to delete downtime id : " + ddq.getDowntimeId()).build();
                }

                return Response.ok().build();
            } else {
                _log.error("Delete downtime - id isn't valid {}", ddq.getId());
                return Response.status(400, "Id isn't valid " + ddq.getId()).build();
            }
        } else {
            _log.error("Delete downtime - id not contains collector name, request ignored {}", ddq.getId());
            return Response.status(400, "Id not contains collector name, request ignored " + ddq.getId()).build();
        }
    }  
    
    @GET
    @Path("/exportTrafficExcel/{host}/{service}")
    @Produces({"application/force-download"})
    public Response exportRawGraph(@PathParam("host") String host, @PathParam("service") String service) {
        // Setting headless mode lets AWT-backed work such as column auto-sizing run on a server
        // without a display; it changes a JVM-wide property, not just this request.
        System.setProperty("java.awt.headless", "true");
        
        _log.info("Export RAW Graph data of service {} on host {}", service, host);
        
        Connection sql_centstorage = null;
        try {
            sql_centstorage = ApplicationContextListener.getSqlCentstorage().getConnection();

            XSSFWorkbook wb = new XSSFWorkbook(XSSFWorkbookType.XLSX);
            
            // Form the SupElementUUID
            SupElementUUID seu = new SupElementUUID(SharedMemory.getInstance().getConfiguration().getCollectorPrefix(),"1", host, service);
            
            // Set Start
            ZonedDateTime start = ZonedDateTime.now().minusMonths(3).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
            ZonedDateTime end = start.plusMonths(1).minusSeconds(1);

            while (end.isBefore(ZonedDateTime.now())) {
                // Sheets are named by the month's full display name in the default locale; three
                // consecutive months give distinct names, which createSheet requires.
                addPeriodToSheet(sql_centstorage, wb, start.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()), seu, start, end);
                start = start.plusMonths(1);
                end = start.plusMonths(1).minusSeconds(1);
            }
            
            // generate the file
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // A failure while writing is logged only, and the response is still built from
            // whatever bytes reached the stream; closing a ByteArrayOutputStream does not discard
            // its buffer, so toByteArray works after close.
            try {
                wb.write(bos);
            } catch (Exception e) {
                _log.error("Graphs", e);
            } finally {
                bos.close();
            }
            wb.close();

            // The attachment file name is built directly from the host and service path
            // parameters.
            return Response
                    .ok(bos.toByteArray())
                    .header("Content-Disposition", "attachment; filename=" + host + "_" + service + ".xlsx")
                    .build();
        } catch (Exception e) {
            // Any exception from the connection, sheet building or workbook close falls through to
            // the 500 at the end, after the finally block closes the connection.
            _log.error("Graphs", e);
        }
        finally {
            try {
                if (sql_centstorage != null) {
                    sql_centstorage.close();
                }
            } catch (SQLException e) { _log.error("MySQL - {}", e); }
        }

        return Response.serverError().build();
    }
    
    /**
     * Empty input is rejected by throwing a plain Exception, so the HTTP status comes from the
     * container's exception handling rather than an explicit Response. The name is resolved under
     * the image proxy directory and may include subdirectories, which are created as needed. The
     * bytes are decoded with ImageIO and always re-encoded as PNG, whatever format they arrived
     * in.
     */
    @Path("/pushImage/{name}")
    @POST
    @Consumes({"application/octet-stream"})
    public Response pushImageToProxy(@PathParam("name") String name, byte[] image) throws Exception {

        if (name == null || name.isEmpty()) {
            _log.error("Name is null or empty");
            throw new Exception("Name can't be empty or null");
        }

        if (image == null || image.length == 0) {
            _log.error("Image {} is null or empty", name);
            throw new Exception("Image can't be empty or null");
        }

        // Both paths are made canonical before comparison so that ".." segments and symbolic links
        // are resolved; a name whose canonical file lies outside the base directory is rejected.
        File baseDir = new File(ApplicationContextListener.getImageProxyDir() + File.separator).getCanonicalFile();
        File file = new File(ApplicationContextListener.getImageProxyDir() + File.separator + name);
        if (!file.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
            _log.error("Image name {} is outside of the image directory", name);
            throw new Exception("Invalid image name");
        }
        if (file.exists() && !file.canWrite()) {
            throw new Exception("Unable to write file");
        }
        file.getParentFile().mkdirs();

        InputStream is = new ByteArrayInputStream(image);
        // ImageIO.read returns null when no installed reader recognizes the bytes, and
        // ImageIO.write then throws IllegalArgumentException for the null image, which surfaces as
        // an error from this method.
        BufferedImage newBi = ImageIO.read(is);
          
        ImageIO.write(newBi, "png", file);

        return Response.ok().build();
    }    
    
    /**
     * A null basics list stores nothing and still returns 200; otherwise each entry is forwarded
     * in order to setRawDataInStore.
     */
    @Path("/pushMultipleRawData")
    @POST
    @Consumes({"application/json"})
    public Response pushMultipleRawDataWithExpirationDate(MultipleRawDataModel data) {
 
        if (data.getBasics() != null) {
            for (BasicRawDataModel value : data.getBasics()) {
                setRawDataInStore(
                    value.getSourceId(), 
                    value.getGroupId(), 
                    value.getSystemId(), 
                    value.getServiceId(), 
                    value.getServiceName(), 
                    value.getState(),
                    value.getDateTime(), 
                    value.getExpirationTime(),
                    value.getExpirationOutput(),
                    value.getOutput(), 
                    value.getPerfdata()
                );
            }
        }

        return Response.ok().build();
    }
    
    /**
     * Static so it can be called without a resource instance; it always writes into the generic
     * collector model held by SharedMemory. The call above passes the service id as ID and the
     * service name as name, so argument order must stay aligned with NDSCollectorUtils.
     */
    public static void setRawDataInStore( String SourceID, String GroupID, String SystemID, String ID, String name, int state, String dateTime, String expirationDateTime, String expirationOutput, String output, String perfdata) {
        
        CollectorModel ncm = SharedMemory.getInstance().getGenericCollectorModel();
       
        NDSCollectorUtils.setRawDataInStore(ncm, SourceID, GroupID, SystemID, ID, name, state, dateTime, expirationDateTime, expirationOutput, output, perfdata);
        
    }
    
    /**
     * Builds one sheet for the period: column 0 holds timestamps, column 1 the inbound traffic
     * series and column 2 the outbound one, each value converted to Mbps, followed by a line chart
     * over those columns. Only metrics whose name contains "traffic" are written; others are
     * skipped. Errors on a single metric are logged and the next metric is processed.
     */
    private void addPeriodToSheet(Connection sql_centstorage, XSSFWorkbook wb, String sheetName, SupElementUUID seu, ZonedDateTime start, ZonedDateTime end) throws SQLException, IOException {
        _log.debug("Graph from {} to {}", start, end);
                    
        ResultSet result = DbCentstorage.getRrdFilename(sql_centstorage, seu, true);

        result.beforeFirst();
        if (!result.next()) {
            _log.debug("Graph - No result on the second command");
        }

        // Column 0 is reserved for timestamps, so metric columns start at 1.
        int colNum = 1;

        // Rewind the result set before reading the metrics
        result.beforeFirst();
        
        XSSFSheet sheet = wb.createSheet(sheetName);
        Row row = sheet.createRow(0);
        row.createCell(0).setCellValue("Date/Heure");

        // The three cell styles are created on each call, once per sheet.
        XSSFCellStyle number = wb.createCellStyle();
        number.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("0.00"));        

        XSSFCellStyle date = wb.createCellStyle();
        date.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("dd/mm/yyyy"));        

        XSSFCellStyle time = wb.createCellStyle();
        time.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("hh:mm:ss"));

        // Tracks the longest series seen and becomes the last row index of the chart ranges, since
        // data occupies rows 1 to maxRows; a month of hourly points, 744 values, gives rows 1
        // through 744.
        int maxRows = 1;
        
        while (result.next()) {
            _log.debug("Graph {}", seu.getUuid() + " - " + result.getString("metric_name"));
            
            try {
                // This overload takes only the period bounds as epoch seconds, with no step
                // argument, unlike the graphs endpoint.
                TreeMap<Date,Double> vals = RRDFetcher.fetchOneMetricFile(SharedMemory.getInstance().getConfiguration().getRrdPath() + result.getString("metric_id") + ".rrd", start.toEpochSecond(), end.toEpochSecond());

                if (vals.size() > maxRows) {
                    maxRows = vals.size();
                }


                // Fill the sheet
                String metric_name = result.getString("metric_name");

                // Names containing "traffic_in" or "traffic.in" go to column 1 and any other
                // traffic name to column 2; e.g. "traffic_out" lands in column 2. A name without
                // "traffic" hits continue, which also skips the colNum increment below.
                if (metric_name.toLowerCase().contains("traffic_in") || metric_name.toLowerCase().contains("traffic_out") ||  metric_name.toLowerCase().contains("traffic.in") ||  metric_name.toLowerCase().contains("traffic")) {
                    if (metric_name.toLowerCase().contains("traffic_in") || metric_name.toLowerCase().contains("traffic.in")) {
                        colNum = 1;
                    } else {
                        colNum = 2;
                    }

                    row = sheet.getRow(0);
                    row.createCell(colNum).setCellValue(metric_name);

                    int i = 1;
                    for (Map.Entry<Date,Double> val : vals.entrySet()) {
                        row = sheet.getRow(i);
                        if (row == null) row = sheet.createRow(i);

                        Cell cell;
                        // Timestamps are written to column 0 only while filling column 1, so the
                        // date column is populated only when an inbound metric is found.
                        if (colNum == 1) {
                            cell = row.createCell(0);        
                            cell.setCellValue(val.getKey());
                            cell.setCellStyle(time);
                        }

                        cell = row.createCell(colNum);
                        // NaN samples are written as 0; other values are divided by 1,000,000, so
                        // 2,500,000 becomes 2.50 under the "0.00" format, matching the chart's
                        // Mbps axis.
                        if (Double.isNaN(val.getValue())) {
                            cell.setCellValue(0L);
                        } else {
                            cell.setCellValue(val.getValue() / (1000 * 1000));    
                        }
                        cell.setCellStyle(number);

                        i++;
                    }
                    // The map is cleared once its values are in the sheet, as it is not used
                    // again.
                    vals.clear();
                } else {
                    continue;
                }
            } catch (Exception e) {
                _log.error("RRD Fail : {}", seu.getUuid());
                _log.error("         : {} to {}", start, end);
                _log.error("         : {}", e.getMessage());
            }

            colNum++;
        }
        result.close();

        XSSFDrawing drawing = sheet.createDrawingPatriarch();
        // The anchor's last four arguments place the chart from column 5, row 5 to column 30, row
        // 35, to the right of the three data columns.
        XSSFClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, 5, 5, 30, 35);
        XSSFChart chart = drawing.createChart(anchor);

        XDDFChartLegend legend = chart.getOrAddLegend();
        legend.setPosition(LegendPosition.TOP_RIGHT);

        XDDFDateAxis bottomAxis = chart.createDateAxis(AxisPosition.BOTTOM);
        bottomAxis.setTitle("");
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
        leftAxis.setTitle("Traffic Mbps");
        leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);

        // Both series share this x range, and the y ranges are fixed to columns 1 and 2 for rows 1
        // to maxRows whatever metrics were found, so a missing column yields an empty series
        // rather than an error.
        XDDFDataSource<String> xs = XDDFDataSourcesFactory.fromStringCellRange(sheet, new CellRangeAddress(1, maxRows, 0, 0));

        XDDFNumericalDataSource<Double> ys1 = XDDFDataSourcesFactory.fromNumericCellRange(sheet, new CellRangeAddress(1, maxRows, 1, 1));
        XDDFNumericalDataSource<Double> ys2 = XDDFDataSourcesFactory.fromNumericCellRange(sheet, new CellRangeAddress(1, maxRows, 2, 2));

        XDDFLineChartData data = (XDDFLineChartData) chart.createData(ChartTypes.LINE, bottomAxis, leftAxis);

        XDDFLineChartData.Series series1 = (XDDFLineChartData.Series) data.addSeries(xs, ys1);
        series1.setTitle("traffic_in", null);
        series1.setSmooth(false);

        series1.setMarkerStyle(MarkerStyle.NONE);
        series1.setMarkerSize((short)5);
        solidLineSeries(series1, PresetColor.BLUE);

        XDDFLineChartData.Series series2 = (XDDFLineChartData.Series) data.addSeries(xs, ys2);
        series2.setTitle("traffic_out", null);

        series2.setMarkerStyle(MarkerStyle.NONE);
        series2.setMarkerSize((short)5);
        solidLineSeries(series2, PresetColor.ORANGE);

        chart.plot(data);
        // Spanning blanks draws the line across empty cells instead of breaking it, so a shorter
        // series does not leave gaps within its range.
        chart.displayBlanksAs(DisplayBlanks.SPAN);

        // Auto-sizing measures the rendered date text, which is why headless mode is set before
        // building the workbook.
        sheet.autoSizeColumn(0);
    }

    /**
     * Gives the series a solid line in the given preset color; existing shape properties are
     * reused when present so other shape settings on the series are kept, and a new object is
     * created only when none exist.
     */
    private static void solidLineSeries(XDDFChartData.Series series, PresetColor color) {
        XDDFSolidFillProperties fill = new XDDFSolidFillProperties(XDDFColor.from(color));
        XDDFLineProperties line = new XDDFLineProperties();
        line.setFillProperties(fill);
        XDDFShapeProperties properties = series.getShapeProperties();
        if (properties == null) {
          properties = new XDDFShapeProperties();
        }
        properties.setLineProperties(line);
        series.setShapeProperties(properties);
    }

    /**
     * Same pattern as solidLineSeries but with a no-fill line, which leaves the series line
     * undrawn while keeping any other shape properties.
     */
    private static void setLineNoFill(XDDFLineChartData.Series series) {
        XDDFNoFillProperties noFillProperties = new XDDFNoFillProperties();
        XDDFLineProperties lineProperties = new XDDFLineProperties();
        lineProperties.setFillProperties(noFillProperties);
        XDDFShapeProperties shapeProperties = series.getShapeProperties();
        if (shapeProperties == null) {
            shapeProperties = new XDDFShapeProperties();
        }
        shapeProperties.setLineProperties(lineProperties);
        series.setShapeProperties(shapeProperties);
    }    
    
}
