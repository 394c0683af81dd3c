/*
 * Starts one collector thread per configured collector, up to the licence limit, and all of them
 * feed a shared bounded command queue. This controller thread drains that queue, writing XML or
 * JSON updates into the broadcast shared memory and model updates or deletions into the monitoring
 * shared memory. A timer checks every five seconds for dead collector threads and swaps each one
 * for a new thread built from the same configuration. Graph, log, downtime and acknowledgement
 * requests go to one collector, matched by thread name or NCAS prefix. stopCollect only clears the
 * running flag; the loop's finally block then stops and joins the collectors.
 */
package fr.pelsator.nds.nvs.Controllers;

import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.rest.ncas.EventsResponse;
import fr.pelsator.nds.lib.rest.ncas.GraphsResponse;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nvs.Collector.CollectCommand;
import fr.pelsator.nds.nvs.Collector.CollectorT;
import fr.pelsator.nds.nvs.Collector.NCASCollectorT;
import fr.pelsator.nds.nvs.Collector.PredictifCollectorT;
import fr.pelsator.nds.nvs.Data.CollectorConfiguration;
import fr.pelsator.nds.nvs.Data.SharedMemories.BroadcastSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectController extends Thread {

    private static final Logger _log = LoggerFactory.getLogger(CollectController.class);

    /**
     * Milliseconds, used both as the initial delay and as the repeat period of the liveness check
     * timer.
     */
    private static final long COLLECTOR_ACTIVITY_TIMER = 5000;

    private MonitoringSharedMemory _sm;
    private StatusSharedMemory _status;
    /**
     * Volatile because stopCollect is called from another thread while the main loop reads this
     * flag on every iteration.
     */
    private volatile boolean isRunning = true;
    /**
     * Holds at most 20 pending commands; every collector thread receives this same queue, and it
     * is their only channel back to this controller.
     */
    private final LinkedBlockingQueue<CollectCommand> _collectorsQueue = new LinkedBlockingQueue<>(20);
    /**
     * Copy-on-write lets the request methods iterate while the timer task replaces dead entries
     * with set(i); each iteration works on a snapshot, so no ConcurrentModificationException is
     * raised.
     */
    private final CopyOnWriteArrayList<Thread> _collectorThreadList = new CopyOnWriteArrayList<>();
    /**
     * Runs CheckCollectorsAreAlive on its own thread; it is cancelled first in stopAllCollectors.
     */
    private final Timer _collectorCheckTimer = new Timer();
    private final BroadcastSharedMemory _broadcastSM;

    public CollectController(MonitoringSharedMemory sm, BroadcastSharedMemory broadcastSM, StatusSharedMemory status) {
        _sm = sm;
        _status = status;
        _broadcastSM = broadcastSM;
        setName("Collect Controller");
    }

    @Override
    public void run() {
        // Counts every configured entry, including unknown types and ones that fail to start, so
        // the licence limit applies to position in the configuration list: with a limit of 2 and
        // three entries, the third is skipped even if the first failed.
        int i = 0;
        ConfigurationModel _conf = SharedMemory.getInstance().getConfiguration();
        for (final CollectorConfiguration config : _conf.collectors) {
            i ++;
            // The licence limit is re-read on every iteration; entries past it are only logged and
            // never started.
            if(i > ServerController.getInstance().getLicence().getLimiteCollecteur()) {
                _log.info("Can't load collector {}, not enought licences",config.name);
                continue;
            }
            try {
                switch (config.type) {
                    case NAGIOS:
                        _log.info("Start NAGIOS collector " + config.name);
                        CollectorT collector = new CollectorT(config, _collectorsQueue);
                        collector.setName(config.name);
                        collector.start();
                        _collectorThreadList.add(collector);
                        break;
                    case RS2i:
                        _log.info("Start RS2i collector " + config.name);
                        PredictifCollectorT collector2 = new PredictifCollectorT(config, _collectorsQueue);
                        collector2.setName(config.name);
                        collector2.start();
                        _collectorThreadList.add(collector2);
                        break;
                    case NCAS:
                        _log.info("Start NCAS collector " + config.name);
                        // The NCAS constructor can throw, so it gets its own catch and message;
                        // the thread is added to the list only after it has started.
                        try {
                            NCASCollectorT ncas = new NCASCollectorT(config, _collectorsQueue);
                            ncas.setName(config.name);
                            ncas.start();
                            _collectorThreadList.add(ncas);
                        } catch (Exception e) {
                            _log.error("Can't start NCAS collector Thread " + config.name, e);
                        }
                        break;
                    default:
                        _log.error("UNKNOWN Collector " + config.name);
                        break;
                }
            } catch (Exception e) {
                _log.error("Fail to start collector {} " + config.name, e);
            }
        }

        // Start Collector Activity Check Timer
        _collectorCheckTimer.schedule(new CheckCollectorsAreAlive(), COLLECTOR_ACTIVITY_TIMER, COLLECTOR_ACTIVITY_TIMER);

        // The timer is already scheduled at this point, so restarts can happen while the loop
        // runs.
        try {
            while (isRunning) {
                try {
                    // The one-second timeout makes the loop re-check isRunning at least once a
                    // second even when no collector sends anything; a null result just means the
                    // wait timed out.
                    final CollectCommand cmd = _collectorsQueue.poll(1, TimeUnit.SECONDS);

                    if (cmd == null) {
                        continue;
                    }

                    switch (cmd.getCmdType()) {

                        // Ingest workflows are stored per key taken from the command, while the
                        // other XML kinds each replace a single document; a null payload is
                        // ignored, so the previously stored value stays.
                        case XML_INGEST_WORKFLOWS_UPDATE:
                            final Document ingestWorkflows = cmd.getXmlNode();
                            if (ingestWorkflows != null) {
                                _broadcastSM.setIngestWorkflowsXml(cmd.getKey(), ingestWorkflows);
                            }
                            break;
                        case XML_PLAYLISTS_UPDATE:

                            final Document playlists = cmd.getXmlNode();
                            if (playlists != null) {
                                _broadcastSM.setPlaylistsXml(playlists);
                            }
                            break;
                        case XML_PLAYLIST_ALERTS_UPDATE:

                            final Document playlistAlerts = cmd.getXmlNode();
                            if (playlistAlerts != null) {
                                _broadcastSM.setPlaylistAlertsXml(playlistAlerts);
                            }
                            break;
                        case XML_NON_LINEAR_PROGRAMS_UPDATE:

                            final Document nonlinearPrograms = cmd.getXmlNode();
                            if (nonlinearPrograms != null) {
                                _broadcastSM.setNonLinearProgramsXml(nonlinearPrograms);
                            }
                            break;
                        case XML_WORKFLOW_SUBTITLE_ALERTS_UPDATE:

                            final Document workflowSubtitleAlerts = cmd.getXmlNode();
                            if (workflowSubtitleAlerts != null) {
                                _broadcastSM.setWorkflowSubtitleAlertsXml(workflowSubtitleAlerts);
                            }
                            break;
                        // The JSON payload is stored as the raw string, again only when it is
                        // non-null.
                        case JSON_NEWS_CONDUTORS_UPDATE:
                            final String newsConductors = cmd.getJsonData();
                            if (newsConductors != null) {
                                _broadcastSM.setNewsConductorJson(newsConductors);
                            }
                            break;

                        // Deletion and update both key the monitoring memory by the command's
                        // collect id; the update stores the model carried by the command.
                        case NAGIOSMODELDELETE:
                            _sm.removeCollector(cmd.getCollectId());
                            break;

                        case NAGIOSMODELUPDATE:
                            _sm.setCollector(cmd.getCollectId(), cmd.getModel());
                            break;
                        // Command types not listed here are consumed and dropped.
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Once stopping has begun, exceptions are swallowed silently so shutdown does
                    // not log spurious errors.
                    if (isRunning) {
                        _log.error("Collect resendRequest", e);
                    }
                }
            }
        } finally {
            // Runs whether the loop ends normally or something thrown escapes it, so collectors
            // and the timer are always shut down.
            stopAllCollectors();
            _log.info("Collect controller stopped");
        }
    }

    /**
     * The collector name is the text before the first '-', e.g. "nag1-host-cpu" goes to "nag1".
     * Only CollectorT threads are searched; the first name match wins and null is returned when
     * none matches.
     */
    public final List<Content> getGraph(String graphId, Date begin, Date end, long step) throws Exception {
        String collectorName = graphId.split("-")[0];
        for (Thread c : _collectorThreadList) {
            if ((c instanceof CollectorT) && ((CollectorT) c).getName().equals(collectorName)) {
                return ((CollectorT) c).getGraph(graphId, begin, end, step);
            }
        }
        return null;
    }

    /**
     * Matches NCAS collectors by prefix rather than thread name; step is cast to int, so values
     * beyond the int range are truncated.
     */
    public final GraphsResponse getGraph(SupElementUUID elementUUID, Date begin, Date end, long step) throws Exception {
        String collectorName = elementUUID.getCollectorName();
        for (Thread c : _collectorThreadList) {
            if ((c instanceof NCASCollectorT) && ((NCASCollectorT) c).getPrefix().equals(collectorName)) {
                return ((NCASCollectorT) c).getGraph(elementUUID, begin, end, (int) step);
            }
        }
        return null;
    }

    /**
     * Same routing as getGraph for CollectorT; returns that collector's log content for the time
     * window, or null when no collector matches.
     */
    public final List<Content> getLog(String elementUUID, Date begin, Date end) throws Exception {
        String collectorName = elementUUID.split("-")[0];
        for (Thread c : _collectorThreadList) {
            if ((c instanceof CollectorT) && ((CollectorT) c).getName().equals(collectorName)) {
                return ((CollectorT) c).getLog(elementUUID, begin, end);
            }
        }
        return null;
    }

    /**
     * NCAS counterpart of the time-window log lookup, routed by the collector name held in the
     * UUID.
     */
    public final EventsResponse getLog(SupElementUUID elementUUID, Date begin, Date end) throws Exception {
        String collectorName = elementUUID.getCollectorName();
        for (Thread c : _collectorThreadList) {
            if ((c instanceof NCASCollectorT) && ((NCASCollectorT) c).getPrefix().equals(collectorName)) {
                return ((NCASCollectorT) c).getLog(elementUUID, begin, end);
            }
        }
        return null;
    }

    /**
     * Fetches the last entries by count instead of by time window, with the same name routing and
     * null result.
     */
    public final List<Content> getLog(String elementUUID, int size) throws Exception {
        String collectorName = elementUUID.split("-")[0];
        for (Thread c : _collectorThreadList) {
            if ((c instanceof CollectorT) && ((CollectorT) c).getName().equals(collectorName)) {
                return ((CollectorT) c).getLog(elementUUID, size);
            }
        }
        return null;
    }

    /**
     * NCAS count-based log lookup; null when no prefix matches.
     */
    public final EventsResponse getLog(SupElementUUID elementUUID, int size) throws Exception {
        String collectorName = elementUUID.getCollectorName();
        for (Thread c : _collectorThreadList) {
            if ((c instanceof NCASCollectorT) && ((NCASCollectorT) c).getPrefix().equals(collectorName)) {
                return ((NCASCollectorT) c).getLog(elementUUID, size);
            }
        }
        return null;
    }

    /**
     * Each thread is tested against both name and prefix in list order, and the first match
     * receives the call; false when none matches.
     */
    @Deprecated
    public final boolean setDowntime(String id, String start_time, String end_time, String author, String comment) throws Exception {
        String collectorName = id.split("-")[0];
        for (Thread c : _collectorThreadList) {
            if ((c instanceof CollectorT) && ((CollectorT) c).getName().equals(collectorName)) {
                return ((CollectorT) c).setDowntime(id, start_time, end_time, author, comment);
            } else if ((c instanceof NCASCollectorT) && ((NCASCollectorT) c).getPrefix().equals(collectorName)) {
                return ((NCASCollectorT) c).setDowntime(id, start_time, end_time, author, comment);
            }
        }
        return false;
    }

    /**
     * An empty list returns true without contacting any collector. Otherwise routing uses only the
     * first id, so the whole list, including ids naming other collectors, goes to that one
     * collector.
     */
    public final boolean setDowntime(List<String> id, String start_time, String end_time, String author, String comment) throws Exception {
        if (id.isEmpty()) {
            return true;
        }

        String collectorName = id.get(0).split("-")[0];
        for (Thread c : _collectorThreadList) {
            if ((c instanceof CollectorT) && ((CollectorT) c).getName().equals(collectorName)) {
                return ((CollectorT) c).setDowntime(id, start_time, end_time, author, comment);
            } else if ((c instanceof NCASCollectorT) && ((NCASCollectorT) c).getPrefix().equals(collectorName)) {
                return ((NCASCollectorT) c).setDowntime(id, start_time, end_time, author, comment);
            }
        }
        return false;
    }

    /**
     * The element id is used both for routing and as an argument; the collector's own result is
     * passed back.
     */
    public final boolean deleteDowntime(String id, String downtimeId) throws Exception {
        String collectorName = id.split("-")[0];
        for (Thread c : _collectorThreadList) {
            if ((c instanceof CollectorT) && ((CollectorT) c).getName().equals(collectorName)) {
                return ((CollectorT) c).deleteDowntime(id, downtimeId);
            } else if ((c instanceof NCASCollectorT) && ((NCASCollectorT) c).getPrefix().equals(collectorName)) {
                return ((NCASCollectorT) c).deleteDowntime(id, downtimeId);
            }
        }
        return false;
    }

    /**
     * The id serves only to pick the collector; the whole map is handed to it.
     */
    public final boolean deleteDowntime(String id, HashMap<String,String> list) throws Exception{
        String collectorName = id.split("-")[0];
        for (Thread c : _collectorThreadList) {
            if ((c instanceof CollectorT) && ((CollectorT) c).getName().equals(collectorName)) {
                return ((CollectorT) c).deleteDowntime(list);
            } else if ((c instanceof NCASCollectorT) && ((NCASCollectorT) c).getPrefix().equals(collectorName)) {
                return ((NCASCollectorT) c).deleteDowntime(list);
            }
        }
        return false;
    }

    /**
     * As with the list form of setDowntime, an empty list succeeds at once and the first id alone
     * decides which collector gets every id.
     */
    public final boolean setAcknowledge(List<String> id, String author, String comment) throws Exception{
        if (id.isEmpty()){
            return true;
        }
        String collectorName = id.get(0).split("-")[0];
        _log.info("Search collector {}", collectorName);
        for (Thread c : _collectorThreadList) {
            if ((c instanceof CollectorT) && ((CollectorT) c).getName().equals(collectorName)) {
                _log.info("Collector finded");
                return ((CollectorT) c).setAcknowledge(id, author, comment);
            } else if ((c instanceof NCASCollectorT) && ((NCASCollectorT) c).getPrefix().equals(collectorName)) {
                return ((NCASCollectorT) c).setAcknowledge(id, author, comment);
            }
        }
        return false;
    }

    /**
     * Single-id form with the same first-match routing across both collector types.
     */
    @Deprecated
    public final boolean setAcknowledge(String id, String author, String comment) throws Exception{
        String collectorName = id.split("-")[0];
        for (Thread c : _collectorThreadList) {
            if ((c instanceof CollectorT) && ((CollectorT) c).getName().equals(collectorName)) {
                return ((CollectorT) c).setAcknowledge(id, author, comment);
            } else if ((c instanceof NCASCollectorT) && ((NCASCollectorT) c).getPrefix().equals(collectorName)) {
                return ((NCASCollectorT) c).setAcknowledge(id, author, comment);
            }
        }
        return false;
    }


    /**
     * Writes the document pretty-printed; FileOutputStream overwrites an existing file, and
     * try-with-resources closes it even when output fails.
     */
    public void save(Document xml, String fichier) throws FileNotFoundException, IOException {
        XMLOutputter sortie = new XMLOutputter(Format.getPrettyFormat());
        try (FileOutputStream out = new FileOutputStream(fichier)) {
            sortie.output(xml, out);
        }
    }

    /**
     * The timer is cancelled before stopping collectors so a stopped thread is not seen as dead
     * and restarted. Each join waits up to two seconds, so shutdown can take about two seconds per
     * collector.
     */
    private void stopAllCollectors() {
        _collectorCheckTimer.cancel();
        for (Thread collec : _collectorThreadList) {
            if (collec instanceof CollectorT) {
                ((CollectorT) collec).stopCollect();
                try {
                    ((CollectorT) collec).join(2 * 1000);
                } catch (InterruptedException e) {
                    _log.warn("Unable to stop collector : {}", ((CollectorT) collec).getName());
                }
            } else if (collec instanceof PredictifCollectorT) {
                // stopCollect here can throw SQLException; in that case the join is skipped and
                // the error is logged.
                try {
                    ((PredictifCollectorT) collec).stopCollect();
                    try {
                        ((PredictifCollectorT) collec).join(2 * 1000);
                    } catch (InterruptedException e) {
                        _log.warn("Unable to stop collector : {}", ((PredictifCollectorT) collec).getName());
                    }
                } catch (SQLException e) {
                    _log.error("Problem closing db connection when collector stopped.", e);
                }
            } else if (collec instanceof NCASCollectorT) {
                ((NCASCollectorT) collec).stopCollect();
                try {
                    ((NCASCollectorT) collec).join(2 * 1000);
                } catch (InterruptedException e) {
                    _log.warn("Unable to stop collector : {}", ((NCASCollectorT) collec).getName());
                }
            }
        }
    }

    /**
     * Returns at once; the controller thread notices the flag within about one poll second and
     * then stops the collectors itself.
     */
    public void stopCollect() {
        isRunning = false;
    }

    /**
     * Runs on the timer thread every COLLECTOR_ACTIVITY_TIMER milliseconds, concurrently with the
     * controller loop and request calls.
     */
    private class CheckCollectorsAreAlive extends TimerTask {

        @Override
        public void run() {
            // Index-based so that a dead thread can be replaced at the same position with set(i).
            for (int i = 0; i < _collectorThreadList.size(); i++) {
                Thread col = _collectorThreadList.get(i);
                // A dead thread gets stopCollect first, then a new thread with the same
                // configuration and name, so name-based routing finds the replacement.
                if (!col.isAlive()) {
                    if (col instanceof CollectorT) {
                        CollectorT nagiosCol = (CollectorT) col;
                        CollectorConfiguration config = nagiosCol.getConfiguration();
                        nagiosCol.stopCollect();
                        CollectorT collector = new CollectorT(config, _collectorsQueue);
                        collector.setName(config.name);
                        collector.start();
                        _collectorThreadList.set(i, collector);
                        _log.warn(config.name + " Collector restarted!");
                    }
                    if (col instanceof PredictifCollectorT) {
                        PredictifCollectorT predictifCol = (PredictifCollectorT) col;
                        CollectorConfiguration config = predictifCol.getConfiguration();
                        try {
                            // A failure while closing the old collector's resources is logged, but
                            // the restart still goes ahead.
                            predictifCol.stopCollect();
                        } catch (SQLException e) {
                            _log.error("Problem closing db connection when collector stopped.", e);
                        }
                        PredictifCollectorT collector = new PredictifCollectorT(config, _collectorsQueue);
                        collector.setName(config.name);
                        collector.start();
                        _collectorThreadList.set(i, collector);
                        _log.warn(config.name + " Collector restarted!");
                    }
                    if (col instanceof NCASCollectorT) {
                        NCASCollectorT ncasCol = (NCASCollectorT) col;
                        CollectorConfiguration config = ncasCol.getConfiguration();
                        ncasCol.stopCollect();
                        try {
                            // If the constructor throws, the dead thread stays in the list, so the
                            // next tick five seconds later tries again.
                            NCASCollectorT collector = new NCASCollectorT(config, _collectorsQueue);
                            collector.setName(config.name);
                            collector.start();
                            _collectorThreadList.set(i, collector);
                            _log.warn(config.name + " Collector restarted!");
                        } catch (Exception e) {
                            _log.error("Error in collector start", e);
                        }
                    }
                }
            }
        }

    }

}
