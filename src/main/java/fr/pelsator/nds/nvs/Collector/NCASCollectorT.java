/*
 * A thread that polls a monitoring collector over REST, trying the configured primary address
 * first and then each secondary, and puts the fetched model on a shared queue as an update
 * command. It records in the shared status whether the collector is active, and once no update has
 * been queued for longer than the collectTimeout setting it queues a delete command for that
 * collector's data. The baseURL and _runningCollector chosen by the polling loop are read by the
 * public action methods (downtime, acknowledge, graph, events), which run a callable on a cached
 * pool and block for its result. stopCollect makes the loop end at its next check of the running
 * flag and shuts the pool down.
 */
package fr.pelsator.nds.nvs.Collector;

import fr.sollafen.blackmagic.NameableThreadFactory;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.CollectorStatusModel;
import fr.pelsator.nds.lib.rest.ncas.EventsResponse;
import fr.pelsator.nds.lib.rest.ncas.GraphsResponse;
import fr.pelsator.nds.lib.rest.ncas.NcasRestClient;
import fr.pelsator.nds.lib.rest.ncas.StatusResponse;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nvs.Collector.NCASCallables.NcasAcknowledgeCallable;
import fr.pelsator.nds.nvs.Collector.NCASCallables.NcasDeleteDowntimeCallable;
import fr.pelsator.nds.nvs.Collector.NCASCallables.NcasDowntimeCallable;
import fr.pelsator.nds.nvs.Collector.NCASCallables.NcasEventsCallable;
import fr.pelsator.nds.nvs.Collector.NCASCallables.NcasGraphCallable;
import fr.pelsator.nds.nvs.Data.CollectorConfiguration;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;

