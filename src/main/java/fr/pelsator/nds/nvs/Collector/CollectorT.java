/*
 * Runs one polling thread per Nagios collector configuration and turns each successful poll into a
 * queued model update. Each cycle ensures a live SSL connection (primary first, then any
 * secondary), fetches the collector prefix once, requests the monitoring schema, stamps the root
 * element, parses it into a CollectorModel and puts a NAGIOSMODELUPDATE command on the shared
 * queue. When no update has arrived for longer than collectTimeout seconds, it marks the collector
 * inactive and queues NAGIOSMODELDELETE instead. _runningCollector records which configuration the
 * current connection uses, and the public Nagios action methods hand it to callables run on a
 * cached pool, blocking until each result is ready.
 */
package fr.pelsator.nds.nvs.Collector;

import fr.sollafen.blackmagic.NameableThreadFactory;
import fr.fenvavio.com.socket.SSLClient;
import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.CollectorStatusModel;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nvs.Collector.NagiosCallables.DeleteDowntimeCallable;
import fr.pelsator.nds.nvs.Collector.NagiosCallables.GetGraphCallable;
import fr.pelsator.nds.nvs.Collector.NagiosCallables.GetLogBySizeCallable;
import fr.pelsator.nds.nvs.Collector.NagiosCallables.GetLogCallable;
import fr.pelsator.nds.nvs.Collector.NagiosCallables.SetAcknowledgeCallable;
import fr.pelsator.nds.nvs.Collector.NagiosCallables.SetDowntimeCallable;
import fr.pelsator.nds.nvs.Data.CollectorConfiguration;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;

