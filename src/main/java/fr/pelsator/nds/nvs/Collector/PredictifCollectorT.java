/*
 * Runs a background thread that polls six kinds of predictive data (playlists, playlist alerts,
 * ingest workflows, non-linear programs, workflow subtitle alerts and news conductors) and puts
 * each payload as a CollectCommand onto a shared blocking queue. Each pass first makes sure the
 * PredictifServiceClient singleton is initialized. Then, for each kind in a fixed order, it calls
 * the loader's collect() and calls load() only when that collect() returned true. The success of
 * all six collect() calls sets the collector's active state in StatusSharedMemory and decides
 * whether the next pass starts after 60 or 10 seconds. stopCollect() ends the loop by clearing the
 * running flag and interrupting the thread.
 */
package fr.pelsator.nds.nvs.Collector;

import fr.pelsator.nds.lib.ncas.models.CollectorStatusModel;
import fr.pelsator.nds.nvs.Data.CollectorConfiguration;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;
import fr.pelsator.nds.nvs.Data.predictif.PredictifServiceClient;
import fr.pelsator.nds.nvs.Data.predictif.loaders.IngestWorkflowsLoader;
import fr.pelsator.nds.nvs.Data.predictif.loaders.NewsConductorsLoader;
import fr.pelsator.nds.nvs.Data.predictif.loaders.NonLinearProgramsLoader;
import fr.pelsator.nds.nvs.Data.predictif.loaders.PlaylistAlertsLoader;
import fr.pelsator.nds.nvs.Data.predictif.loaders.PlaylistsLoader;
import fr.pelsator.nds.nvs.Data.predictif.loaders.WorkflowSubtitleAlertsLoader;

import java.io.IOException;
import java.rmi.RemoteException;
import javax.xml.rpc.ServiceException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns one loader per data kind, each paired with a flag that holds the last collect() result and
 * gates whether that kind is loaded and queued in the same pass.
 */
public class PredictifCollectorT extends  Thread {

    private final static Logger _log = LoggerFactory.getLogger(PredictifCollectorT.class);

    private CollectorConfiguration _config;
    /**
     * This thread only puts into this queue, and put() blocks while the queue is full.
     */
    private BlockingQueue<CollectCommand> _queue;
    private String _collectorId;


    /**
     * Each of these flags is written only by its collect method; when collect() throws, the flag
     * keeps its value from the previous pass, so an earlier true still triggers a load.
     */
    private boolean _ingestWorkflowsHaveToBeUpdated = false;
    private IngestWorkflowsLoader _ingestWorkflowsLoader;

    private boolean _playlistsHaveToBeUpdated = false;
    private PlaylistsLoader       _playlistsLoader;

    private boolean _playlistAlertsHaveToBeUpdated = false;
    private PlaylistAlertsLoader  _playlistAlertsLoader;

    private boolean _nonLinearProgramsHaveToBeUpdated = false;
    private NonLinearProgramsLoader _nonLinearProgramsLoader;

    private boolean _workflowSubtitleAlertsHaveToBeUpdated = false;
    private WorkflowSubtitleAlertsLoader _workflowSubtitleAlertsLoader;

    private boolean _newsConductorsHaveToBeUpdated = false;
    private NewsConductorsLoader _newsConductorsLoader;

    /**
     * Cleared by stopCollect() and checked once per pass, at the top of the loop.
     */
    private boolean _isRunning = true;


    public PredictifCollectorT(CollectorConfiguration config, BlockingQueue<CollectCommand> queue) {
        _config = config;
        _queue = queue;

        _ingestWorkflowsLoader = new IngestWorkflowsLoader();
        _playlistsLoader = new PlaylistsLoader();
        _playlistAlertsLoader = new PlaylistAlertsLoader();
        _nonLinearProgramsLoader = new NonLinearProgramsLoader();
        _workflowSubtitleAlertsLoader = new WorkflowSubtitleAlertsLoader();
        // Only this loader receives the endpoint from the configuration; the others are built
        // without arguments.
        _newsConductorsLoader = new NewsConductorsLoader(_config.address,_config.port);

    }