import javax.ws.rs.client.Client;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NCASCollectorT extends Thread {

    private static final Logger _log = LoggerFactory.getLogger(NCASCollectorT.class);

    private CollectorConfiguration _config;
    private BlockingQueue<CollectCommand> _queue;

    /**
     * Set by getAvailableCollector to the primary or a secondary configuration; it stays null
     * until a status call first succeeds, so before that every action method returns false or
     * null.
     */
    private volatile CollectorConfiguration _runningCollector;
    /**
     * Zero means nothing has ever been queued, which separates "never had data" from "had data,
     * then lost the collector".
     */
    private long _lastUpdate = 0L;
    /**
     * Taken from the first successful status and not overwritten by the loop afterwards; only
     * setPrefix can change it later.
     */
    private volatile String prefix;

    private final ExecutorService _asyncTasksPool;

    private final Client client;

    /**
     * volatile so the write made by stopCollect on another thread is seen by the polling loop.
     */
    private volatile boolean _isRunning = true;

    /**
     * Starts as the primary URL; each poll overwrites it with whichever server answered, and the
     * action methods pass the current value to their callables.
     */
    private volatile String baseURL;


    public NCASCollectorT(CollectorConfiguration config, BlockingQueue<CollectCommand> queue) throws KeyManagementException, NoSuchAlgorithmException {
        super();

        _config = config;
        _queue = queue;
        baseURL = "https://" + _config.address + ":" + _config.port + "/rest/ncas";
        client = NcasRestClient.createClient();

        ThreadFactory threadFactory = new NameableThreadFactory("NCASCollectorT");
        // A cached pool creates threads on demand, so several blocking action calls can run at
        // once.
        _asyncTasksPool = Executors.newCachedThreadPool(threadFactory);
    }

    @Override
    public void run() {

        // Registers this collector's type once, before any polling.
        StatusSharedMemory.getInstance().setCollectorType(_config.name, CollectorStatusModel.CollectorType.NCAS);

        while (_isRunning) {

            boolean updated = false;
            StatusResponse sr = getAvailableCollector();
            if (sr != null) {
                if(prefix == null) {
                    prefix = sr.getPrefix();
                }
                CollectorModel model = collect(sr);
                if (model != null) {
                    // For an inactive status the model is fetched but not queued, so _lastUpdate
                    // is not refreshed and the timeout keeps counting.
                    if(sr.isActive()) {
                        _lastUpdate = System.currentTimeMillis();
                        _log.info("Receive {} objects from collector with prefix {}", model.calculateNumberOfObject(), sr.getPrefix());
                        try {
                            CollectCommand cmd = new CollectCommand(CollectCommand.CmdType.NAGIOSMODELUPDATE, sr.getPrefix(), model);
                            // put blocks while the queue is full; if interrupted, continue
                            // restarts the loop at once, skipping the status update and the sleep.
                            _queue.put(cmd);
                            updated = true;
                        } catch (InterruptedException e) {
                            _log.warn("Collector " + prefix + ": Unable to add node in the queue", e);
                            continue;
                        }
                    } else {
                        _log.warn("Collector is inactive");
                    }
                } else {
                    _log.warn("Collector return null value");
                }
            } else {
                _log.error("No collector connection");
            }

            // Si le temps écoulé est trop long depuis la dernière mise à jour
            if ((System.currentTimeMillis() - _lastUpdate) > SharedMemory.getInstance().getConfiguration().collectTimeout * 1000 && !updated) {
                // Supprime du niveau supérieur si aucune collecte n'est possible
                StatusSharedMemory.getInstance().setCollectorActive(_config.name, false);
                // Reached when more than collectTimeout seconds have passed since the last queued
                // update and this pass queued none, e.g. timeout 300 with the last update 301 s
                // ago; while _lastUpdate is still 0 the difference is the full epoch time, so this
                // fires on every failed pass before any data arrives.
                _log.info("Collector {} is inactive : remove XML", _config.name);
                try {
                    // The delete is keyed by the configuration name, while updates are keyed by
                    // the prefix from the status response.
                    CollectCommand cmd = new CollectCommand(CollectCommand.CmdType.NAGIOSMODELDELETE, _config.name);
                    _queue.put(cmd);
                } catch (InterruptedException e) {
                    _log.warn("Collector " + prefix + ": Unable to add node in the queue", e);
                }
            } else if (!updated && _lastUpdate > 0) {
                // Within the timeout after an earlier update: marked inactive but its data kept;
                // the log shows the seconds left, e.g. timeout 300 and 120 s elapsed gives 180.
                StatusSharedMemory.getInstance().setCollectorActive(_config.name, false);
                _log.warn("Instance {} is inactive : keep XML during {} s", _config.name, SharedMemory.getInstance().getConfiguration().collectTimeout - ((System.currentTimeMillis() - _lastUpdate) / 1000));
            }

            if(updated) {
                // Only a pass that queued a model marks the collector active again.
                StatusSharedMemory.getInstance().setCollectorActive(_config.name, true);
            }

            // Wait
            if(_isRunning) {
                try {
                    // collectFrequency is in seconds; an interruption only shortens this wait, and
                    // the loop then re-checks _isRunning.
                    Thread.sleep(SharedMemory.getInstance().getConfiguration().collectFrequency*1000);
                } catch (InterruptedException e) {
                }
            }
        }

        // The REST client is closed only after the loop exits, so the polling calls never see it
        // closed.
        client.close();
        _log.info(_config.name + " collector stopped");
    }

    private StatusResponse getCollectorStatus(String baseUrl) {
        StatusResponse status = null;
        try {
            // Any exception yields null, which getAvailableCollector treats as the server being
            // unreachable.
            status = NcasRestClient.status(client, baseUrl);
        } catch (Exception e) {
            _log.debug("Collector getStatus failed ", e);
            _log.error("Collector getStatus failed : {}", e.getMessage());
        }
        return status;
    }


    /**
     * Tries the primary, then the secondaries in list order; the first to answer wins and has its
     * URL and configuration stored for collect and the action methods. If none answer it returns
     * null and leaves the previous baseURL and _runningCollector unchanged.
     */
    private StatusResponse getAvailableCollector() {

        // Check current server
        String url = "https://" + _config.address + ":" + _config.port + "/rest/ncas";
        StatusResponse sr = getCollectorStatus(url);
        if(sr != null) {
            baseURL = url;
            _runningCollector = _config;
            return sr;
        }

        // Check secondary server
        for(CollectorConfiguration cc : _config.sec_collectors) {
            url = "https://" + cc.address + ":" + cc.port + "/rest/ncas";
            sr = getCollectorStatus(url);
            if(sr != null) {
                _log.warn("Use secondaire server {}:{}", cc.address, cc.port);
                _runningCollector =  cc;
                baseURL = url;
                return sr;
            }
        }
        return null;
    }

    private CollectorModel collect(StatusResponse sr) {
        CollectorModel cn;
        try {
            // Fetches from the baseURL just chosen by getAvailableCollector in the same pass; a
            // failure is logged and reported as null, which the loop logs as a null return.
            cn = NcasRestClient.monitoring(client, baseURL);
        } catch (Exception e) {
            _log.error("Collect " + _config.name, e);
            cn = null;
        }
        return cn;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the pool and the client if the object is reclaimed without a stopCollect call.
        try {
            if (_asyncTasksPool != null) {
                _asyncTasksPool.shutdown();
            }

            client.close();
        } finally {
            super.finalize();
        }
    }


    public void stopCollect() {
        _isRunning = false;
        // shutdown lets running callables finish but rejects new ones, so action methods called
        // after this get a RejectedExecutionException from submit; the wait for running tasks
        // lasts at most 10 seconds.
        _asyncTasksPool.shutdown();
        try {
            _asyncTasksPool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Each action method follows the same pattern: check that a collector has answered, submit a
     * callable built with the current baseURL, and block on get, so an exception inside the
     * callable reaches the caller wrapped in an ExecutionException.
     */
    public final boolean setDowntime(String id, String start_time, String end_time, String author, String comment) throws Exception {

        if (_runningCollector != null) {
            NcasDowntimeCallable callable = new NcasDowntimeCallable(id, start_time, end_time, author, comment, baseURL);
            Future<Boolean> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else {
            _log.error("Running collector is null");
            return false;
        }
    }

    public final boolean setDowntime(List<String> ids, String start_time, String end_time, String author, String comment) throws Exception {
        if (_runningCollector != null) {
            NcasDowntimeCallable callable = new NcasDowntimeCallable(ids, start_time, end_time, author, comment, baseURL);
            Future<Boolean> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else {
            _log.error("Running collector is null");
            return false;
        }
    }

    public final boolean deleteDowntime(String id, String downtimeId) throws Exception {
        if (_runningCollector != null) {
            NcasDeleteDowntimeCallable callable = new NcasDeleteDowntimeCallable(id, downtimeId, baseURL);
            Future<Boolean> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else {
            _log.error("Running collector is null");
            return false;
        }
    }


    /**
     * The map is passed whole to the callable, which makes the delete requests for all its entries
     * in one task.
     */
    public final boolean deleteDowntime(HashMap<String, String> list) throws Exception {
        if (_runningCollector != null) {
            NcasDeleteDowntimeCallable callable = new NcasDeleteDowntimeCallable(list, baseURL);
            Future<Boolean> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else {
            _log.error("Running collector is null");
            return false;
        }
    }


    public final boolean setAcknowledge(List<String> ids, String author, String comment) throws Exception {
        if (_runningCollector != null) {
            NcasAcknowledgeCallable callable = new NcasAcknowledgeCallable(ids, author, comment, baseURL);
            Future<Boolean> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else {
            _log.error("Running collector is null");
            return false;
        }
    }

    public final boolean setAcknowledge(String id, String author, String comment) throws Exception {
        if (_runningCollector != null) {
            NcasAcknowledgeCallable callable = new NcasAcknowledgeCallable(id, author, comment, baseURL);
            Future<Boolean> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else {
            _log.error("Running collector is null");
            return false;
        }
    }

    public final GraphsResponse getGraph(SupElementUUID graphId, Date begin, Date end, long step) throws Exception {
        if (_runningCollector != null) {
            NcasGraphCallable callable = new NcasGraphCallable(graphId, begin, end, step, baseURL);
            Future<GraphsResponse> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else {
            _log.error("Running collector is null");
            return null;
        }
    }

    public final EventsResponse getLog(SupElementUUID elementUUID, Date begin, Date end) throws Exception {
        if (_runningCollector != null) {
            // The date-range variant passes -1 as the size, while the size variant below passes
            // the current time as both dates.
            NcasEventsCallable callable = new NcasEventsCallable(elementUUID, begin, end, -1, baseURL);
            Future<EventsResponse> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else {
            _log.error("Running collector is null");
            return null;
        }
    }

    public final EventsResponse getLog(SupElementUUID elementUUID, int size) throws Exception {
        if (_runningCollector != null) {
            NcasEventsCallable callable = new NcasEventsCallable(elementUUID, new Date(), new Date(), size, baseURL);
            Future<EventsResponse> future = _asyncTasksPool.submit(callable);
            return future.get();
        } else {
            _log.error("Running collector is null");
            return null;
        }
    }

    /**
     * Returns the primary configuration, even while a secondary is the one being polled.
     */
    public CollectorConfiguration getConfiguration() {
        return _config;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