import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectorT extends Thread {

    private static final Logger _log = LoggerFactory.getLogger(CollectorT.class);
    private CollectorConfiguration _config;
    /**
     * Starts as an unconnected client so the isConnected checks work on the first cycle; each
     * successful connect replaces it with a new client.
     */
    private SSLClient _sslClient = new SSLClient();
    private BlockingQueue<CollectCommand> _queue;
    /**
     * Null until checkCollectorConnection first assigns it; every public action method refuses to
     * run while it is null.
     */
    private CollectorConfiguration _runningCollector;
    /**
     * Zero means no model has been queued yet, which makes the elapsed time in the timeout check
     * huge, so the first failing cycle already queues a delete.
     */
    private long _lastUpdate = 0;
    /**
     * Fetched once through getPrefix and kept across reconnects; a failed fetch leaves it null and
     * is retried on the next connected cycle.
     */
    private String _collectorId;
    private final ExecutorService _asyncTasksPool;
    
    /**
     * Volatile because stopCollect runs on another thread and the loop must see the change.
     */
    private volatile boolean _isRunning = true;

    public CollectorT(CollectorConfiguration config, BlockingQueue<CollectCommand> queue) {
        this._config = config;
        this._queue = queue;
        final ThreadFactory threadFactory = new NameableThreadFactory("CollectorT");
        // A cached pool creates threads on demand, so concurrent action calls each get a worker
        // instead of waiting in line.
        _asyncTasksPool = Executors.newCachedThreadPool(threadFactory);
    }

    @Override
    public void run() {
        StatusSharedMemory.getInstance().setCollectorType(_config.name, CollectorStatusModel.CollectorType.NAGIOS);
        Document doc = null;
        while (_isRunning) {
            boolean updated = false;
            if (checkCollectorConnection()) {
                if (_collectorId == null)
                    _collectorId = getPrefix();
                // Collection is skipped while the prefix is unknown, since the update command is
                // keyed by it.
                doc = _collectorId != null ? collect() : null;
                if (doc != null) {
                    Element node = doc.getRootElement();
                    // The model is queued only when the root carries active="true"; see
                    // checkNagiosIsActive.
                    if (node != null && checkNagiosIsActive(node)) {
                        _lastUpdate = System.currentTimeMillis();
                        try {
                            CollectorModel cm = CollectorModel.parseXml(doc);
                            _log.info("Receive {} objects from collector with prefix {}", cm.calculateNumberOfObject(), _config.name);
                            // The update is keyed by the prefix from the collector, whereas the
                            // delete below is keyed by the configured name.
                            CollectCommand cmd = new CollectCommand(CollectCommand.CmdType.NAGIOSMODELUPDATE, _collectorId, cm);
                            _queue.put(cmd);
                            updated = true;
                        } catch (Exception e) {
                            // Restores the interrupt status that put cleared when it threw.
                            if (e instanceof InterruptedException)
                                Thread.currentThread().interrupt();
                            _log.warn("Collector " + _collectorId + ": Unable to add node in the queue", e);
                            // The cycle then goes on to the inactivity check and the sleep.
                        }
                    } else
                        _log.warn("Nagios is inactive");

                    // Drops the reference and asks for a collection so the parsed document does
                    // not stay reachable during the sleep.
                    doc = null;
                    System.gc();
                } else {
                    _log.warn("Collector return null value");
                }
            } else {
                _log.error("No collector connection");
            }

            // collectTimeout is in seconds. With collectTimeout 60 and the last update 70 s ago,
            // 70000 > 60000 and a delete is queued. _lastUpdate is not reset here, so the delete
            // is queued again on every cycle until an update succeeds.
            if (System.currentTimeMillis() - _lastUpdate > SharedMemory.getInstance().getConfiguration().collectTimeout * 1000 && !updated) {
                StatusSharedMemory.getInstance().setCollectorActive(_config.name, false); 
                _log.error("Collector {} is inactive : remove XML", _config.name);
                try {
                    CollectCommand cmd = new CollectCommand(CollectCommand.CmdType.NAGIOSMODELDELETE, _config.name);
                    _queue.put(cmd);
                } catch (InterruptedException e) {
                    _log.warn("Collector " + _collectorId + ": Unable to add node in the queue", e);
                }

            } else if (!updated && _lastUpdate > 0) {
                // Within the timeout the model is kept; with collectTimeout 60 and 25000 ms
                // elapsed, the log shows 60 - 25 = 35 s, the division truncating to whole seconds.
                StatusSharedMemory.getInstance().setCollectorActive(_config.name, false);
                _log.warn("Instance {} is inactive : keep XML during {} s",
                        _config.name, SharedMemory.getInstance().getConfiguration().collectTimeout - (System.currentTimeMillis() - _lastUpdate) / 1000);
            }
            // Active is set only after the model was put on the queue.
            if (updated)
                StatusSharedMemory.getInstance().setCollectorActive(_config.name, true);

            // collectFrequency is in seconds. An interrupt during the sleep is swallowed and the
            // loop re-checks _isRunning, so stopping takes effect after the current sleep.
            if (_isRunning)
                try {
                    Thread.sleep(SharedMemory.getInstance().getConfiguration().collectFrequency * 1000);
                } catch (InterruptedException e) {
                }
        }

        _log.info(_config.name + " collector stopped");
    }

    /**
     * Returns true when some connection answered a status request with true. A connection already
     * on the primary is reused; otherwise a new primary connection is tried with a 15 s timeout,
     * using the keystore only when a path is set. With no secondaries, a live primary connection
     * counts as success even if its status reply was false.
     */
    private boolean checkCollectorConnection() {
        if (_sslClient != null) {
            // Check if the current connection is on PRIMARY address, in this case we do nothing!
            boolean primary_succeded = isConnectedOnPrimary();
            if (!primary_succeded) { // else (if not on primary) try to connect on primary!
                try {
                    // A fresh client is tried beside the current one, so a failed attempt leaves
                    // the existing connection untouched.
                    SSLClient client = new SSLClient();
                    _log.debug("Connect to {} with keystore {}", _config.name, _config.keyStorePath);
                    if (_config.keyStorePath != null && !_config.keyStorePath.isEmpty())
                        primary_succeded = client.connect(_config.keyStorePath,
                                _config.keyStorePass, _config.keyPass,
                                _config.address, _config.port, 15 * 1000);
                    else
                        primary_succeded = client.connect(_config.address, _config.port, 1000 * 15);
                    if (primary_succeded) {
                        // The old connection is closed only after the new one has connected.
                        if (_sslClient.isConnected())
                            _sslClient.close();
                        _sslClient = client;
                        _runningCollector = _config;
                        _log.debug("Connection to PRIMARY server succeeded");
                        if (isCollectorStatusOK(client))
                            return true;
                    }
                } catch (Exception e) {
                    _log.warn(_config.name + "(" + _config.address + ":" + _config.port +
                            "): Connection to PRIMARY server FAILED", e);
                }
            } // else if connected on primary we can check the collector status!
            else {
                if (isCollectorStatusOK(_sslClient))
                    return true;
            }

            // If no SECONDARY collector, we return the result of connection and status of PRIMARY!
            if (_config.sec_collectors.isEmpty()) {
                _runningCollector = _config;
                return primary_succeded;
            }

            // Check if the actual connection is on SECONDARY, if so no need to look for another SECONDARY
            if (isConnectedOnSecondary()) {
                if (isCollectorStatusOK(_sslClient)) {
                    return true;
                }
                // If the collector status is KO, PRIMARY becomes the running collector again
                _runningCollector = _config;
                return false;
            }

            // We connect to any of SECONDARY
            for (CollectorConfiguration sec_coll_config : _config.sec_collectors) {
                try {
                    SSLClient client = new SSLClient();
                    boolean succeeded = false;
                    if (sec_coll_config.keyStorePath != null && !sec_coll_config.keyStorePath.isEmpty())
                        succeeded = client.connect(sec_coll_config.keyStorePath,
                                sec_coll_config.keyStorePass, sec_coll_config.keyPass,
                                sec_coll_config.address, sec_coll_config.port, 15 * 1000);
                    else
                        succeeded = client.connect(sec_coll_config.address, sec_coll_config.port, 1000 * 15);
                    if (succeeded) {
                        if (_sslClient.isConnected())
                            _sslClient.close();
                        _sslClient = client;
                        _runningCollector = sec_coll_config;
                        _log.info("Connected to SECONDARY server !");
                        if (isCollectorStatusOK(client))
                            return true;
                    }
                } catch (Exception e) {
                    _log.warn(_config.name + "(" + sec_coll_config.address + ":" + sec_coll_config.port +
                            "): Connection to SECONDARY server FAILED", e);
                }
            }
        }
        // Reached when _sslClient is null or no attempt produced a true status.
        return false;
    }

    /**
     * This function tells us if the current connection IP:PORT is on primary address or not!
     *
     * @return checks if connected
     */
    private boolean isConnectedOnPrimary() {
        // A match needs the peer's textual IP to equal the configured address and the port to be
        // equal.
        if (_sslClient != null && _sslClient.isConnected() && !_sslClient.isClosed()) {
            String connectedIP = _sslClient.getInetAddress().getHostAddress();
            if (connectedIP.equals(_config.address) && _sslClient.getPort() == _config.port)
                return true;
        }
        return false;
    }

    /**
     * Checks if connected to one of the SECONDARIES in this system
     *
     * @return true if yes is connected
     */
    private boolean isConnectedOnSecondary() {
        if (_sslClient != null && _sslClient.isConnected() && !_sslClient.isClosed()) {
            String connectedIP = _sslClient.getInetAddress().getHostAddress();
            for (CollectorConfiguration sec_coll_config : _config.sec_collectors) {
                if (connectedIP.equals(sec_coll_config.address) && _sslClient.getPort() == sec_coll_config.port)
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the schema could not be read or parsed. The root is renamed and stamped
     * from the primary configuration even while connected to a secondary.
     */
    private Document collect() {
        try {
            String monitoringSchema = getMonitoringSchema();
            if (monitoringSchema == null)
                return null;

            Document doc = Xml2Utils.getDocument(monitoringSchema);
            Element node = doc.getRootElement();
            node.setName("collector");
            node.setAttribute("type", "NAGIOS");
            node.setAttribute("id", _config.name);
            node.setAttribute("ip", _config.address);
            node.setAttribute("port", String.valueOf(_config.port));
            node.setAttribute("certPath", _config.keyStorePath);
            node.setAttribute("certPassword", _config.keyStorePass);
            return doc;
        } catch (Exception e) {
            _log.error("Collect " + _config.name, e);
            return null;
        }
    }

    private String getMonitoringSchema() {
        try {
            // The request goes out uncompressed; compression is switched on only afterwards
            // because the request asks for a compressed reply.
            _sslClient.enableCompression(false);
            _sslClient.write("<nds type='request' request='monitoring schema' compress='true'/>\n");
            // ATTENTION AU PROBLEME DE COMPRESSION !
            _sslClient.enableCompression(true);
            // Compression stays enabled after this read; getPrefix and isCollectorStatusOK each
            // disable it again before writing.
            return _sslClient.read();
        } catch (IOException e) {
            _sslClient.close();
            _log.error("Collect " + _config.name, e);
            return null;
        }
    }

    private String getPrefix() {
        try {
            _sslClient.enableCompression(false);
            _sslClient.write("<nds type='request' request='prefix' compress='false'/>\n");
            String str = _sslClient.read();
            // The prefix is the text value of the reply's root element.
            return Xml2Utils.getRootElement(str).getValue();
        } catch (IOException e) {
            // An I/O failure closes the connection so the next cycle reconnects; a parse failure
            // keeps it open. Both return null.
            _sslClient.close();
            _log.error("Collect " + _config.name, e);
        } catch (JDOMException e) {
            _log.error("Collect " + _config.name, e);
        }
        return null;
    }
    
    private boolean isCollectorStatusOK(SSLClient client) {
        try {
            client.enableCompression(false);
            client.write("<nds type='request' request='status' compress='true'/>\n");
            client.enableCompression(true);
            String answer = client.read();
            // Boolean.parseBoolean yields true only for "true" in any letter case, so any other
            // reply counts as a failed status.
            return Boolean.parseBoolean(Xml2Utils.getRootElement(answer).getText());
        } catch (EOFException e) {
            // Any failure closes the passed client, which the next isConnected check then sees.
            client.close();
            _log.error("Collect " + _config.name, e);
        } catch (Exception e) {
            client.close();
            _log.error("Collect " + _config.name, e);
        }
        return false;
    }

    private boolean checkNagiosIsActive(Element node) {
        // A missing attribute is treated as inactive.
        String active = node.getAttributeValue("active");
        if (active != null) {
            return Boolean.parseBoolean(active);
        }
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (_asyncTasksPool != null)
                _asyncTasksPool.shutdown();
        } finally {
            super.finalize();
        }
    }

    /**
     * Pool shutdown lets already submitted callables finish and waits up to 10 s; the polling loop
     * ends after its current sleep.
     */
    public void stopCollect() {
        _isRunning = false;
        _asyncTasksPool.shutdown();
        try {
            _asyncTasksPool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public final boolean setDowntime(String id,
                                     String start_time,
                                     String end_time,
                                     String author,
                                     String comment) throws Exception {
        if (_runningCollector != null) {
            SetDowntimeCallable callable = new SetDowntimeCallable(
                    id, start_time, end_time, author, comment, _runningCollector);
            // future.get blocks the caller until the callable finishes; an exception thrown inside
            // it reaches the caller wrapped in ExecutionException.
            Future<Boolean> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else _log.error("Running collector is null");
        return false;
    }

    public final boolean setDowntime(List<String> ids,
                                     String start_time,
                                     String end_time,
                                     String author,
                                     String comment) throws Exception {
        if (_runningCollector != null) {
            SetDowntimeCallable callable = new SetDowntimeCallable(
                    ids, start_time, end_time, author, comment, _runningCollector);
            // _runningCollector is read once and passed by reference, so a switch of collector
            // after submission does not redirect this request.
            Future<Boolean> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else _log.error("Running collector is null");
        return false;
    }

    public final boolean deleteDowntime(String id, String downtimeId) throws Exception {
        if (_runningCollector != null) {
            DeleteDowntimeCallable callable = new DeleteDowntimeCallable(id, downtimeId, _runningCollector);
            Future<Boolean> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else _log.error("Running collector is null");
        return false;
    }

    public final boolean deleteDowntime(HashMap<String, String> list) throws Exception {
        if (_runningCollector != null) {
            // The map form passes a whole set of downtimes to delete in one callable.
            DeleteDowntimeCallable callable = new DeleteDowntimeCallable(list, _runningCollector);
            Future<Boolean> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else _log.error("Running collector is null");
        return false;
    }

    public final boolean setAcknowledge(List<String> ids, String author, String comment) throws Exception {
        if (_runningCollector != null) {
            SetAcknowledgeCallable callable = new SetAcknowledgeCallable(ids, author, comment, _runningCollector);
            Future<Boolean> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else _log.error("Running collector is null");
        return false;
    }

    @Deprecated
    public final boolean setAcknowledge(String id, String author, String comment) throws Exception {
        if (_runningCollector != null) {
            SetAcknowledgeCallable callable = new SetAcknowledgeCallable(id, author, comment, _runningCollector);
            Future<Boolean> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else _log.error("Running collector is null");
        return false;
    }

    /**
     * Returns null when no collector has been chosen yet, which callers must tell apart from an
     * empty list.
     */
    public final List<Content> getGraph(String graphId, Date begin, Date end, long step) throws Exception {
        if (_runningCollector != null) {
            GetGraphCallable callable = new GetGraphCallable(graphId, begin, end, step, _runningCollector);
            Future<List<Content>> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else _log.error("Running collector is null");
        return null;
    }

    public final List<Content> getLog(String elementUUID, Date begin, Date end) throws Exception {
        if (_runningCollector != null) {
            GetLogCallable callable = new GetLogCallable(elementUUID, begin, end, _runningCollector);
            Future<List<Content>> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else _log.error("Running collector is null");
        return null;
    }

    /**
     * Same pattern as the date-range form, but requests a number of log entries instead of a time
     * window.
     */
    public final List<Content> getLog(String elementUUID, int size) throws Exception {
        if (_runningCollector != null) {
            GetLogBySizeCallable callable = new GetLogBySizeCallable(elementUUID, size, _runningCollector);
            Future<List<Content>> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else _log.error("Running collector is null");
        return null;
    }

    /**
     * Always the primary configuration, even while the connection is on a secondary.
     */
    public CollectorConfiguration getConfiguration() {
        return _config;
    }
}