    @Override
    public void run() {
        _log.info("Predictif Collector start");
        try
        {
            // Registered once before the loop, so the type is set even if the service client never
            // initializes.
            StatusSharedMemory.getInstance().setCollectorType(_config.name, CollectorStatusModel.CollectorType.RS2i);

            while (_isRunning) {

                // Initialization is retried at the start of every pass until it succeeds; a
                // failure is only logged, and the loaders still run in that pass.
                if(!PredictifServiceClient.getInstance().isInitialized()) {
                    try {
                        PredictifServiceClient.getInstance().init(_config.address,_config.port,_config.keyStorePath,_config.keyStorePass);
                    } catch (IOException e) {
                        _log.error("failed initializing web service client", e);
                    } catch (ServiceException e) {
                        _log.error("failed initializing web service client", e);
                    }
                }

                // Playlists
                boolean  playlistsDataCollectSucceed = collectPlaylistsData();
                // The flag was just set by collectPlaylistsData(), or kept from an earlier pass if
                // that call threw; a null document from a failed load queues nothing.
                if(_playlistsHaveToBeUpdated) {
                    try {

                        _log.info("Collect Playlists");
                        Document xml = getPlaylistsData();

                        if (xml != null) {
                            CollectCommand cmd = new CollectCommand(CollectCommand.CmdType.XML_PLAYLISTS_UPDATE,_config.name, xml);
                            // put() blocks while the queue is full. An interrupt here is logged
                            // and rethrown, so the thread leaves the loop through the outer catch.
                            _queue.put(cmd);
                            _log.debug("playlist data were updated");
                        }
                    } catch (InterruptedException e) {
                        _log.warn("Collector {}: Unable to add node in the queue - {}", _collectorId, e);
                        throw e;
                    }
                }


                // PlaylistAlerts
                boolean  playlistAlertsDataCollectSucceed = collectPlaylistAlertsData();
                if(_playlistAlertsHaveToBeUpdated) {
                    try {

                        _log.info("Collect Playlist Alerts");
                        Document xml = getPlaylistAlertsData();

                        if (xml != null) {
                            CollectCommand cmd = new CollectCommand(CollectCommand.CmdType.XML_PLAYLIST_ALERTS_UPDATE,_config.name, xml);
                            _queue.put(cmd);
                            _log.debug("playlist alert data were updated");
                        }
                    } catch (InterruptedException e) {
                        _log.warn("Collector {}: Unable to add node in the queue - {}", _collectorId, e);
                        throw e;
                    }

                }

                // IngestWorkflows
                boolean ingestWorkflowsDataCollectSucceed = collectIngestWorkflowsData();
                if(_ingestWorkflowsHaveToBeUpdated) {

                    try {
                        // One command is queued per rule list key, each carrying its key as the
                        // extra constructor argument; a RemoteException while fetching the keys
                        // skips this kind for the pass without changing its collect success.
                        List<String> ruleListKeySet = Arrays.asList(PredictifServiceClient.getInstance().getElementPositioningRuleListKeys());

                        for(String ruleListKey : ruleListKeySet) {

                            _log.info("Collect Ingest Workflows");
                            // load() is called again for every key, and the document is picked out
                            // with get(ruleListKey), so three keys mean three loads.
                            Document xml = getIngestWorkflowsData(ruleListKey);

                            if (xml != null) {
                                CollectCommand cmd = new CollectCommand(CollectCommand.CmdType.XML_INGEST_WORKFLOWS_UPDATE, _config.name, xml, ruleListKey);
                                _queue.put(cmd);
                                _log.debug("ingest workflows data with ruleListKey {} were updated", ruleListKey);
                            }
                        }
                    } catch (InterruptedException e) {
                        _log.warn("Collector {}: Unable to add node in the queue - {}", _collectorId, e);
                        throw e;
                    } catch (RemoteException e) {
                        _log.warn("Collector {}: Unable to add node in the queue - {}", _collectorId, e);
                    }
                }

                // NonLinearPrograms
                boolean  nonLinearProgramDataCollectSucceed = collectNonLinearProgramData();
                if(_nonLinearProgramsHaveToBeUpdated) {
                    try {

                        _log.info("Collect NonLinear Programs");
                        Document xml = getNonLinearProgramData();

                        if (xml != null) {
                            CollectCommand cmd = new CollectCommand(CollectCommand.CmdType.XML_NON_LINEAR_PROGRAMS_UPDATE,_config.name, xml);
                            _queue.put(cmd);
                            _log.debug("nonlinear program data were updated");
                        }
                    } catch (InterruptedException e) {
                        _log.warn("Collector {}: Unable to add node in the queue - {}", _collectorId, e);
                        throw e;
                    }

                }

                // WorkflowSubtitleAlerts
                boolean  workflowSubtitleAlertsDataCollectSucceed = collectWorklowSubtitleAlertsData();
                if(_workflowSubtitleAlertsHaveToBeUpdated) {
                    try {

                        _log.info("Collect WorkflowSubtitleAlerts");
                        Document xml = getWorklowSubtitleAlertsData();

                        if (xml != null) {
                            CollectCommand cmd = new CollectCommand(CollectCommand.CmdType.XML_WORKFLOW_SUBTITLE_ALERTS_UPDATE,_config.name, xml);
                            _queue.put(cmd);
                            _log.debug("WorkflowSubtitleAlerts data were updated");
                        }
                    } catch (InterruptedException e) {
                        _log.warn("Collector {}: Unable to add node in the queue - {}", _collectorId, e);
                        throw e;
                    }

                }

                // NewsConductors
                boolean  newsConductorDataCollectSucceed = collectNewsConductorData();
                if(_newsConductorsHaveToBeUpdated) {
                    try {

                        _log.info("Collect Conductors");
                        // This kind is fetched as a String rather than a JDOM Document, and it is
                        // sent with the JSON command type.
                        String data = getNewsConductorData();

                        if (data != null) {
                            CollectCommand cmd = new CollectCommand(CollectCommand.CmdType.JSON_NEWS_CONDUTORS_UPDATE,_config.name, data);
                            _queue.put(cmd);
                            _log.debug("NewsConductors data were updated");
                        }
                    } catch (InterruptedException e) {
                        _log.warn("Collector {}: Unable to add node in the queue - {}", _collectorId, e);
                        throw e;
                    }

                }


                // Only the collect() results count here; a load() that fails and returns null does
                // not stop the collector from being marked active. For example, if only the
                // playlist alerts collect throws, the collector is marked inactive and the next
                // pass starts after 10000 ms instead of 60000 ms.
                if(playlistsDataCollectSucceed
                  && playlistAlertsDataCollectSucceed
                   && ingestWorkflowsDataCollectSucceed
                    && nonLinearProgramDataCollectSucceed
                     && workflowSubtitleAlertsDataCollectSucceed
                      && newsConductorDataCollectSucceed) {


                    StatusSharedMemory.getInstance().setCollectorActive(_config.name, true);

                    _log.info("All done, new collect after 60s");
                    Thread.sleep(60000);
                }
                else {
                    StatusSharedMemory.getInstance().setCollectorActive(_config.name, false);
                    _log.warn("One or more collect fail, retry after 10s");
                    Thread.sleep(10000);
                }

            }

        }  catch (InterruptedException e) {
            // Reached when an interrupt hits sleep() or put(), including the InterruptedException
            // rethrown by a queue step; the thread then ends.
            _log.info(_config.name + "collector stopped");

        }

    }



    /*
     * Playlists
     */

    private boolean collectPlaylistsData() {
        try {
            // Any exception from this loader, checked or unchecked, is logged and reported as a
            // failed collect.
            _playlistsHaveToBeUpdated = _playlistsLoader.collect();
            return true;

        } catch (Exception e) {
            _log.error("Playlists", e);

        }
        return false;
    }


    private Document getPlaylistsData() {
        try {
            // A failure is logged and turned into null, which run() takes as nothing to queue.
            return _playlistsLoader.load();
        } catch (Exception e) {
            _log.error("Playlists", e);
        }

        return null;
    }


    /*
     * PlaylistAlerts
     */

    private boolean collectPlaylistAlertsData() {
        try {
            // Only IOException and JDOMException are turned into a failed collect here; the same
            // holds for the ingest workflows, non-linear programs and subtitle alerts loaders.
            _playlistAlertsHaveToBeUpdated = _playlistAlertsLoader.collect();
            return true;
        } catch (IOException e) {
            _log.error("PlaylistAlerts", e);

        } catch (JDOMException e) {
            _log.error("PlaylistAlerts", e);
        }
        return false;
    }

    private Document getPlaylistAlertsData() {
        try {
            return _playlistAlertsLoader.load();
        } catch (Exception e) {
            _log.error("PlaylistAlerts", e);
        }

        return null;
    }


    /*
     * IngestWorkflows
     */

    private boolean collectIngestWorkflowsData() {
        try {
            _ingestWorkflowsHaveToBeUpdated = _ingestWorkflowsLoader.collect();
            return true;
        } catch (IOException e) {
            _log.error("IngestWorkflows", e);

        } catch (JDOMException e) {
            _log.error("IngestWorkflows", e);
        }
        return false;
    }


    private Document getIngestWorkflowsData(String ruleListKey) {
        try {
            // Returns null when load() throws, so run() sends no command for that key.
            return _ingestWorkflowsLoader.load().get(ruleListKey);
        } catch (Exception e) {
            _log.error("IngestWorkflows", e);
        }

        return null;
    }



    /*
     * NonLinearPrograms
     */

    private boolean collectNonLinearProgramData() {
        try {
            _nonLinearProgramsHaveToBeUpdated = _nonLinearProgramsLoader.collect();
            return true;

        } catch (IOException e) {
            _log.error("NonLinear Programs", e);

        } catch (JDOMException e) {
            _log.error("NonLinear Programs", e);
        }
        return false;
    }

    private Document getNonLinearProgramData() {
        try {
            return _nonLinearProgramsLoader.load();
        } catch (Exception e) {
            _log.error("NonLinear Programs", e);
        }

        return null;
    }



    /*
     * WorkflowSubtitleAlerts
     */

    private boolean collectWorklowSubtitleAlertsData() {
        try {
            _workflowSubtitleAlertsHaveToBeUpdated = _workflowSubtitleAlertsLoader.collect();
            return true;

        } catch (IOException e) {
            _log.error("WorkflowSubtitleAlerts ", e);

        } catch (JDOMException e) {
            _log.error("WorkflowSubtitleAlerts ", e);
        }
        return false;
    }

    private Document getWorklowSubtitleAlertsData() {
        try {
            return _workflowSubtitleAlertsLoader.load();
        } catch (Exception e) {
            _log.error("WorkflowSubtitleAlerts ", e);
        }

        return null;
    }




    /*
     * NewsConductors
     */

    private boolean collectNewsConductorData() {
        try {
            // Only IOException is caught and reported as a failed collect for this loader.
            _newsConductorsHaveToBeUpdated = _newsConductorsLoader.collect();
            return true;

        } catch (IOException e) {
            _log.error("NewsConductors ", e);
        }
        return false;
    }

    private String getNewsConductorData() {
        try {
            // Returns the payload text, or null when loading fails.
            return _newsConductorsLoader.load();
        } catch (Exception e) {
            _log.error("NewsConductors ", e);
        }

        return null;
    }



    /**
     * Clearing the flag ends the loop at its next check, and the interrupt wakes the thread from
     * sleep() or a blocked put(). The thread then leaves through run()'s InterruptedException
     * handler instead of waiting out a sleep of up to 60 s.
     */
    public void stopCollect() throws SQLException {
        _isRunning = false;
        this.interrupt();
    }


    /**
     * Returns the configuration object passed to the constructor, not a copy.
     */
    public CollectorConfiguration getConfiguration() {
        return _config;
    }

}
