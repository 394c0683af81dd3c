/*
 * Runs one thread per view configuration that, while at least one listener is attached, rebuilds
 * the view's XML document from monitoring and broadcast shared memory at random intervals, saves
 * it to a file and hands the root element to the listeners on a cached executor. Each pass walks
 * the root's children under _mutex and dispatches on element name to a manage method. That method
 * rewrites the element's attributes and children and sets _CHANGE to say whether the display must
 * redraw it. State that must survive between passes lives in the ViewModel and in maps keyed by
 * element ID, and only a reload discards it. Status, downtime and acknowledge events found while
 * elements are processed go into a bounded priority queue, which is copied into every
 * eventslogdata node at the end of the pass. Panels that show broadcast data get a shared *Data
 * node, which is refreshed only when the source's last-update time is newer than the one stored on
 * the node.
 */
package fr.pelsator.nds.nvs.Controllers;

import fr.sollafen.blackmagic.NameableThreadFactory;
import fr.fenvavio.common.Xml2Utils;
import fr.fenvavio.ui.TrafficLights;
import fr.pelsator.nds.lib.commons.MathUtils;
import fr.pelsator.nds.lib.commons.NHDSv2Protocol;
import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.AbstractElementModel;
import fr.pelsator.nds.lib.ncas.models.AcknowledgeModel;
import fr.pelsator.nds.lib.ncas.models.DowntimeModel;
import fr.pelsator.nds.lib.ncas.models.ElementModel;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.MetricModel;
import fr.pelsator.nds.lib.ncas.models.ServiceModel;
import fr.pelsator.nds.lib.player.models.ChartModel;
import fr.pelsator.nds.lib.player.models.DetailDataModel;
import fr.pelsator.nds.lib.player.models.EventsModels.AcknowledgeEventModel;
import fr.pelsator.nds.lib.player.models.EventsModels.DowntimeEventModel;
import fr.pelsator.nds.lib.player.models.EventsModels.EventModel;
import fr.pelsator.nds.lib.player.models.EventsModels.StatusEventModel;
import fr.pelsator.nds.lib.player.models.LinkColorRangeModel;
import fr.pelsator.nds.lib.player.models.LinkModel;
import fr.pelsator.nds.lib.player.models.OsMapRectangleModel;
import fr.pelsator.nds.lib.player.models.draw.DrawModel;
import fr.pelsator.nds.lib.player.models.draw.DrawParametersModel;
import fr.pelsator.nds.lib.player.models.eventslog.EventLogDataModel;
import fr.pelsator.nds.lib.player.models.eventslog.EventsLogContainerModel;
import fr.pelsator.nds.lib.player.models.nla.NLAModel;
import fr.pelsator.nds.lib.player.models.rectangle.RectangleModel;
import fr.pelsator.nds.lib.rest.ncas.GraphMetricResponse;
import fr.pelsator.nds.lib.rest.ncas.GraphResponse;
import fr.pelsator.nds.lib.rest.ncas.GraphsResponse;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nvs.Data.OBJECTSTATE;
import fr.pelsator.nds.nvs.Data.Orchestrator;
import fr.pelsator.nds.nvs.Data.SharedMemories.BroadcastSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.ViewSharedMemory;
import fr.pelsator.nds.nvs.Data.ViewModel;
import fr.pelsator.nds.nvs.Data.VirtualElement;
import fr.pelsator.nds.nvs.Data.predictif.loaders.ZimbraXmlLoader;
import fr.pelsator.nds.nvs.Exception.ConfigurationNotExistException;
import fr.pelsator.nds.nvs.Languages.LanguageLoader;
import fr.pelsator.nds.nvs.Languages.V3_NHDSText;
import fr.pelsator.nds.nvs.Models.ViewsModels.Zone.AstractFilteredZone;
import fr.pelsator.nds.nvs.Models.ViewsModels.Zone.FilteredRectZoneModel;
import fr.pelsator.nds.nvs.Models.ViewsModels.Zone.OsMapZoneModel;
import fr.pelsator.nds.nvs.MySQL.DbConfiguration;
import fr.pelsator.nds.nvs.XML.RemoveServiceDataFilter;
import fr.pelsator.nds.nvs.XML.RemoveTimeLineChannelFilter;
import fr.pelsator.nds.nvs.XML.predictif.EventGroupsFilter;
import fr.pelsator.nds.nvs.XML.predictif.TimeScope;
import fr.pelsator.nds.nvs.XML.predictif.TimeScopeEventFilter;
import fr.pelsator.nds.nvs.XML.stackFilter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This holds the view's XML configuration and the event queue that feeds its events-log panels.
 * updateConfigurations rebuilds the document under _mutex.
 *
 * A thread whose manageRectangleElement rebuilds a rectangle XML element from the monitoring
 * shared memory on each call. Per-rectangle state persists in model, keyed by the ID attribute.
 *
 * Rewrites view XML elements (texts, links, agendas) into the attributes the display reads. Each
 * one gets a _CHANGE flag telling whether it needs redrawing.
 */
public class ViewController extends Thread {
    /**
     * Receives each rebuilt root element through update, and a clean call when the view is reset
     * or stops; both calls run on the listener executor, not on the view thread, and in no fixed
     * order between listeners.
     */
    public interface ConfigurationListener {
        void update(ViewController c, Element root);
        void clean(ViewController c);
    }

    private static final org.slf4j.Logger _log = LoggerFactory.getLogger(ViewController.class);
    /**
     * Localized strings such as text_not_associated and field_not_finded are read from this
     * bundle, loaded once for the JVM default locale.
     */
    private static ResourceBundle lang = ResourceBundle.getBundle(V3_NHDSText.class.getName(), Locale.getDefault());
    /**
     * Guards replacement of _xmlConfiguration and the whole rebuild in updateConfigurations, so
     * getConfiguration does not clone a document while a pass is rewriting it.
     */
    private final ReentrantLock _mutex=new ReentrantLock();
    private MonitoringSharedMemory _sm;
    private DbConfiguration _db;
    private int configurationId =-1;
    /**
     * Holds every per-element model, the colour model and the link colour table for this view;
     * clean() swaps in a fresh instance, so code reads it through model or getModel each time
     * instead of keeping a reference.
     */
    private ViewModel model = new ViewModel();
    private final static int LOGCAPACITY = 50;
    /**
     * Events gathered during passes, ordered by EventModel.EventModelComparator rather than by
     * arrival; pushTolog keeps it at LOGCAPACITY entries, and updateConfigurations empties it
     * after handing it to the eventslog panels, or at once when the view has none.
     */
    private final BlockingQueue<EventModel> log = new PriorityBlockingQueue<EventModel>(LOGCAPACITY,
            EventModel.EventModelComparator);
    /**
     * One container per eventslog panel ID, created the first time manageEventsLogElement sees
     * that ID and kept until clean(); each container turns queued events into rows for its panel
     * and supplies the capacity used to trim them.
     */
    private final ConcurrentMap<String, EventsLogContainerModel> eventslogContainers = new ConcurrentHashMap<>();
    /**
     * Milliseconds the last updateConfigurations pass took, measured from before it takes the lock
     * to after it releases it.
     */
    private long processDuration = 0;
    /**
     * Set to true when a pass meets a conductorTrain element; no pass sets it back to false, only
     * the setter can.
     */
    private boolean haveConductorTrainPanel = false;
    private final BroadcastSharedMemory _broadcastSM;
    private final ViewSharedMemory _viewSM;
    private final ConfigurationModel _configuration;
    /**
     * Formats check and state-change times; the formatted last check is also stored in _LAST_CHECK
     * and compared as text on the next pass to detect changes, so both sides of that comparison
     * must come from this same formatter.
     */
    private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");

    /**
     * Runs listener callbacks off the view thread; run()'s final cleanup shuts it down.
     */
    private final ExecutorService executorService;

    /**
     * Loads the configuration document from the database and builds the 101-row link colour table.
     * It throws ConfigurationNotExistException before any document is loaded when the ID is
     * absent, and SQLException from the database calls.
     */
    public ViewController(int configurationId) throws SQLException, ConfigurationNotExistException {
        super();

        // Temporary name based on the ID; run() renames the thread once the model carries the view
        // name.
        this.setName(MessageFormat.format("Config {0}", configurationId));

        ThreadFactory threadFactory;
        threadFactory = new NameableThreadFactory("View-" + configurationId + "-Listeners");
        // A cached pool creates a thread whenever no idle one is free and reuses idle ones, so the
        // number of callbacks running at the same time is not bounded.
        executorService = Executors.newCachedThreadPool(threadFactory);

        _configuration = SharedMemory.getInstance().getConfiguration();
        _sm = MonitoringSharedMemory.getInstance();
        _broadcastSM = BroadcastSharedMemory.getInstance();
        _viewSM = ViewSharedMemory.getInstance();
        this.configurationId = configurationId;
        model.setId(configurationId);
        _db = new DbConfiguration(ServerController.getInstance().sqlDataSourceManager);
        // Checked before loading, so a missing ID fails here with ConfigurationNotExistException
        // and no controller object is created.
        if (!_db.checkConfigurationExist(configurationId)) throw new ConfigurationNotExistException("Unable to find configuration " + configurationId + " in database");
        // The loader is given model along with the ID, and the returned document becomes the live
        // configuration through setConfiguration.
        setConfiguration(_db.getNHDSConfiguration(this.configurationId,model));

        // Row index is a percentage from 0 to 100, hence 101 rows; the columns are arrow colour,
        // border colour, text colour and the dashed flag as a string, in the order
        // manageLinkElement reads them. Every row starts with black arrows, grey border and text,
        // and solid lines.
        String[][] colors = new String[101][4];
        for (int j = 0; j < 101; j++) {
            colors[j][0] = "#000000";
            colors[j][1] = "#4B4B4B";
            colors[j][2] = "#4B4B4B";
            colors[j][3] = "false";
        }
        // Each configured range overwrites rows start to end inclusive, and a later range wins
        // where ranges overlap. For example, a range from 80 to 100 replaces rows 80..100 and
        // leaves rows 0..79 at the defaults. A start below 0 or an end above 100 throws
        // ArrayIndexOutOfBoundsException here.
        for (LinkColorRangeModel c : _configuration.linkColors) {
            for (int j = c.start; j <= c.end; j++) {
                colors[j][0] = c.arrowColor;
                colors[j][1] = c.borderColor;
                colors[j][2] = c.textColor;
                colors[j][3] = c.dashed;
            }
        }
        getModel().setLinkColors(colors);

    }

    /**
     * Keeps the queue at LOGCAPACITY: with 50 events queued, the head is dropped before the new
     * event is added. The head is the first event by the queue's comparator, not necessarily the
     * one that arrived first.
     */
    private void pushTolog(EventModel e) {
        if(log.size() >= LOGCAPACITY) {
            log.poll();
        }
        log.offer(e);
    }
    /**
     * Adds a batch one event at a time, so each event goes through the same capacity check.
     */
    private void pushTolog(List<EventModel> e) {
        for(EventModel em : e)
            pushTolog(em);
    }
    /**
     * Resets everything built from the previous document: queued events, eventslog containers and
     * the whole ViewModel, so every rectangle, draw, chart, NLA and link model is rebuilt on the
     * next pass. The link colour table belongs to the model and is rebuilt the same way as in the
     * constructor.
     */
    private void clean() {
        log.clear();
        eventslogContainers.clear();
        model = new ViewModel();
        // The fresh model gets the configuration ID again, as in the constructor.
        model.setId(configurationId);

        String[][] colors = new String[101][4];
        for (int j = 0; j < 101; j++) {
            colors[j][0] = "#000000";
            colors[j][1] = "#4B4B4B";
            colors[j][2] = "#4B4B4B";
            colors[j][3] = "false";
        }
        for (LinkColorRangeModel c : _configuration.linkColors) {
            for (int j = c.start; j <= c.end; j++) {
                colors[j][0] = c.arrowColor;
                colors[j][1] = c.borderColor;
                colors[j][2] = c.textColor;
                colors[j][3] = c.dashed;
            }
        }
        getModel().setLinkColors(colors);

    }

    public ViewModel getModel() {
        return model;
    }

    /**
     * Copy-on-write, so run() and the notify methods can iterate while other threads add or remove
     * listeners; its size drives run()'s start, refresh and grace-period logic.
     */
    private List<ConfigurationListener> onEventListener = new CopyOnWriteArrayList<>();
    /**
     * The live view document; it is replaced only through setConfiguration and is emptied and set
     * to null when run() ends.
     */
    private Document _xmlConfiguration;

    public void addConfigurationListener(ConfigurationListener listener) {
        onEventListener.add(listener);
        _log.info("Add listener ({})",model.getName());
    }

    public void removeConfigurationListener(ConfigurationListener listener) {
        onEventListener.remove(listener);
        _log.info("Remove listener ({})", model.getName());
    }

    /**
     * Queues one update per listener on the executor and passes the live root element, not a
     * clone; listeners therefore hold the same element that later passes rewrite in place. Null
     * entries are only logged.
     */
    private void notifyUpdate(Element element) {
        for (ConfigurationListener el : onEventListener) {
            if (el != null)
                executorService.execute(() -> el.update(this, element));
            else
                _log.warn("Configuration listener is null !");
        }
    }
    /**
     * Same dispatch as notifyUpdate, asking every listener to drop what it built from the previous
     * document; run() calls it on reload, in its inner finally when time is 0, and in its final
     * cleanup.
     */
    private void notifyClean() {
        for (ConfigurationListener el : onEventListener) {
            if (el != null)
                executorService.execute(() -> el.clean(this));
            else
                _log.warn("Configuration listener is null !");
        }
    }
    /**
     * Returns a deep copy made under the lock, so callers can read or change it without touching
     * the live document.
     */
    public Document getConfiguration() {
        _mutex.lock();
        Document retour = _xmlConfiguration.clone();
        _mutex.unlock();
        return retour;
    }
    /**
     * Detaches every child of the old document before dropping it, under the same lock as
     * updateConfigurations, so a pass sees either the old document or the new one and never a
     * partial swap.
     */
    private void setConfiguration(Document conf) {
        _mutex.lock();
        if (null != _xmlConfiguration) _xmlConfiguration.removeContent().clear();
        _xmlConfiguration = null;

        _xmlConfiguration = conf;
        _mutex.unlock();
    }

    /**
     * Maps service states 0 to 4 to their names; any other value, negative ones included, gives
     * ERROR.
     */
    private String getSvcStatusName(int serviceState) {
        String retour;
        switch (serviceState) {
            case 0:
                retour = "OK";
                break;
            case 1:
                retour = "WARNING";
                break;
            case 2:
                retour = "CRITICAL";
                break;
            case 3:
                retour = "UNKNOWN";
                break;
            case 4:
                retour = "PENDING";
                break;
            default:
                retour = "ERROR";
                break;
        }
        return retour;
    }
    /**
     * Host states cover only 0 to 2; 3 and above give ERROR, unlike the service mapping.
     */
    private String getHostStatusName(int hostState) {
        String retour;
        switch (hostState) {
            case 0:
                retour = "UP";
                break;
            case 1:
                retour = "DOWN";
                break;
            case 2:
                retour = "UNREACHABLE";
                break;
            default:
                retour = "ERROR";
                break;
        }
        return retour;
    }

    /**
     * Written by setActive from other threads and read by run()'s loops, hence volatile; clearing
     * it stops the thread when the current sleep ends and the next loop check runs.
     */
    private volatile boolean active = true;
    /**
     * Seconds spent in the grace wait of the current session; run() resets it at the start of each
     * session and its inner finally tests it.
     */
    private int time = 0;
    /**
     * Set through setMarkToBeReloaded; run() checks it at the start of each update cycle and
     * clears it after reloading.
     */
    private boolean markToBeReloaded = false;

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Serves sessions until no listener comes back in time. It waits for a first listener,
     * refreshes while any listener is attached, then waits up to 30 s for one to return before
     * stopping. A JDOMException ends only the current session and the outer loop starts a new one;
     * any other exception, including an interrupt, ends the thread.
     */
    @Override
    public void run() {
        // Renamed once the model holds the view name, replacing the ID-based name from the
        // constructor.
        this.setName(MessageFormat.format("View {0}", model.getName()));

        try {
            while (active) {
                try {
                    _log.info("Config start      : {}", model.getName());
                    time = 0;
                    // Polls every 50 ms until the first listener registers or the thread is
                    // deactivated.
                    while (onEventListener.size() == 0 && active) {
                        Thread.sleep(50);
                    }
                    while (onEventListener.size() != 0 && active) {
                        // A reload calls clean() first so that the fresh model is the one handed
                        // to the loader; listeners are told to clean before they receive the new
                        // document at the end of this cycle.
                        if (this.isMarkToBeReloaded()) {
                            _log.info("Reload");
                            clean();
                            setConfiguration(_db.getNHDSConfiguration(configurationId, model));
                            notifyClean();
                            setMarkToBeReloaded(false);
                        }
                        // Each cycle runs in this order: rebuild, save to file, notify; the save
                        // and the notification read _xmlConfiguration outside the lock.
                        updateConfigurations();
                        enregistre(_configuration.getViewPath(), model.getName());
                        notifyUpdate(_xmlConfiguration.getRootElement());
                        // Sleeps a random time between view_scheduling_min and view_scheduling_max
                        // seconds; with 5 and 10 the wait is 5000 to 9999 ms.
                        int wait = getRandomInteger(_configuration.view_scheduling_min * 1000, _configuration.view_scheduling_max * 1000);
                        _log.debug("Wait for {}", wait);
                        Thread.sleep(wait);
                    }
                    _log.info("Wait for possible new listener");
                    // Waits up to thirty one-second steps for a new listener; a listener arriving
                    // sooner ends the wait, and the outer loop starts a new session.
                    while (onEventListener.size() == 0 && time < 30) {
                        Thread.sleep(1000);
                        time++;
                    }
                    // Only an empty listener list after the full grace period stops the thread.
                    if (onEventListener.size() == 0)
                        active = false;
                } catch (JDOMException e) {
                    _log.error("XML", e);
                } finally {
                    // time only grows while the grace loop above sleeps, so listeners are told to
                    // clean only when that wait never ran a full second, such as after a
                    // JDOMException or when a listener was already back.
                    if (0 == time) {
                        notifyClean();
                    }
                }
            }
            _log.debug("Configuration thread exit, no more client");
        } catch (InterruptedException e) {
            _log.error("Thread", e);
        } catch (Exception e) {
            _log.error("Unknown", e);
        } finally {
            // Final cleanup runs however the loop ended. Listeners are told to clean, the document
            // is emptied, the configuration is removed from the view shared memory, and the
            // listener threads are interrupted with a wait of at most 5 s for them to finish.
            try {
                notifyClean();
            } catch (Exception e) {
                _log.error("Unknown", e);
            }
            if (_xmlConfiguration != null) _xmlConfiguration.removeContent().clear();
            _xmlConfiguration = null;
            try {
                _viewSM.removeConfiguration(this.configurationId);
            } catch (InterruptedException e) {
                _log.error("Unknown", e);
            }
            executorService.shutdownNow();
            try {
                executorService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        _log.info("Config stop       : {}", model.getName());
    }
    /**
     * Writes the current document, pretty-printed, to path followed by the view name with every
     * non-word character removed: a view named "Room 1/B" is saved as "Room1B.xml". path is
     * prefixed as it is, so it must end with its own separator. A write failure is only logged.
     */
    private void enregistre(String path, String viewName) {// Enregistrement dans le fichier
        viewName = viewName.replaceAll("\\W+", "");
        String fichier = MessageFormat.format("{0}{1}.xml", path, viewName);
        try (FileOutputStream out = new FileOutputStream(fichier)) {
            XMLOutputter sortie = new XMLOutputter(Format.getPrettyFormat());
            sortie.output(_xmlConfiguration, out);
        } catch (java.io.IOException e) {
            _log.error("Save configuration to file {} - {}", fichier, e.getMessage());
        }
    }
    /**
     * Returns a value from aStart up to but not including aEnd by truncating Math.random() scaled
     * to the width; equal bounds always give aStart, so 5000 and 5000 give 5000.
     */
    private int getRandomInteger(int aStart, int aEnd){
        return ((int) (Math.random()*(aEnd - aStart)) + aStart);
    }

    /*Parcourt les elements de la configuration, collecte les filtres des panneaux
      puis reconstruit les noeuds de donnees a partir des memoires partagees*/
    private boolean updateConfigurations() throws Exception {
        // Live child list of the root; the *Data and eventslogdata nodes added later in this pass
        // come after the loop, and on later passes they match no branch and are skipped.
        List<Element> elements = _xmlConfiguration.getRootElement().getChildren();
        // Reports whether the document had any child to process.
        boolean retour = false;
        // Each flag records whether a panel of that kind exists in this document; the matching
        // *Data node below is created or refreshed only when its flag is set.
        boolean haveStackPanel = false;
        boolean haveTimeLinePanel = false;
        boolean haveTimelineAlertsPanel = false;
        boolean haveEventBoardPanel = false;
        boolean haveEventGroupSummariesPanel = false;
        boolean haveEventGroupCountersPanel = false;
        boolean haveWorkflowSubtitleAlertsPanel = false;
        boolean haveEventsLog = false;

        // Largest ZONE_NB_RECT seen per stack ID: two stacks with ID s1 and sizes 5 and 8 give s1
        // -> 8. The map is handed to stackFilter to trim the ingest data.
        HashMap<String, Integer> stacksSize = new HashMap<>();
        // Capacity per eventslog ID, used to trim each panel's rows after new events are appended.
        HashMap<String, Integer> eventsLogSize = new HashMap<>();
        // Filter inputs gathered from every panel of a kind. When parsing a panel's DATA fails,
        // the collection is set to null, and the refresh step below then treats that panel kind as
        // unfiltered and sends it the whole source data.
        List<String> timeLineChannels = new ArrayList<String>();
        Set<Integer> eventBoardGroups = new HashSet<>();
        Set<TimeScope> eventBoardTimeScopes = new HashSet<>();
        Set<Integer> eventGroupSummariesGroups = new HashSet<>();
        Set<TimeScope> eventGroupSummariesTimeScopes = new HashSet<>();
        Set<Integer> eventGroupCountersGroups = new HashSet<>();
        Set<TimeScope> eventGroupCountersTimeScopes = new HashSet<>();
        List<String> services = new ArrayList<String>();
        long debut = System.currentTimeMillis();
        /*Lock du model car lors de son update on ne veut pas qu'il y ai une autre update*/
        _mutex.lock();
        try {
        int nbDetailsposition = 0;
        int nbLink = 0;
        // Rectangle IDs for generated zones start after the highest ID stored in the database, and
        // each zone adds its rectangle count, so IDs stay distinct across zones in one pass: with
        // 40 stored and zones of 6 and 4 rectangles, the IDs are 41..46 and 47..50.
        int offsetRect = model.getMaxIdInDb();
        if (elements.size() > 0) {
            retour = true;
        }


        // Dispatches on element name. Any exception from one element is logged with that element
        // and the loop moves on, so one broken panel does not stop the others. Names with no
        // branch are left untouched.
        for (Element el : elements) {
            try {
                if (el.getName().equals("rectangle")) {
                    manageRectangleElement(el);
                } else if (el.getName().equals("filteredRect")) {
                    // The zone's children are the rectangles it has just regenerated; each then
                    // goes through the same processing as a standalone rectangle.
                    offsetRect += manageFilteredRectElement(el, offsetRect);

                    for (Element el2 : el.getChildren()) {
                        manageRectangleElement(el2);
                    }
                } else if (el.getName().equals("osMap")) {
                    offsetRect += manageOsMapZoneElement(el, offsetRect);
                    for (Element el2 : el.getChildren()) {
                        manageRectangleElement(el2);
                    }
                } else if (el.getName().equals("eventslog")) {
                    EventsLogContainerModel elcm = manageEventsLogElement(el);
                    haveEventsLog = true;
                    if (elcm != null) {
                        eventsLogSize.put(elcm.getId(), elcm.getCapacity());
                    }
                } else if (el.getName().equals("rectVirtualElement")) {
                    manageRectangleVHElement(el);
                } else if (el.getName().equals("graph")) {
                    manageGraphElement(el);
                } else if (el.getName().equals("info")) {
                    manageInfoElement(el);
                } else if (el.getName().equals("link")) {
                    // Links are numbered by their position among link elements in this pass, and
                    // that number keys their LinkModel; reordering links in the document therefore
                    // hands stored coordinates to a different link.
                    manageLinkElement(el, Integer.toString(nbLink));
                    nbLink++;
                } else if (el.getName().equals("nla")) {
                    manageNlaElement(el);
                } else if (el.getName().equals("draw")) {
                    manageDrawElement(el);
                } else if (el.getName().equals("stack")) {
                    haveStackPanel = true;
                    try {
                        // Integer.decode also accepts 0x hexadecimal and leading-zero octal, so
                        // "010" means 8.
                        int maxElements = Integer.decode(el.getAttributeValue("ZONE_NB_RECT"));
                        String id = el.getAttributeValue("ID");
                        if (stacksSize.containsKey(id)) {
                            if (stacksSize.get(id) < maxElements) {
                                stacksSize.put(id, maxElements);
                            }
                        } else {
                            stacksSize.put(id, maxElements);
                        }
                    } catch (Exception e) {
                        _log.error("Stack filter", e);
                        // A failure in any stack clears the whole map, which turns stack trimming
                        // off for this pass because the filter is built only from a non-empty map.
                        stacksSize.clear();
                    }
                    el.setAttribute("_CHANGE", "false");
                } else if (el.getName().equals("timeline")) {
                    haveTimeLinePanel = true;
                    try {
                        // Channel IDs come from the timeline children of the timelines element in
                        // the panel's DATA XML; they are later given to
                        // RemoveTimeLineChannelFilter to select what is removed from the
                        // playlists.
                        Element root = Xml2Utils.getRootElement(el.getAttributeValue("DATA"));
                        Element timelines = root.getChild("timelines");
                        for (Element channel : timelines.getChildren("timeline")) {
                            String channelId = channel.getAttributeValue("id");
                            timeLineChannels.add(channelId);
                        }
                    } catch (Exception e) {
                        _log.error("TimeLine filter", e);
                        timeLineChannels = null;
                    }
                    el.setAttribute("_CHANGE", "false");
                } 
                else if (el.getName().equals("conductorAlerts") || el.getName().equals("osmap")) {
                    el.setAttribute("_CHANGE", "false");
                } 
                else if (el.getName().equals("conductorTrain")) {
                    haveConductorTrainPanel = true;
                    el.setAttribute("_CHANGE", "false");
                } else if (el.getName().equals("workflow")) {
                    haveTimelineAlertsPanel = true;
                    el.setAttribute("_CHANGE", "false");
                } else if (el.getName().equals("workflowSubtitleAlerts")) {
                    haveWorkflowSubtitleAlertsPanel = true;
                    try {
                        Element root = Xml2Utils.getRootElement(el.getAttributeValue("DATA"));
                        Element configuration = root.getChild("configuration");
                        // Only the indicatorId of each panel's configuration element is collected;
                        // it feeds RemoveServiceDataFilter.
                        services.add(configuration.getAttributeValue("indicatorId"));
                    } catch (Exception e) {
                        _log.error("Service filter", e);
                        services = null;
                    }
                    el.setAttribute("_CHANGE", "false");
                } else if (el.getName().equals("eventBoard")) {
                    haveEventBoardPanel = true;
                    try {
                        Element root = Xml2Utils.getRootElement(el.getAttributeValue("DATA"));
                        Element eventGroups = root.getChild("eventGroups");
                        // Groups go both into the view-wide set, which filters event groups, and
                        // into a per-panel TimeScope that pairs the panel's own groups with its
                        // time window.
                        Set<Integer> elementEventBoardGroups = new HashSet<>();
                        for (Element eventGroup: eventGroups.getChildren("eventGroup")) {
                            String eventGroupId = eventGroup.getAttributeValue("id");
                            elementEventBoardGroups.add(Integer.parseInt(eventGroupId));
                        }
                        Element configuration = root.getChild("configuration");

                        eventBoardGroups.addAll(elementEventBoardGroups);
                        TimeScope timeScope = this.getTimeScopeFromElementConfiguration(elementEventBoardGroups, configuration);
                        eventBoardTimeScopes.add(timeScope);
                    } catch (Exception e) {
                        _log.error("EventGroupCounters filter", e);
                        eventBoardGroups = null;
                        eventBoardTimeScopes = null;
                    }
                    el.setAttribute("_CHANGE", "false");
                } else if (el.getName().equals("eventGroupSummaries")) {
                    haveEventGroupSummariesPanel = true;
                    try {
                        Element root = Xml2Utils.getRootElement(el.getAttributeValue("DATA"));
                        Element eventGroups = root.getChild("eventGroups");
                        Set<Integer> elementEventGroupSummariesGroups = new HashSet<>();
                        for (Element eventGroup: eventGroups.getChildren("eventGroup")) {
                            String eventGroupId = eventGroup.getAttributeValue("id");
                            elementEventGroupSummariesGroups.add(Integer.parseInt(eventGroupId));
                        }
                        Element configuration = root.getChild("configuration");

                        eventGroupSummariesGroups.addAll(elementEventGroupSummariesGroups);
                        TimeScope timeScope = this.getTimeScopeFromElementConfiguration(elementEventGroupSummariesGroups, configuration);
                        eventGroupSummariesTimeScopes.add(timeScope);
                    } catch (Exception e) {
                        _log.error("EventGroupSummaries filter", e);
                        eventGroupSummariesGroups = null;
                        eventGroupSummariesTimeScopes = null;
                    }
                    el.setAttribute("_CHANGE", "false");
                } else if (el.getName().equals("eventGroupCounters")) {
                    haveEventGroupCountersPanel = true;
                    try {
                        Element root = Xml2Utils.getRootElement(el.getAttributeValue("DATA"));
                        // An eventGroupCounters panel names a single eventGroup rather than a list
                        // of them.
                        Element eventGroup = root.getChild("eventGroup");
                        String eventGroupId = eventGroup.getAttributeValue("id");
                        Set<Integer> elementEventGroupCountersGroups = new HashSet<>();
                        elementEventGroupCountersGroups.add(Integer.parseInt(eventGroupId));
                        eventGroupCountersGroups.add(Integer.parseInt(eventGroupId));
                        Element configuration = root.getChild("configuration");
                        TimeScope timeScope = this.getTimeScopeFromElementConfiguration(elementEventGroupCountersGroups, configuration);
                        eventGroupCountersTimeScopes.add(timeScope);
                    } catch (Exception e) {
                        _log.error("EventGroupCounters filter", e);
                        eventGroupCountersGroups = null;
                        eventGroupCountersTimeScopes = null;
                    }
                    el.setAttribute("_CHANGE", "false");
                } else if (el.getName().equals("droptv5")) {
                    // Both drop and drag elements go through manageDragElement, which sets _CHANGE
                    // from the text's date fields; the following line then sets it to false.
                    manageDragElement(el);
                    el.setAttribute("_CHANGE", "false");
                } else if (el.getName().equals("dragtv5")) {
                    manageDragElement(el);
                    el.setAttribute("_CHANGE", "false");
                } else if (el.getName().equals("nlaVirtualElement")) {
                    manageNlaVirtualElement(el);
                } else if (el.getName().equals("widget")) {

                    // _CHANGE is reset before the widget type is examined; only the calendar
                    // branch can set it back to true.
                    el.setAttribute("_CHANGE", "false");
                    if (el.getAttributeValue("WIDGETTYPE").equals("orchestrator")) {
                        // Placeholder kept when the address is not a valid URL or the orchestrator
                        // content can't be built.
                        String text = "<html>Unavaliable</html>";
                        try {
                            URL url = new URL(el.getAttributeValue("WIDGETADDRESS"));
                            text = new Orchestrator(url).toHTML();
                        } catch (Exception e) {
                            _log.error("{}", "", e);
                        }

                        el.setAttribute("TEXT", text);
                    } else if (el.getAttributeValue("WIDGETTYPE").equals("calendar")) {
                        manageWidgetAgenda(el);
                    } else if (!el.getAttributeValue("WIDGETTYPE").equals("ipcamera")
                            && !el.getAttributeValue("WIDGETTYPE").equals("rss")
                            && !el.getAttributeValue("WIDGETTYPE").equals("rss-scrolling")
                            && !el.getAttributeValue("WIDGETTYPE").equals("weather")
                            && !el.getAttributeValue("WIDGETTYPE").equals("stocks")
                            && !el.getAttributeValue("WIDGETTYPE").equals("meteo")
                            && el.getAttributeValue("WIDGETTYPE").equals("vlc")) {
                    }
                } else if (el.getName().equals("detailsposition")) {
                    // IDs are reassigned 0, 1, 2 and so on in document order on every pass, and
                    // alignment values are converted the same way as for rectangles.
                    el.setAttribute("ID", Integer.toString(nbDetailsposition));
                    el.setAttribute("HALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(el.getAttributeValue("HALIGNEMENT")));
                    el.setAttribute("HTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(el.getAttributeValue("HTEXTPOSITION")));
                    el.setAttribute("VALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(el.getAttributeValue("VALIGNEMENT")));
                    el.setAttribute("VTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(el.getAttributeValue("VTEXTPOSITION")));
                    el.setAttribute("_CHANGE", "false");
                    nbDetailsposition++;
                }
            } catch (Exception e) {
                _log.error("Configuration problem {} {}", Xml2Utils.toString(el), e);
            }
        }

        // Every data block below follows one pattern: find or create the named child of the root,
        // mark it unchanged, and rebuild DATA only when the stored _lastUpdate is older than the
        // source's timestamp. A missing or unparsable _lastUpdate throws into the empty catch and
        // leaves update true, so the first pass always fetches.
        String nodeName = "stackData";
        boolean update = true;
        if (haveStackPanel) {
            Element node = _xmlConfiguration.getRootElement().getChild(nodeName);
            if (node == null) {
                node = new Element(nodeName);
                _xmlConfiguration.getRootElement().addContent(node);
            }
            node.setAttribute("_CHANGE", "false");
            try {
                if (Long.parseLong(node.getAttributeValue("_lastUpdate")) >= _broadcastSM.getIngestWorkflowsLastUpdate()) {
                    update = false;
                }
            } catch (Exception e) {
            }
            if (update) {
                // The connection is closed in the finally block, whether or not reading the
                // filters or the ingest data fails.
                Connection connection = ServerController.getInstance().sqlDataSourceManager.getConnection();
                try {
                    ResultSet rs = _db.getStackFilters(connection, configurationId);
                    // The rule list key is the first column of the first row of this view's stack
                    // filters, or an empty string when there is no row.
                    String ruleListKey = "";
                    if (rs.next()) {
                        ruleListKey = rs.getString(1);
                    }
                    String data = null;
                    try {
                        Element root = _broadcastSM.getIngestWorkflowsXml(ruleListKey).getRootElement();
                        // Trimming is skipped when no stack sizes were collected, including after
                        // a parse error cleared the map.
                        if (stacksSize.size() > 0) {
                            stackFilter filter = new stackFilter(stacksSize);
                            List<Element> els = filter.filter(root);
                            for (Element el : els) {
                                root.removeContent(el);
                            }
                        }
                        data = Xml2Utils.toString(root);
                    } catch (Exception e) {
                        _log.debug("IngestWorkflows", e);
                    }
                    // _lastUpdate moves forward only when data was produced, so an unavailable or
                    // empty source is tried again on the next pass while the node keeps its
                    // previous DATA.
                    if (data != null && !data.isEmpty()) {
                        node.setAttribute("_lastUpdate", Long.toString(_broadcastSM.getIngestWorkflowsLastUpdate()));
                        node.setAttribute("DATA", data);
                        node.setAttribute("_CHANGE", "true");
                    } else {
                        _log.debug("IngestWorkflows unavailable");
                    }
                } finally {
                    connection.close();
                }
            } else {
                // When nothing is newer, the node's child content is removed; its DATA and
                // _lastUpdate attributes stay.
                node.removeContent().clear();
            }
        }
        nodeName = "timelineData";
        update = true;
        if (haveTimeLinePanel) {
            Element node = _xmlConfiguration.getRootElement().getChild(nodeName);
            if (node == null) {
                node = new Element(nodeName);
                _xmlConfiguration.getRootElement().addContent(node);
            }
            node.setAttribute("_CHANGE", "false");
            try {
                if (Long.parseLong(node.getAttributeValue("_lastUpdate")) >= _broadcastSM.getPlaylistsLastUpdate()) {
                    update = false;
                }
            } catch (Exception e) {
            }
            if (update) {
                String data = null;
                try {
                    Element root = _broadcastSM.getPlaylistsXml().getRootElement();
                    if (timeLineChannels != null) {
                        // removeContent with a filter detaches the root's children that the filter
                        // matches.
                        root.removeContent(new RemoveTimeLineChannelFilter(timeLineChannels));
                    }
                    data = Xml2Utils.toString(root);
                } catch (Exception e) {
                    _log.debug("Playlists", e);
                }
                if (data != null && !data.isEmpty()) {
                    node.setAttribute("_lastUpdate", Long.toString(_broadcastSM.getPlaylistsLastUpdate()));
                    node.setAttribute("DATA", data);
                    node.setAttribute("_CHANGE", "true");
                } else {
                    _log.debug("Playlists unavailable");
                }
            }
        }
        // Like stackData, this node loses its child content when nothing is newer, and it is sent
        // unfiltered.
        nodeName = "workflowData";
        update = true;
        if (haveTimelineAlertsPanel) {
            Element node = _xmlConfiguration.getRootElement().getChild(nodeName);
            if (node == null) {
                node = new Element(nodeName);
                _xmlConfiguration.getRootElement().addContent(node);
            }
            node.setAttribute("_CHANGE", "false");
            try {
                if (Long.parseLong(node.getAttributeValue("_lastUpdate")) >= _broadcastSM.getPlaylistAlertsLastUpdate()) {
                    update = false;
                }
            } catch (Exception e) {
                // Here a missing _lastUpdate is logged at debug level, unlike the other blocks.
                _log.debug("PlaylistAlerts", e);
            }
            if (update) {
                String data = null;
                try {
                    data = Xml2Utils.toString(_broadcastSM.getPlaylistAlertsXml().getRootElement());
                } catch (Exception e) {
                }
                if (data != null && !data.isEmpty()) {
                    node.setAttribute("_lastUpdate", Long.toString(_broadcastSM.getPlaylistAlertsLastUpdate()));
                    node.setAttribute("DATA", data);
                    node.setAttribute("_CHANGE", "true");
                } else {
                    _log.debug("PlaylistAlerts unavailable");
                }
            } 
            else {
                node.removeContent().clear();
            }
        }
        nodeName = "workflowSubtitleAlertsData";
        update = true;
        if (haveWorkflowSubtitleAlertsPanel) {
            Element node = _xmlConfiguration.getRootElement().getChild(nodeName);
            if (node == null) {
                node = new Element(nodeName);
                _xmlConfiguration.getRootElement().addContent(node);
            }
            node.setAttribute("_CHANGE", "false");
            try {
                if (Long.parseLong(node.getAttributeValue("_lastUpdate")) >= _broadcastSM.getWorkflowSubtitleAlertsLastUpdate()) {
                    update = false;
                }
            } catch (Exception e) {
            }
            if (update) {
                String data = null;
                try {
                    Element root = _broadcastSM.getWorkflowSubtitleAlertsXml().getRootElement();
                    if (services != null) {
                        root.removeContent(new RemoveServiceDataFilter(services));
                    }
                    data = Xml2Utils.toString(root);
                } catch (Exception e) {
                    _log.debug("ServiceGroup", e);
                }
                if (data != null && !data.isEmpty()) {
                    node.setAttribute("_lastUpdate", Long.toString(_broadcastSM.getWorkflowSubtitleAlertsLastUpdate()));
                    node.setAttribute("DATA", data);
                    node.setAttribute("_CHANGE", "true");
                } else {
                    _log.debug("WorkflowSubtitleAlerts unavailable");
                }
            }
        }
        // Filtering happens in two stages: EventGroupsFilter on the root's children, then
        // TimeScopeEventFilter on the children of each eventGroup element that remains.
        nodeName = "eventBoardData";
        update = true;
        if (haveEventBoardPanel) {
            Element node = _xmlConfiguration.getRootElement().getChild(nodeName);
            if (node == null) {
                node = new Element(nodeName);
                _xmlConfiguration.getRootElement().addContent(node);
            }
            node.setAttribute("_CHANGE", "false");
            try {
                if (Long.parseLong(node.getAttributeValue("_lastUpdate")) >= _broadcastSM.getNonLinearProgramsLastUpdate()) {
                    update = false;
                }
            } catch (Exception e) {
            }
            if (update) {
                String data = null;
                try {
                    Element root = _broadcastSM.getNonLinearProgramsXml().getRootElement();
                    if (eventBoardGroups != null) {
                        root.removeContent(new EventGroupsFilter(eventBoardGroups));
                    }
                    if (eventBoardTimeScopes != null && !eventBoardTimeScopes.isEmpty()) {
                        for (Element eventGroup: root.getChildren()) {
                            if (eventGroup.getName().equals("eventGroup")) {
                                eventGroup.removeContent(new TimeScopeEventFilter(eventBoardTimeScopes));
                            }
                        }
                    }
                    data = Xml2Utils.toString(root);
                } catch (Exception e) {
                    _log.debug("NonLinearPrograms", e);
                }
                if (data != null && !data.isEmpty()) {
                    node.setAttribute("_lastUpdate", Long.toString(_broadcastSM.getNonLinearProgramsLastUpdate()));
                    node.setAttribute("DATA", data);
                    node.setAttribute("_CHANGE", "true");
                } else {
                    _log.debug("NonLinearPrograms unavailable");
                }
            }
        }
        // The three event blocks share getNonLinearProgramsLastUpdate as their source timestamp
        // but keep separate nodes and _lastUpdate values, so each one refreshes on its own first
        // pass after the source changes.
        nodeName = "eventGroupSummariesData";
        update = true;
        if (haveEventGroupSummariesPanel) {
            Element node = _xmlConfiguration.getRootElement().getChild(nodeName);
            if (node == null) {
                node = new Element(nodeName);
                _xmlConfiguration.getRootElement().addContent(node);
            }
            node.setAttribute("_CHANGE", "false");
            try {
                if (Long.parseLong(node.getAttributeValue("_lastUpdate")) >= _broadcastSM.getNonLinearProgramsLastUpdate()) {
                    update = false;
                }
            } catch (Exception e) {
            }
            if (update) {
                String data = null;
                try {
                    Element root = _broadcastSM.getNonLinearProgramsXml().getRootElement();
                    if (eventGroupSummariesGroups != null) {
                        root.removeContent(new EventGroupsFilter(eventGroupSummariesGroups));
                    }
                    if (eventGroupSummariesTimeScopes != null && !eventGroupSummariesTimeScopes.isEmpty()) {
                        for (Element eventGroup: root.getChildren()) {
                            if (eventGroup.getName().equals("eventGroup")) {
                                eventGroup.removeContent(new TimeScopeEventFilter(eventGroupSummariesTimeScopes));
                            }
                        }
                    }
                    data = Xml2Utils.toString(root);
                } catch (Exception e) {
                    _log.debug("NonLinearChannelSummaries", e);
                }
                if (data != null && !data.isEmpty()) {
                    node.setAttribute("_lastUpdate", Long.toString(_broadcastSM.getNonLinearProgramsLastUpdate()));
                    node.setAttribute("DATA", data);
                    node.setAttribute("_CHANGE", "true");
                } else {
                    _log.debug("NonLinearChannelSummaries unavailable");
                }
            }
        }
        nodeName = "eventGroupCountersData";
        update = true;
        if (haveEventGroupCountersPanel) {
            Element node = _xmlConfiguration.getRootElement().getChild(nodeName);
            if (node == null) {
                node = new Element(nodeName);
                _xmlConfiguration.getRootElement().addContent(node);
            }
            node.setAttribute("_CHANGE", "false");
            try {
                if (Long.parseLong(node.getAttributeValue("_lastUpdate")) >= _broadcastSM.getNonLinearProgramsLastUpdate()) {
                    update = false;
                }
            } catch (Exception e) {
            }
            if (update) {
                String data = null;
                try {
                    Element root = _broadcastSM.getNonLinearProgramsXml().getRootElement();
                    if (eventGroupCountersGroups != null) {
                        root.removeContent(new EventGroupsFilter(eventGroupCountersGroups));
                    }
                    if (eventGroupCountersTimeScopes != null && !eventGroupCountersTimeScopes.isEmpty()) {
                        for (Element eventGroup: root.getChildren()) {
                            if (eventGroup.getName().equals("eventGroup")) {
                                eventGroup.removeContent(new TimeScopeEventFilter(eventGroupCountersTimeScopes));
                            }
                        }
                    }
                    data = Xml2Utils.toString(root);
                } catch (Exception e) {
                    _log.debug("NonLinearChannelCounters", e);
                }
                if (data != null && !data.isEmpty()) {
                    node.setAttribute("_lastUpdate", Long.toString(_broadcastSM.getNonLinearProgramsLastUpdate()));
                    node.setAttribute("DATA", data);
                    node.setAttribute("_CHANGE", "true");
                } else {
                    _log.debug("NonLinearChannelCounters unavailable");
                }
            }
        }
        if (haveEventsLog) {
            // Rows are kept per panel in eventslogdata children of the root, each tagged with its
            // EVENTSLOGID.
            nodeName = "eventslogdata";
            List<Element> node = _xmlConfiguration.getRootElement().getChildren(nodeName);

            // Nodes are created only when none exists yet and at least one container is
            // registered, one per container key; a container registered after that gets no node of
            // its own while other eventslogdata nodes exist.
            if (node == null || node.isEmpty() && !eventslogContainers.isEmpty()) {
                for (String key : eventslogContainers.keySet()) {
                    Element eventslogdata = new Element(nodeName);
                    eventslogdata.setAttribute("EVENTSLOGID", key);
                    _xmlConfiguration.getRootElement().addContent(eventslogdata);
                }
                node = _xmlConfiguration.getRootElement().getChildren(nodeName);
            }

            // Nothing is handed out on a model's first pass, when its last update is still new
            // Date(0), nor when there are no nodes or containers. The queue is then not cleared,
            // so events gathered before the first distribution wait for the next pass, within
            // LOGCAPACITY.
            if (model.getLastUpdate().equals(new Date(0)) || node == null || node.isEmpty() || eventslogContainers.isEmpty()) {
            } else {
                _log.debug("Update Log {}", node.size());


                for (Element el : node) {

                    String key = el.getAttributeValue("EVENTSLOGID");
                    EventsLogContainerModel elcm = eventslogContainers.get(key);
                    if (elcm == null) {
                        _log.error("EventsLogId did'nt finded ({})", key);
                        continue;
                    }
                    _log.debug("Data for EVENTSLOGID : {} ", key);


                    Element data = el.getChild("data");
                    if (data == null) {
                        data = new Element("data");
                        el.addContent(data);
                    }
                    // Rows already present are marked unchanged, so the display redraws only the
                    // rows appended below.
                    List<Element> subElements = data.getChildren();
                    for (Element child : subElements) {
                        child.setAttribute("_CHANGE", "false");
                    }
                    // The node's _CHANGE follows whether any event is queued, even if the
                    // container turns none of them into a row.
                    if (!log.isEmpty()) {
                        el.setAttribute("_CHANGE", "true");
                    } else {
                        el.setAttribute("_CHANGE", "false");
                    }
                    // A PriorityBlockingQueue iterator does not follow priority order, so rows are
                    // appended in iterator order; the queue is left intact here so that every
                    // panel sees the same events.
                    for (EventModel le : log) {
                        try {
                            EventLogDataModel eldm = elcm.getEventModel(le);
                            // A null result means the event is skipped for this panel.
                            if (eldm != null) {
                                Element eventElement = eldm.toXml();
                                eventElement.setAttribute("_CHANGE", "true");
                                data.addContent(eventElement);
                                _log.debug("{} - " + le.getObjectName() + " - " + le.getMessage(), le.getEventDate());
                            }
                        } catch (Exception e) {
                            _log.error("EventModel - RISK OF FATAL ERROR", e);
                        }
                    }

                    // New rows are appended, so the oldest sit at the front and the front is cut:
                    // 60 rows with capacity 50 removes the first 10. With fewer rows than the
                    // capacity the count is negative and nothing is removed.
                    if (!data.getChildren().isEmpty()) {
                        int capacity = eventsLogSize.get(key);
                        int size = data.getContentSize();
                        int elementsToRemove = size - capacity;
                        for (int i = 0; i < elementsToRemove && i < size; i++) {
                            data.removeContent(0);
                        }
                    }

                }
                // Cleared only after every panel has taken its rows, so each event reaches each
                // panel once.
                log.clear();
            }
        } else {
            // Without eventslog panels the queue is emptied on every pass, so events don't build
            // up for panels that don't exist.
            log.clear();
        }


        // Stamped inside the lock; from the second pass on, this lets the eventslog step run.
        model.setLastUpdate(new Date());
        } finally {
            _mutex.unlock();
        }

        long tempsTotal = System.currentTimeMillis() - debut;
        setProcessDuration(tempsTotal);
        // Passes longer than 10 s are logged as errors and longer than 5 s as warnings.
        if (tempsTotal > 10000) {
            _log.error("Update time : {}ms", tempsTotal);
        } else if (tempsTotal > 5000) {
            _log.warn("Update time : {}ms", tempsTotal);
        } else {
            _log.debug("update time : {}ms", tempsTotal);
        }
        return retour;
    }

	/**
	 * This method fill all the filteredRectElement, verify the number of supervised elements
	 * and creat the needed couple Text / SupervisedElement
	 *
	 * @param element is the panel
	 * @param offsetIdRect the last rectangle id used before this zone
	 * @return the number of rectangles of the current filteredRectElement
	 */
	private int manageFilteredRectElement(Element element, int offsetIdRect) throws Exception {
	    //Get the model for that element (need to have the model init before)
	    FilteredRectZoneModel frzm = model.getFilteredRectZoneModels().get(element.getAttributeValue("ID"));
	    Map<Long,String> uidToShow;
	    // Any value other than "asc", in any case, sorts the keys in descending order, so the most
	    // recent entries fill the first rectangles. Equal keys never compare as equal, so elements
	    // with the same duration are all kept, in the order they were taken.
	    if (frzm.getTimeOrder().equalsIgnoreCase("asc")) {
	        uidToShow =  new TreeMap<Long, String>((a, b) -> a < b ? -1 : 1);
	    } else {
	        uidToShow =  new TreeMap<Long, String>((a, b) -> a > b ? -1 : 1);
	    }
	    SupElementUUID elementUUID;
	    AbstractElementModel supervisedElement;
	    // Each configured UID is looked up in monitoring shared memory. A null or unknown UID is
	    // logged and skipped, and any error while the zone model processes an element is
	    // swallowed, so that element is simply not shown.
	    for(String uid : frzm.getSupervised_elements_uids()) {
	    	_log.debug("Analyse uid : {}", uid);
	        elementUUID = null;
	        supervisedElement = null;
	        if (uid != null) {
	            elementUUID = new SupElementUUID(uid);
	            supervisedElement = _sm.getElement(elementUUID);
	        }
	        if (supervisedElement == null) {
	            _log.error("FilteredRectZone - Can't find " + uid);
	            continue;
	        }
	        try {
	            frzm.processThisSupervisedElement(elementUUID, supervisedElement, uidToShow);
	        } catch (Exception e) {
	            //do nothing
	        }
	    }

	    //Calc de la position graphique de chaque RECT
	    frzm.setRect_ratio_hl(0.2);
	    // The sorted map becomes the display list, and refreshLocations receives its size before
	    // the rectangles are numbered and filled.
	    List<String> uids = AstractFilteredZone.uidsToShow(uidToShow);
	    frzm.refreshLocations(uids.size());

	    //Add elements to fit rectangle
	    Iterator<String> uuids = uids.iterator();
	    // Rectangles are numbered one after another from offsetIdRect in the map's value order and
	    // filled with UIDs in display order. Rectangles left over get DO_NOT_SHOW and empty text;
	    // manageRectangleElement hides any rectangle whose IDxml is DO_NOT_SHOW.
	    for (RectangleModel r : frzm.getRectangleModels().values()) {
	    	offsetIdRect++;
	        r.setId(offsetIdRect);
	        r.setRectId(r.getId());
	        r.setViewId(configurationId);
	        if (uuids.hasNext()) {
	            String u = uuids.next();
	            _log.debug("Set Rect UUID " + u);
	            r.setSupElementUuid(u);
	            r.setText("[NAME]");
	        } else {
	            r.setSupElementUuid("DO_NOT_SHOW");
	            r.setText("");
	        }
	    }
	    //Update a XML représentation of every rectangles
	    element.removeContent().clear();
	    for(RectangleModel r : frzm.getRectangleModels().values()) {
	        element.addContent(r.toXml());
	    }
	    // The caller adds this count to its running ID offset.
	    return frzm.getRectangleModels().size();
	}

	/**
     * This method fill all the rectangles of an OsMap zone element with its supervised elements
     * and rewrites the XML content of the element
     *
     * @param element is the panel
     * @param offsetIdRect the last rectangle id used before this zone
     * @return the number of rectangles of the current OsMap zone
     */
    private int manageOsMapZoneElement(Element element, int offsetIdRect) throws Exception {
        //Get the model for that element (need to have the model init before)
        OsMapZoneModel osMapZone = model.getOsmapZoneModels().get(element.getAttributeValue("ID"));
        // _CHANGE is reset before the null check, so a zone with no model is still marked
        // unchanged and returns 0 with its old children kept.
        element.setAttribute("_CHANGE", "false");

        // OsMap zones always sort their keys in ascending order; equal keys are all kept.
        Map<Long,String> uidToShow =  new TreeMap<Long, String>((a, b) -> a < b ? -1 : 1);

        if (osMapZone == null) {
        	_log.error("Can't find OsMap zone n°{}", element.getAttributeValue("ID") );
        	return 0;
        }
        SupElementUUID elementUUID;
        AbstractElementModel supervisedElement;
        // Unknown UIDs are skipped without logging here; errors while the zone processes an
        // element are logged and the loop goes on.
        for(String uid : osMapZone.getSupervised_elements_uids()) {
            _log.debug("Analyse uid : {}", uid);
            elementUUID = null;
            supervisedElement = null;
            if (uid != null) {
                elementUUID = new SupElementUUID(uid);
                supervisedElement = _sm.getElement(elementUUID);
            }
            if (supervisedElement == null) {
                continue;
            }
            try {
                osMapZone.processThisSupervisedElement(elementUUID, supervisedElement, uidToShow );
            } catch (Exception e) {
                _log.error("UID utilisé : " + uid);
                _log.error("Attention Zone compatible avec la version 3.7.0.4 des collecteurs", e);
            }
        }

        //Add elements to fit rectangle
        osMapZone.fillRectangles(uidToShow);

        //Update a XML représentation of every rectangles
        element.removeContent().clear();
        // Unlike filtered zones, IDs are assigned while the XML is written, in the value order of
        // the rectangle map.
        for(OsMapRectangleModel r : osMapZone.getRectangleModels().values()) {
        	offsetIdRect++;
            r.setId(offsetIdRect);
            r.setRectId(r.getId());
            r.setViewId(configurationId);
            element.addContent(r.toXml());
        }
        return osMapZone.getRectangleModels().size();
    }

    /**
     * Rebuilds one rectangle from its supervised element. It clears the children, resets the
     * colours to the state-4 defaults, finds or creates the RectangleModel, then either writes
     * state colours, icons, details, actions, event-log entries and notifications, or marks the
     * rectangle not associated. The model keeps what must persist between passes: association,
     * last acknowledge and downtime flags, state-change times, notification flag and last redraw
     * time.
     */
    private void manageRectangleElement(Element rect) throws Exception {
        final String rectId = rect.getAttributeValue("ID");
        // IDxml names the supervised element; the ID attribute keys the rectangle's model.
        final String idXml = rect.getAttributeValue("IDxml");

        // Suppression du contenu existant pour mise a jour
        rect.removeContent().clear();

        // Conversion des constantes vers les constantes Swing
        rect.setAttribute("HALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(rect.getAttributeValue("HALIGNEMENT")));
        rect.setAttribute("HTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(rect.getAttributeValue("HTEXTPOSITION")));
        rect.setAttribute("VALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(rect.getAttributeValue("VALIGNEMENT")));
        rect.setAttribute("VTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(rect.getAttributeValue("VTEXTPOSITION")));
        rect.setAttribute("RECTID", rect.getAttributeValue("ID"));

        // Colour change is off and colours are the host state-4 defaults unless the associated
        // path below overrides them.
        rect.setAttribute("ColorChangeDest", "");
        rect.setAttribute("ColorChangeMask", "");
        rect.setAttribute("ColorChangeIsDomain", "false");
        rect.setAttribute("FOREGROUND1", model.getColorModel().getHostStatusTextColor(4));
        rect.setAttribute("FOREGROUND2", model.getColorModel().getHostStatusTextColor(4));
        rect.setAttribute("BACKGROUND1", model.getColorModel().getHostStatusBgColor(4));
        rect.setAttribute("BACKGROUND2", model.getColorModel().getHostStatusBgColor(4));
        if (rect.getAttribute("TEXT") == null) {
            rect.setAttribute("TEXT", "");
        }

        RectangleModel rectangleModel = null;
        // A model is created once per rectangle ID and reused by later passes until clean()
        // replaces the ViewModel.
        if (!model.getRectangleModels().containsKey(rectId)) {
            Element options = null;

            // _OPTIONS is parsed only when it is present, non-empty and not the string "null", and
            // it is removed afterwards whether or not parsing succeeded, so later passes never
            // read it again.
            if (rect.getAttribute("_OPTIONS") != null && !rect.getAttributeValue("_OPTIONS").isEmpty() && !rect.getAttributeValue("_OPTIONS").equals("null")) {
                try {
                    options = Xml2Utils.getRootElement(rect.getAttributeValue("_OPTIONS"));
                } catch (JDOMException e) {
                    _log.error("Rectangle options", e);
                } finally {
                    rect.removeAttribute("_OPTIONS");
                }
            }
            if (options != null) {
                rectangleModel = new RectangleModel(LanguageLoader.RECTANGLEMODELACTIONS, options);
            } else {
                rectangleModel = new RectangleModel(LanguageLoader.RECTANGLEMODELACTIONS);
            }

            // When the options give no default image, _ORIGINALICON is used instead.
            if (rectangleModel.getDefaultImagePath().equals("")) {
                rectangleModel.setDefaultImagePath(rect.getAttributeValue("_ORIGINALICON"));
            }
            // Only "1" or "true" mean opaque; the result is also stored as the original opacity,
            // which association restores.
            if (!rect.getAttributeValue("OPAQUE").equals("1") && !rect.getAttributeValue("OPAQUE").equals("true")) {
                rectangleModel.setOpaque(false);
                rectangleModel.setOriginalyOpaque(false);
            } else {
                rectangleModel.setOpaque(true);
                rectangleModel.setOriginalyOpaque(true);
            }

            model.getRectangleModels().put(rectId, rectangleModel);
            rectangleModel.setOriginaltext(rect.getAttributeValue("_ORIGINALTEXT"));
        } else {
            rectangleModel = model.getRectangleModels().get(rectId);
        }
        // Cleared on each pass and set again below only when the rectangle needs redrawing.
        rectangleModel.setUpdated(false);

        // Gestion de l'état
        SupElementUUID elementUUID = null;
        ElementModel supervisedElement = null;

        if (idXml != null) {
            elementUUID = new SupElementUUID(idXml);
            supervisedElement = (ElementModel) _sm.getElement(elementUUID);
        }
        // Local switch for the DBG log lines; they run only when it is true.
        boolean debug = false;
        if (elementUUID != null && supervisedElement != null) {
            // A rectangle that becomes associated is marked updated, so it is redrawn on this
            // pass.
            if (!rectangleModel.isAssociated()) {
                rectangleModel.setUpdated(true);
            }
            rectangleModel.setAssociated(true);
            rect.setAttribute("_ASSOCIATED", "true");
            // Restores the configured opacity, which the DO_NOT_SHOW branch of the not-associated
            // path turns off.
            rectangleModel.setOpaque(rectangleModel.isOriginalyOpaque());
            rect.setAttribute("OPAQUE", Boolean.toString(rectangleModel.isOriginalyOpaque()));

            rect.setAttribute("LONGITUDE", Double.toString(supervisedElement.getLongitude()));
            rect.setAttribute("LATITUDE", Double.toString(supervisedElement.getLatitude()));
            rect.setAttribute("ELEVATION", Double.toString(supervisedElement.getElevation()));

            // Highest-ranked problem among an up host's services, used to pick the second
            // background colour; 0 means none.
            int maxServiceState = 0;

            int current_state = supervisedElement.getCurrentState();
            int hard_state = supervisedElement.getStateType();
            boolean acknowledged = supervisedElement.isProblemHasBeenAcknowledged();
            boolean downtime = supervisedElement.isScheduledDowntimeDepth();

            ZonedDateTime last_state = supervisedElement.getLastStateChange();
            ZonedDateTime last_check = supervisedElement.getLastCheck();
            // Formatted before the service loop, for comparison with the _LAST_CHECK value written
            // on the previous redraw.
            String last_check_string = dateFormatter.format(last_check);

            if (debug) {
                _log.info("DBG : Service {}", elementUUID.getUuid());
                _log.info("DBG : State : {}, Hard {}", current_state, hard_state);
                _log.info("DBG : Ack : {}, Downt {}", acknowledged, downtime);
            }

            // The detail from the previous pass is dropped; it is set again only when this pass
            // finds something to show.
            rectangleModel.deleteDetail();
            rectangleModel.setText(textReplacements(rectangleModel.getOriginaltext(), supervisedElement));

            String bgColor = "#000000";
            String bgColor2 = "#000000";
            String textColor = "#000000";
            String textColor2 = "#000000";
            String icon = rect.getAttributeValue("_ORIGINALICON");
            String backImage = "";

            // Hosts and services pick a state image from OBJECTSTATE's text for their current
            // state; host groups get none.
            switch (elementUUID.getType()) {
                case HOST:
                    backImage = rectangleModel.getImagePath(OBJECTSTATE.getTextForNagiosHost(current_state));
                    break;
                case SERVICE:
                    backImage = rectangleModel.getImagePath(OBJECTSTATE.getTextForNagiosService(current_state));
                    break;
                case HOSTGROUP:
                    break;
            }
            if (debug) {
                _log.info("DBG : backImage {}", backImage);
            }

            // Badge chosen together with the icon suffix; it is written only when
            // use_quarter_image is on.
            String quarterImage = "";
            DetailDataModel detailModel = null;
            switch (elementUUID.getType()) {
                case HOST:
                    HostModel host = (HostModel) supervisedElement;
                    bgColor = model.getColorModel().getHostStatusBgColor(current_state);
                    bgColor2 = model.getColorModel().getHostStatusBgColor(current_state);
                    textColor = model.getColorModel().getHostStatusTextColor(current_state);
                    textColor2 = model.getColorModel().getHostStatusTextColor(current_state);

                    //
                    // Gestion des hosts OK
                    //
                    if (current_state == 0) {
                        // For an up host, every service that is not OK adds a problem child to the
                        // rectangle and a row to an HTML table that becomes the detail text.
                        StringBuilder detailComment = new StringBuilder();

                        detailComment.append("<html><table>");

                        for (ServiceModel service : host.getServices().values()) {

                            try {
                                int state = service.getCurrentState();

                                ZonedDateTime service_last_check = service.getLastCheck();
                                if (service_last_check.isAfter(last_check)) {
                                    last_check = service_last_check;
                                }

                                LocalDateTime now = LocalDateTime.now();
                                ZoneId zone = ZoneId.systemDefault();
                                ZoneOffset zoneOffSet = zone.getRules().getOffset(now);
                                // Row times use the system zone's current offset and French month
                                // abbreviations.
                                DateTimeFormatter ft = DateTimeFormatter.ofPattern("dd MMM HH:mm:ss").withZone(zoneOffSet).withLocale(Locale.FRANCE);

                                if (state != 0) {
                                    Element svcPb = new Element("problem");

                                    rect.addContent(svcPb);

                                    ZonedDateTime last_svc_state = service.getLastStateChange();

                                    svcPb.setAttribute("name", service.getName());
                                    svcPb.setAttribute("text", getOutput(service));
                                    // Services that are neither acknowledged nor in downtime show
                                    // their own state colour and can raise maxServiceState.
                                    if (!service.isProblemHasBeenAcknowledged() && !service.isScheduledDowntimeDepth()) {
                                        svcPb.setAttribute("background", model.getColorModel().getSvcStatusBgColor(state));

                                        detailComment.append("<tr><td bgcolor=").append(model.getColorModel().getSvcStatusBgColor(state)).append('>').append(service.getName()).append("</td><td>").
                                                append(ft.format(last_svc_state)).append(" : ").append(getOutput(service)).
                                                append("</td></tr>");

                                        // Ranking: once CRITICAL (2) is reached it stays; WARNING
                                        // (1) or CRITICAL replace anything lower, while UNKNOWN
                                        // (3) and PENDING (4) only fill an empty slot. For example
                                        // UNKNOWN then WARNING gives WARNING, and CRITICAL then
                                        // WARNING stays CRITICAL.
                                        if (maxServiceState != 2)
                                            switch (state) {
                                                case 1:
                                                case 2:
                                                    bgColor2 = model.getColorModel().getSvcStatusBgColor(state);
                                                    maxServiceState = state;
                                                    break;
                                                case 3:
                                                case 4:
                                                    if (maxServiceState == 0) {
                                                        bgColor2 = model.getColorModel().getSvcStatusBgColor(state);
                                                        maxServiceState = state;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                    } else {
                                        // Acknowledged or downtime services use the service-ack
                                        // colour. Their row shows the last downtime comment,
                                        // replaced by the last acknowledge comment when there is
                                        // one, or the output when neither map exists.
                                        svcPb.setAttribute("background", model.getColorModel().color_bg_service_ack);

                                        String comment = "";
                                        if (service.getDowntime() == null && service.getAcknowledge() == null) {
                                            comment = getOutput(service);
                                        } else {
                                            if (service.getDowntime() != null) {
                                                for (DowntimeModel dwt : service.getDowntime().values()) {
                                                    comment = dwt.getComment();
                                                }
                                            }
                                            for (AcknowledgeModel ack : service.getAcknowledge().values()) {
                                                comment = ack.getComment();
                                            }
                                        }

                                        detailComment.append("<tr><td bgcolor=").append(model.getColorModel().color_bg_service_ack).append('>').append(service.getName()).append("</td><td>").
                                                append(ft.format(last_svc_state)).append(" : ").append(comment).
                                                append("</td></tr>");

                                        // These count only while no problem has been ranked, and
                                        // they then set maxServiceState to their own state; after
                                        // an acknowledged CRITICAL, a later unacknowledged WARNING
                                        // no longer changes the colour. "nosup" in this comment or
                                        // in any row written so far selects the nosup colour.
                                        if (maxServiceState == 0) {
                                            bgColor2 = model.getColorModel().color_bg_service_ack;
                                            if (comment.contains("nosup") || detailComment.indexOf("nosup") > -1) {
                                                bgColor2 = model.getColorModel().color_nosup_crt_informatique;
                                            }
                                            maxServiceState = state;
                                        }
                                    }
                                }
                            } catch (NullPointerException e) {
                                // A null value in one service is logged and that service is
                                // skipped; the loop goes on with the rest.
                                _log.error("For element : {}", supervisedElement.getName());
                                _log.error("Manage rectangle", e);
                            }
                        }
                        detailComment.append("</table></html>");

                        // A detail is attached only when some service has a problem.
                        if (maxServiceState > 0) {
                            detailModel = new DetailDataModel();
                            detailModel.setState(getHostStatusName(current_state));
                            detailModel.setName(supervisedElement.getName());
                            detailModel.setDescription(supervisedElement.getAlias());
                            detailModel.setElementUID(elementUUID.getUuid());
                            detailModel.setInfo(detailComment.toString());
                            detailModel.setSlaExecutionComment(detailComment.toString());
                            detailModel.setTime(duration(last_state, ZonedDateTime.now()));
                            rectangleModel.setDetail(detailModel);
                            rect.addContent(detailModel.getXml());
                        }
                        //
                        // Gestion des host avec problèmes
                        //
                    } else {
                        // A host that is not up always gets a detail. Its text and badge follow
                        // this priority: downtime, then acknowledgement, then getStateType() equal
                        // to 0, otherwise the plain alert.
                        String reactionElapsedTime = duration(last_state, ZonedDateTime.now());

                        detailModel = new DetailDataModel();
                        detailModel.setState(getHostStatusName(current_state));
                        detailModel.setName(supervisedElement.getName());
                        detailModel.setDescription(supervisedElement.getAlias());
                        detailModel.setElementUID(elementUUID.getUuid());
                        detailModel.setInfo(getOutput(supervisedElement));
                        detailModel.setSlaExecutionComment(getOutput(supervisedElement));
                        detailModel.setTime(duration(last_state, ZonedDateTime.now()));
                        detailModel.setSlaReactionDate(dateFormatter.format(supervisedElement.getLastStateChange()));
                        detailModel.setSlaReactionText(reactionElapsedTime);

                        if (downtime) {
                            detailModel.setAcknownledged("true");

                            StringBuilder downTimeComment = new StringBuilder();

                            downTimeComment.append("<html><table>");
                            for (DowntimeModel dt : supervisedElement.getDowntime().values()) {
                                downTimeComment.append("<tr><td colspan=2>").append("Maintenance programmée par ").append(dt.getAuthor()).append("</td>").
                                        append("<tr><td>Début</td><td>: ").append(dt.getStartDate()).append("</td></tr>").
                                        append("<tr><td>Fin</td><td>: ").append(dt.getEndDate()).append("</td></tr>").
                                        append("<tr><td>Note(s)</td><td>: ").append(dt.getComment()).append("</td></tr>");
                            }
                            downTimeComment.append("</table></html>");

                            detailModel.setInfo(downTimeComment.toString());
                            detailModel.setSlaExecutionComment(downTimeComment.toString());
                            // Icon suffixes and badges are applied only in SIMPLE mode with a
                            // state image.
                            if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                                icon = icon + "_dwt.png";
                                quarterImage = "Common/dwt.png";
                            }
                        } else if (acknowledged) {
                            detailModel.setAcknownledged("true");
                            ZonedDateTime ack_date = ZonedDateTime.now();
                            StringBuilder comment = new StringBuilder();

                            comment.append("<html><table>");
                            // Each acknowledgement adds a row with its delay after the state
                            // change (T0). ack_date ends as the date of the last one iterated, and
                            // the execution time runs from it, or from now when there is none.
                            for (AcknowledgeModel ack : supervisedElement.getAcknowledge().values()) {
                                ack_date = ack.getDate();
                                comment.append("<tr><td bgcolor=").append(model.getColorModel().color_bg_host_ack).append(">T0 + ").append(duration(last_state, ack.getDate())).append(" </td><td>").
                                        append(ack.getAuthor()).append(" : ").append(ack.getComment()).
                                        append("</td>");
                            }

                            comment.append("<tr><td bgcolor=").append(model.getColorModel().getHostStatusBgColor(current_state)).
                                    append(">T0 </td><td bgcolor=").append(model.getColorModel().getHostStatusBgColor(current_state)).append('>').append(getHostStatusName(current_state)).
                                    append("</td></tr><tr><td COLSPAN=2>").append(getOutput(supervisedElement)).append("</td>").
                                    append("</table></html>");

                            String executionElapsedTime = duration(ack_date, ZonedDateTime.now());

                            detailModel.setSlaExecutionText(executionElapsedTime);
                            detailModel.setSlaExecutionDate(dateFormatter.format(ack_date));
                            detailModel.setSlaExecutionComment(comment.toString());

                            bgColor = bgColor2 = model.getColorModel().color_bg_host_ack;
                            // "nosup" in the detail text or the comment table selects the nosup
                            // colour instead of the host-ack colour.
                            if (detailModel != null && (detailModel.getInfo().contains("nosup") || detailModel.getSlaExecutionComment().contains("nosup"))) {
                                bgColor = bgColor2 = model.getColorModel().color_nosup_crt_informatique;
                            }

                            if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                                icon = icon + "_ack.png";
                                quarterImage = "Common/ack.png";
                            }
                        } else if (hard_state == 0) {
                            bgColor = model.getColorModel().getHostStatusBgColor(0);
                            bgColor2 = model.getColorModel().getHostStatusBgColor(0);
                            textColor = model.getColorModel().getHostStatusTextColor(0);
                            textColor2 = model.getColorModel().getHostStatusTextColor(0);
                            if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                                icon = icon + "_arrow_down_red.png";
                                quarterImage = "Common/arrow_down_red.png";
                            } else if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE) {
                                icon = "Common/arrow_down_red.png";
                                backImage = "Common/arrow_down_red.png";
                            }
                        } else if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                            icon = icon + "_alert.png";
                            quarterImage = "Common/alert.png";
                        }

                        rectangleModel.setDetail(detailModel);
                        rect.addContent(detailModel.getXml());
                    }

                    // Downtime is applied again after the branch above: a host that is not up
                    // takes the host-ack colour, or the nosup colour, and any ranked service
                    // problem sets the second colour to host-ack as well.
                    if (downtime) {
                        //ALERT
                        if (current_state != 0) {
                            bgColor = bgColor2 = model.getColorModel().color_bg_host_ack;
                            if (detailModel != null && (detailModel.getInfo().contains("nosup") || detailModel.getSlaExecutionComment().contains("nosup"))) {
                                bgColor = bgColor2 = model.getColorModel().color_nosup_crt_informatique;
                            }
                        }

                        //DOWNTIME
                        if (maxServiceState != 0) {
                            bgColor2 = model.getColorModel().color_bg_host_ack;
                        }
                        if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                            icon = icon + "_dwt.png";
                            quarterImage = "Common/dwt.png";
                        } else if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE) {
                            icon = "Common/dwt.png";
                            backImage = "Common/dwt.png";
                        }
                    }


                    break;
                case SERVICE:
                    // Service colours come from the service tables indexed by the current state.
                    bgColor = model.getColorModel().getSvcStatusBgColor(current_state);
                    bgColor2 = model.getColorModel().getSvcStatusBgColor(current_state);
                    textColor = model.getColorModel().getSvcStatusTextColor(current_state);
                    textColor2 = model.getColorModel().getSvcStatusTextColor(current_state);
                    if (debug) {
                        _log.info("DBG : current_state {}", current_state);
                        _log.info("DBG : bgcolors {} / {}", bgColor, bgColor2);
                        _log.info("DBG : textColors {} / {}", textColor, textColor2);
                    }

                    String reactionElapsedTime = duration(last_state, ZonedDateTime.now());

                    // An OK service gets no detail; otherwise the same priority as for hosts
                    // applies: downtime, acknowledgement, getStateType() at 0, then the plain
                    // alert.
                    if (current_state != 0) {
                        detailModel = new DetailDataModel();
                        detailModel.setState(getSvcStatusName(current_state));
                        detailModel.setName(supervisedElement.getName());
                        detailModel.setDescription(supervisedElement.getAlias());
                        detailModel.setElementUID(elementUUID.getUuid());
                        detailModel.setInfo(getOutput(supervisedElement));
                        detailModel.setSlaExecutionComment(getOutput(supervisedElement));
                        detailModel.setTime(duration(last_state, ZonedDateTime.now()));
                        detailModel.setSlaReactionDate(dateFormatter.format(supervisedElement.getLastStateChange()));
                        detailModel.setSlaReactionText(reactionElapsedTime);

                        if (downtime) {
                            detailModel.setAcknownledged("true");

                            StringBuilder downTimeComment = new StringBuilder("<html><table>");
                            for (DowntimeModel dt : supervisedElement.getDowntime().values()) {
                                downTimeComment.append("<tr><td colspan=2>").append("Maintenance programmée par ").append(dt.getAuthor()).append("</td>").
                                        append("<tr><td>Début  : ").append(dt.getStartDate()).append("</td></tr>").
                                        append("<tr><td>Fin    : ").append(dt.getEndDate()).append("</td></tr>").
                                        append("<tr><td>Note(s): ").append(dt.getComment()).append("</td></tr>");
                            }
                            downTimeComment.append("</table></html>");

                            detailModel.setInfo(downTimeComment.toString());
                            detailModel.setSlaExecutionComment(downTimeComment.toString());
                            if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                                icon = icon + "_dwt.png";
                                quarterImage = "Common/dwt.png";
                            }
                        } else if (acknowledged) {
                            detailModel.setAcknownledged("true");
                            ZonedDateTime date = ZonedDateTime.now();
                            StringBuilder comment = new StringBuilder("<html><table>");

                            // For services the reaction time runs from the state change to the
                            // last acknowledgement, and the execution time from that
                            // acknowledgement to now.
                            for (AcknowledgeModel ack : supervisedElement.getAcknowledge().values()) {
                                date = ack.getDate();
                                comment.append("<tr><td bgcolor=").append(model.getColorModel().color_bg_service_ack).append(">T0 + ").append(duration(last_state, date)).append(" </td><td>").
                                        append(ack.getAuthor()).append(" : ").append(ack.getComment()).
                                        append("</td></tr>");
                            }

                            comment.append("<tr><td bgcolor=").append(model.getColorModel().getHostStatusBgColor(current_state)).
                                    append(">T0 </td><td bgcolor=").append(model.getColorModel().getHostStatusBgColor(current_state)).append('>').
                                    append(getSvcStatusName(current_state)).append("</td></tr><tr><td COLSPAN=2>").
                                    append(getOutput(supervisedElement)).append("</td>");
                            comment.append("</table></html>");

                            String executionElapsedTime = duration(date, ZonedDateTime.now());

                            detailModel.setSlaReactionText(duration(last_state, date));
                            detailModel.setSlaReactionDate(dateFormatter.format(date));
                            detailModel.setSlaExecutionText(executionElapsedTime);
                            detailModel.setSlaExecutionComment(comment.toString());

                            bgColor = bgColor2 = model.getColorModel().color_bg_service_ack;
                            if (detailModel != null && (detailModel.getInfo().contains("nosup") || detailModel.getSlaExecutionComment().contains("nosup"))) {
                                bgColor = bgColor2 = model.getColorModel().color_nosup_crt_informatique;
                            }

                            if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                                icon = icon + "_ack.png";
                                quarterImage = "Common/ack.png";
                            }
                        } else if (hard_state == 0) {
                            // getStateType() at 0 shows the OK host colours with a red down-arrow
                            // badge.
                            bgColor = model.getColorModel().getHostStatusBgColor(0);
                            bgColor2 = model.getColorModel().getHostStatusBgColor(0);
                            textColor = model.getColorModel().getHostStatusTextColor(0);
                            textColor2 = model.getColorModel().getHostStatusTextColor(0);

                            if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                                icon = icon + "_arrow_down_red.png";
                                quarterImage = "Common/arrow_down_red.png";
                            }
                        } else if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                            icon = icon + "_alert.png";
                            quarterImage = "Common/alert.png";
                        }

                        rectangleModel.setDetail(detailModel);
                        rect.addContent(detailModel.getXml());
                    }

                    // After the detail branch, downtime replaces the badge or, in SIMPLE mode
                    // without a state image, the whole icon, and a service that is not OK takes
                    // the host-ack or nosup colour.
                    if (downtime) {
                        if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE && backImage.length() != 0) {
                            icon = icon + "_dwt.png";
                            quarterImage = "Common/dwt.png";
                        } else if (rectangleModel.getMode() == RectangleModel.MODE.SIMPLE) {
                            icon = "Common/dwt.png";
                            backImage = "Common/dwt.png";
                        }

                        if (current_state != 0) {
                            bgColor = bgColor2 = model.getColorModel().color_bg_host_ack;
                            if (detailModel != null && (detailModel.getInfo().contains("nosup") || detailModel.getSlaExecutionComment().contains("nosup"))) {
                                bgColor = bgColor2 = model.getColorModel().color_nosup_crt_informatique;
                            }
                        }
                    }

                    break;
                case HOSTGROUP:
                    break;
            }

            // HAVEDETAILS tells the display whether a detail was attached on this pass.
            if (detailModel != null) {
                rect.setAttribute("HAVEDETAILS", "true");
            } else {
                rect.setAttribute("HAVEDETAILS", "false");
            }

            // The detail action follows whether the rectangle now has a child named detail.
            if (rect.getChild("detail") != null) {
                rectangleModel.setActionDetail(true);
            } else {
                rectangleModel.setActionDetail(false);
            }

            // ALERT
            if (current_state == 0 && maxServiceState == 0) {
                // With no problem on the element or its services, acknowledge is disabled;
                // otherwise it targets this element's UUID.
                rectangleModel.setActionAcknowledge(false, null);
            } else {
                rectangleModel.setActionAcknowledge(true, elementUUID.getUuid());
            }

            // DOWNTIME
            if (downtime) {
                // In downtime the only action left enabled is disabling the downtime, and
                // acknowledge is turned off even when a problem exists.
                rectangleModel.setActionAcknowledge(false, null);

                rectangleModel.setActionDowntime(false, null);
                rectangleModel.setActionPreparedDowntime(false, null);
                rectangleModel.setActionPreparedDowntime3h(false, null);
                rectangleModel.setActionPreparedDowntime24h(false, null);
                rectangleModel.setActionDisableDowntime(true, elementUUID.getUuid());
            } else {
                rectangleModel.setActionDowntime(true, elementUUID.getUuid());
                rectangleModel.setActionPreparedDowntime(true, elementUUID.getUuid());
                rectangleModel.setActionPreparedDowntime3h(true, elementUUID.getUuid());
                rectangleModel.setActionPreparedDowntime24h(true, elementUUID.getUuid());
                rectangleModel.setActionDisableDowntime(false, null);
            }

            // Redraw when newly associated, when downtime or acknowledgement flipped, when the
            // check time changed, or at least every 60 s: a rectangle last redrawn 61 s ago is
            // redrawn even with identical data.
            if (rectangleModel.isUpdated()
                    || downtime != rectangleModel.isLastDWState()
                    || acknowledged != rectangleModel.isLastACKState()
                    || rect.getAttribute("_LAST_CHECK") == null
                    || !rect.getAttributeValue("_LAST_CHECK").contentEquals(last_check_string)
                    || System.currentTimeMillis() - rectangleModel.getLastComponentUpdate() >= 60 * 1000) {

                rect.setAttribute("_LAST_CHECK", last_check_string);
                rect.setAttribute("_CHANGE", "true");
                rectangleModel.setUpdated(true);
                rectangleModel.setLastComponentUpdate(System.currentTimeMillis());

            } else {
                rect.setAttribute("_CHANGE", "false");
                rectangleModel.setUpdated(false);
            }

            // Stored after the comparison, so the next pass compares against this pass's values.
            rectangleModel.setLastACKState(acknowledged);
            rectangleModel.setLastDWState(downtime);

            // Host events are named after the host and service events as "<service> on <host>";
            // objectState stays UNKNOWN for host groups.
            String logName = "";
            String objectState = "UNKNOWN";
            switch (elementUUID.getType()) {
                case HOST:
                    objectState = OBJECTSTATE.getTextForNagiosHost(current_state);
                    logName = elementUUID.getName();
                    break;
                case SERVICE:
                    objectState = OBJECTSTATE.getTextForNagiosService(current_state);
                    logName = elementUUID.getServiceName() + " on " + elementUUID.getName();
                    break;
                case HOSTGROUP:
                    logName = elementUUID.getName();
                    break;
                default:
                    break;
            }

            // add current events
            if (rectangleModel.isInitialized() && rectangleModel.isLogInitialized() && rectangleModel.isUpdated()) {
                // Runs only once the log is seeded and only on a redrawing pass. A hard state
                // change newer than the stored one queues a status event and moves the stored time
                // forward, so each change is queued once.
                ZonedDateTime last_hard_state = supervisedElement.getLastHardStateChange();
                if (rectangleModel.getLastStateChange().toEpochSecond() < last_hard_state.toEpochSecond()) {

                    String output = getOutput(supervisedElement);
                    _log.info("Add log for rectangle {} ({})", logName, output);
                    _log.info(" -> {} < {}", rectangleModel.getLastStateChange().toEpochSecond(), last_hard_state.toEpochSecond());
                    pushTolog(new StatusEventModel(elementUUID.getUuid(), last_hard_state, logName, objectState, output));
                    rectangleModel.setLastStateChange(last_hard_state);
                }

                // Downtimes and acknowledgements newer than the last recorded date are queued and
                // move that date forward; if two new entries are iterated newest first, the older
                // one is then not queued.
                for (DowntimeModel dt : supervisedElement.getDowntime().values()) {
                    ZonedDateTime date = dt.getStartDate();
                    String author = dt.getAuthor();
                    String comment = dt.getComment();

                    if (rectangleModel.getLastDWStateChange().isBefore(date)) {
                        pushTolog(new DowntimeEventModel(elementUUID.getUuid(), date, logName, objectState, author, comment));
                        rectangleModel.setLastDWStateChange(date);
                    }
                }

                for (AcknowledgeModel ack : supervisedElement.getAcknowledge().values()) {
                    ZonedDateTime date = ack.getDate();
                    String author = ack.getAuthor();
                    String comment = ack.getComment();

                    if (rectangleModel.getLastACKStateChange().isBefore(date)) {
                        pushTolog(new AcknowledgeEventModel(elementUUID.getUuid(), date, logName, objectState, author, comment));
                        rectangleModel.setLastACKStateChange(date);
                    }
                }
            }

            // add logs and set last change time
            if (rectangleModel.isInitialized() && !rectangleModel.isLogInitialized() && model.getNbEventsLog() > 0) {
                // Seeds the event log once per rectangle, on the pass after its first full
                // processing and only when the view has eventslog panels. The stored state-change
                // time is set to the current hard change, and 20 is passed to the collect worker
                // as the number of past events to return.
                try {
                    final int size = 20;

                    // initialisation du temps du dernier changement d'état
                    rectangleModel.setLastStateChange(supervisedElement.getLastHardStateChange());

                    // initialisation du log
                    CollectController cw = ServerController.getInstance().getCollectWorker();

                    if (cw != null && cw.isAlive()) {
                        List<Content> logElements = cw.getLog(elementUUID.getUuid(), size);
                        if (logElements != null) {
                            for (Content el : logElements) {
                                if (el.getCType().equals(Content.CType.Element)) {
                                    Element l = (Element) el;
                                    if (l.getName().equals("event")) {

                                        // timstamp holds epoch seconds, converted in the system
                                        // zone.
                                        ZonedDateTime eventDate = ZonedDateTime.ofInstant(Instant.ofEpochSecond(l.getAttribute("timstamp").getLongValue()),
                                                ZoneId.systemDefault());
                                        String eventType = l.getAttributeValue("msg_type");
                                        String eventStatus = l.getAttributeValue("status");
                                        String eventOutput = l.getAttributeValue("output");
                                        String eventContact = l.getAttributeValue("notification_contact");

                                        // manage event/model creation
                                        switch (eventType) {
                                            case ("0"):
                                            case ("1"):
                                                pushTolog(new StatusEventModel(elementUUID.getUuid(), eventDate, logName, eventStatus, eventOutput));
                                                break;

                                            case ("9"):
                                            case ("10"):
                                                pushTolog(new AcknowledgeEventModel(elementUUID.getUuid(), eventDate, logName, eventStatus, eventContact, eventOutput));
                                                if (eventDate.toEpochSecond() > rectangleModel.getLastACKStateChange().toEpochSecond()) {
                                                    rectangleModel.setLastACKStateChange(eventDate);
                                                }
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        _log.error("CollectWorker problem - Null Pointer !", (cw == null));
                        _log.error("CollectWorker problem - Alive ? {} !", cw != null && cw.isAlive());
                    }
                } catch (Exception e) {
                    _log.error("log", e);
                } finally {
                    // Marked seeded even when the fetch failed, so the seed is never tried again
                    // for this model.
                    rectangleModel.setLogInitialized(true);
                }
            }

            /* NOTIFICATION */
            if (!rectangleModel.isNotified() && supervisedElement.getCurrentNotificationNumber() == 1) {   // If Notification Not Send , create and add
                rectangleModel.setNotified(true);
                Element notif = new org.jdom2.Element("notification");
                notif.setAttribute("title", "Alert");
                notif.setAttribute("message", MessageFormat.format("{0}", (rectangleModel.getText().isEmpty()) ? idXml : rect.getAttributeValue("TEXT")));
                switch (elementUUID.getType()) {
                    case HOST:
                        notif.setAttribute("sound", rectangleModel.getSoundPath(OBJECTSTATE.getTextForNagiosHost(current_state)));
                        break;
                    case SERVICE:
                        notif.setAttribute("sound", rectangleModel.getSoundPath(OBJECTSTATE.getTextForNagiosService(current_state)));
                        break;
                    default:
                        notif.setAttribute("sound", rectangleModel.getDefaultProblemSoundPath());
                        break;
                }
                rect.addContent(notif);
            } else if (rectangleModel.isNotified() && supervisedElement.getCurrentNotificationNumber() == 0) { //If notification active and no problem set inactive
                rectangleModel.setNotified(false);
                Element notif = new org.jdom2.Element("notification");
                notif.setAttribute("title", "Recovery");
                notif.setAttribute("message", MessageFormat.format("{0}", (rectangleModel.getText().isEmpty()) ? idXml : rect.getAttributeValue("TEXT")));
                switch (elementUUID.getType()) {
                    case HOST:
                        notif.setAttribute("sound", rectangleModel.getSoundPath(OBJECTSTATE.getTextForNagiosHost(current_state)));
                        break;
                    case SERVICE:
                        notif.setAttribute("sound", rectangleModel.getSoundPath(OBJECTSTATE.getTextForNagiosService(current_state)));
                        break;
                    default:
                        notif.setAttribute("sound", rectangleModel.getDefaultRecoverySoundPath());
                        break;
                }
                rect.addContent(notif);
            }

            // Opaque rectangles use text colours in front and state colours behind; transparent
            // ones swap the pairs, and when such a rectangle is not OK and colorizable its white
            // parts are recoloured to bgColor through ColorChangeDest.
            if (rectangleModel.isOpaque()) {
                rect.setAttribute("FOREGROUND1", textColor);
                rect.setAttribute("FOREGROUND2", textColor2);
                rect.setAttribute("BACKGROUND1", bgColor);
                rect.setAttribute("BACKGROUND2", bgColor2);
            } else {
                rect.setAttribute("FOREGROUND1", bgColor);
                rect.setAttribute("FOREGROUND2", bgColor2);
                rect.setAttribute("BACKGROUND1", textColor);
                rect.setAttribute("BACKGROUND2", textColor2);

                if (current_state != 0 && rectangleModel.isColorizable()) {
                    rect.setAttribute("ColorChangeDest", bgColor);
                    rect.setAttribute("ColorChangeMask", "#FFFFFF");
                    rect.setAttribute("ColorChangeIsDomain", "true");
                }
            }

            if (icon != null) {
                rect.setAttribute("ICON", icon);
            } else {
                rect.setAttribute("ICON", "");
            }

            rect.setAttribute("backImage", backImage);
            // The badge is written only when use_quarter_image is on, and cleared otherwise.
            if (_configuration.use_quarter_image) {
                rect.setAttribute("quarterImage", quarterImage);
            } else {
                rect.setAttribute("quarterImage", "");
            }

            // The action model is serialized into ACTION, so the display gets the actions enabled
            // on this pass.
            rect.setAttribute("ACTION", Xml2Utils.toString(rectangleModel.getActionModel()));
            rect.setAttribute("TEXT", rectangleModel.getText());
            // Set last, so the event-log steps above start only on later passes.
            rectangleModel.setInitialized(true);

        } else {
            // Not associated: shows the not-associated text, or nothing for DO_NOT_SHOW, clears
            // _LAST_CHECK so the next association counts as a change, and greys the rectangle
            // through colour change.
            _log.debug("element not find or corrupt : {}, {}", idXml, rect.getAttributeValue("ID"));

            rect.setAttribute("_LAST_CHECK", "");

            rect.setAttribute("ColorChangeDest", "#D3D3D3");
            rect.setAttribute("ColorChangeMask", "#FFFFFF");
            rect.setAttribute("ColorChangeIsDomain", "true");

            rect.setAttribute("_ASSOCIATED", "false");

            if (idXml != null && idXml.equalsIgnoreCase("DO_NOT_SHOW")) {
                rect.setAttribute("TEXT", "");
                rectangleModel.setOpaque(false);
                rect.setAttribute("OPAQUE", "false");
            } else {
                rect.setAttribute("TEXT", lang.getString("text_not_associated"));
            }

            // _CHANGE is true only on the pass where a previously associated rectangle loses its
            // element.
            if (rectangleModel.isAssociated()) {
                rect.setAttribute("_CHANGE", "true");
                rectangleModel.setUpdated(true);
            } else {
                rect.setAttribute("_CHANGE", "false");
                rectangleModel.setUpdated(false);
            }

            rectangleModel.setAssociated(false);
        }

    }

    /**
     * Binds a draw node to its supervised element, updates the draw's style and
     * text, and records state, downtime and acknowledge events.
     */
    private void manageDrawElement(Element draw) throws Exception
    {

        String id = draw.getAttributeValue("ID");
        String idXml = draw.getAttributeValue("IDxml");
        // Children are rebuilt on every pass.
        draw.removeContent().clear();

        //init
        DrawModel drawModel = null;
        Document options = null;

        //Init params (two step)
        if (!model.getDrawModels().containsKey(id))
        {
            //First look for options
            if (draw.getAttribute("_OPTIONS") != null
                    && !draw.getAttributeValue("_OPTIONS").isEmpty()
                    && !draw.getAttributeValue("_OPTIONS").equals("null"))
            {
                try
                {
                    options = Xml2Utils.getDocument(draw.getAttributeValue("_OPTIONS"));
                    _log.error(draw.getAttributeValue("_OPTIONS"));
                } catch (JDOMException e)
                {
                    _log.error("Draw options", e);
                } finally
                {
                    draw.removeAttribute("_OPTIONS");
                }
            }
            if (options != null)
            {
                // The draw model is built from the options' root; the parameters child is then
                // removed and the remaining document is stored in DATA for the display.
                drawModel = new DrawModel(options.getRootElement());
                options.getRootElement().removeChild("parameters");
                draw.setAttribute("DATA", Xml2Utils.toString(options));
            } else
            {
                drawModel = new DrawModel();
            }
            // The original text is stored once, when the model is created, and every later pass
            // expands it again.
            drawModel.setOriginaltext(draw.getAttributeValue("_ORIGINALTEXT"));
            model.getDrawModels().put(id, drawModel);
        } else
        {
            drawModel = model.getDrawModels().get(id);
        }
        if (draw.getAttribute("TEXT") == null)
        {
            draw.setAttribute("TEXT", "");
        }
        //init ElementUUID && First Associated ?
        SupElementUUID elementUUID = null;
        ElementModel supervisedElement = null;
        if (idXml != null)
        {
            elementUUID = new SupElementUUID(idXml);
            supervisedElement = (ElementModel) _sm.getElement(elementUUID);
        }
        if (elementUUID != null && supervisedElement != null)
        {
            //Associated
            draw.setAttribute("_ASSOCIATED", "true");
            boolean acknowledged = supervisedElement.isProblemHasBeenAcknowledged();
            boolean downtime = supervisedElement.isScheduledDowntimeDepth();
            String last_check_string = dateFormatter.format(supervisedElement.getLastCheck());
            //Set parameters
            String match = null;
            // Only the fields current_state and state pick the style from the element's state
            // text; any other field uses the style for UNDETERMINATED. A host group leaves match
            // null, which shows the field error text and skips text expansion.
            String field = drawModel.getParametersModel().getRegexField();
            switch (field)
            {
                case "current_state":
                case "state":
                    switch (elementUUID.getType())
                    {
                        case HOST:
                            match = OBJECTSTATE.getTextForNagiosHost(supervisedElement.getCurrentState());
                            break;
                        case SERVICE:
                            match = OBJECTSTATE.getTextForNagiosService(supervisedElement.getCurrentState());
                            break;
                    }
                    break;
                default:
                    match = "UNDETERMINATED";
            }
            if (match != null)
            {
                // When a style is found, the temporary OK text is replaced just below by the
                // expanded original text.
                DrawParametersModel dpm = drawModel.getParametersModel().getDrawParametersModel(match);
                //Apply style
                draw.setAttribute("strokeColor", dpm.getStrokeColor());
                draw.setAttribute("fillColor", dpm.getFillColor());
                draw.setAttribute("lineDashPattern", dpm.getLineDashPattern());
                draw.setAttribute("lineWidth", dpm.getLineWidth());
                //Work find
                drawModel.setText("OK");
            } else
            {
                drawModel.setText("Error : " + lang.getString("field_not_finded"));
            }

            //Set text replacements
            if (match != null) drawModel.setText(textReplacements(drawModel.getOriginaltext(), supervisedElement));
            //if there is no changes
            if (downtime == drawModel.isLastDWState()
                    && acknowledged == drawModel.isLastACKState()
                    && draw.getAttribute("_LAST_CHECK") != null
                    && (draw.getAttributeValue("_LAST_CHECK").contentEquals(last_check_string)))
            {
                // Unchanged only when downtime, acknowledgement and the formatted check time all
                // match the previous pass; draws have no periodic redraw, unlike rectangles.
                draw.setAttribute("_CHANGE", "false");
                drawModel.setUpdated(false);
            } else
            {
                draw.setAttribute("_LAST_CHECK", last_check_string);
                draw.setAttribute("_CHANGE", "true");
                drawModel.setUpdated(true);

            }
            //Log Events
            int current_state = supervisedElement.getCurrentState();
            String logName = "";
            String objectState = "UNKNOWN";
            switch (elementUUID.getType())
            {
                case HOST:
                    objectState = OBJECTSTATE.getTextForNagiosHost(current_state);
                    logName = elementUUID.getName();
                    break;
                case SERVICE:
                    objectState = OBJECTSTATE.getTextForNagiosService(current_state);
                    logName = elementUUID.getServiceName() + " on " + elementUUID.getName();
                    break;
                case HOSTGROUP:
                    logName = elementUUID.getName();
                    break;
            }

            if (drawModel.isInitialized() && drawModel.isLogInitialized() && drawModel.isUpdated())
            {

                // Same event rules as rectangles: a newer hard state change, downtime start or
                // acknowledgement queues one event and moves the stored time forward.
                ZonedDateTime last_hard_state = supervisedElement.getLastHardStateChange();
                //Check if a state change
                if (drawModel.getLastStateChange().toEpochSecond() < last_hard_state.toEpochSecond())
                {
                    String output = getOutput(supervisedElement);
                    _log.info("Add log for rectangle {} ({})", logName, output);
                    _log.info(" -> {} < {}", drawModel.getLastStateChange().toEpochSecond(),
                            last_hard_state.toEpochSecond());
                    pushTolog(new StatusEventModel(
                            elementUUID.getUuid(),
                            last_hard_state,
                            logName,
                            objectState,
                            output
                    ));
                    drawModel.setLastStateChange(last_hard_state);
                }
                //Check if a downtime change
                for (DowntimeModel dt : supervisedElement.getDowntime().values())
                {
                    ZonedDateTime date = dt.getStartDate();
                    String author = dt.getAuthor();
                    String comment = dt.getComment();
                    if (drawModel.getLastDWStateChange().isBefore(date))
                    {
                        pushTolog(new DowntimeEventModel(
                                elementUUID.getUuid(),
                                date, //Date
                                logName, //Name
                                objectState, //State
                                author, //Author
                                comment //Comment
                        ));
                        drawModel.setLastDWStateChange(date);
                    }
                }
                //Check if a Acknowledge change
                for (AcknowledgeModel ack : supervisedElement.getAcknowledge().values())
                {
                    ZonedDateTime date = ack.getDate();
                    String author = ack.getAuthor();
                    String comment = ack.getComment();
                    if (drawModel.getLastACKStateChange().isBefore(date))
                    {
                        pushTolog(new AcknowledgeEventModel(
                                elementUUID.getUuid(),
                                date, //Date
                                logName, //Name
                                objectState, //State
                                author, //Author
                                comment //Comment
                        ));
                        drawModel.setLastACKStateChange(date);
                    }
                }
            }
            //First Log Initialization ?
            if (drawModel.isInitialized() && !drawModel.isLogInitialized() && model.getNbEventsLog() > 0)
            {
                // Seeds the log once, on the pass after first processing and only with eventslog
                // panels; it is marked seeded even when the fetch fails.
                try
                {
                    int size = 20;
                    //Init last change
                    ZonedDateTime last_hard_state = supervisedElement.getLastHardStateChange();
                    drawModel.setLastStateChange(last_hard_state);
                    //Get an array of log from Nagios
                    CollectController cw = ServerController.getInstance().getCollectWorker();
                    if (cw != null && cw.isAlive())
                    {
                        List<Content> logElements = cw.getLog(elementUUID.getUuid(), size);
                        if (logElements != null)
                        {
                            for (Content el : logElements)
                            {
                                if (el.getCType().equals(Content.CType.Element))
                                {
                                    Element l = (Element) el;
                                    if (l.getName().equals("event"))
                                    {
                                        //Get some useful infos from Nagios Log
                                        ZonedDateTime eventDate = ZonedDateTime.ofInstant(Instant.ofEpochSecond(l.getAttribute("timstamp").getLongValue()), ZoneId.systemDefault());
                                        String eventType = l.getAttributeValue("msg_type");
                                        String eventStatus = l.getAttributeValue("status");
                                        String eventOutput = l.getAttributeValue("output");
                                        String eventContact = l.getAttributeValue("notification_contact");

                                        switch (eventType)
                                        {
                                            case "0":
                                            case "1":
                                                pushTolog(new StatusEventModel(
                                                        elementUUID.getUuid(), //Element ID
                                                        eventDate, //Date
                                                        logName, //Name
                                                        eventStatus, //State
                                                        eventOutput //Output
                                                ));
                                                break;
                                            case "9":
                                            case "10":
                                                pushTolog(new AcknowledgeEventModel(
                                                        elementUUID.getUuid(),
                                                        eventDate, //Date
                                                        logName, //Name
                                                        eventStatus, //State
                                                        eventContact, //Author
                                                        eventOutput //Comment
                                                ));
                                                if (eventDate.toEpochSecond() > drawModel.getLastACKStateChange().toEpochSecond()){
                                                    drawModel.setLastACKStateChange(eventDate);
                                                }
                                                break;
                                            default:
                                                //Log hasn't handle Type
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    } else
                    {
                        _log.error("CollectWorker problem - Null Pointer ? {} !", cw == null);
                        _log.error("CollectWorker problem - Alive ? {} !", cw != null && cw.isAlive());
                    }
                } catch (Exception e)
                {
                    _log.error("log", e);

                } finally
                {
                    drawModel.setLogInitialized(true);
                }
            }
            // Notification
            if (!drawModel.isNotified() && supervisedElement.getCurrentNotificationNumber() == 1)
            {
                // Draw notifications carry no sound, unlike rectangle and NLA notifications.
                drawModel.setNotified(true);
                Element notif = new Element("notification");
                notif.setAttribute("title", "Alert");
                notif.setAttribute("message", MessageFormat.format("{0}", drawModel.getText().isEmpty() ? idXml : draw.getAttributeValue("TEXT")));
                draw.addContent(notif);
            } else if (drawModel.isNotified() && supervisedElement.getCurrentNotificationNumber() == 0)
            {
                drawModel.setNotified(false);
                Element notif = new Element("notification");
                notif.setAttribute("title", "Recovery");
                notif.setAttribute("message", MessageFormat.format("{0}", drawModel.getText().isEmpty() ? idXml : draw.getAttributeValue("TEXT")));
                draw.addContent(notif);
            }

            draw.setAttribute("TEXT", drawModel.getText());
            // Set after the event steps, so those steps start on the next pass.
            drawModel.setInitialized(true);
        } else
        {
            //element not associated
            _log.debug("element not find or corrupt : {}, {}", draw.getAttributeValue("IDxml"), draw.getAttributeValue("ID"));
            //Not associated - Get parameters model
            DrawParametersModel dpm = drawModel.getParametersModel().getNotAssociatedDrawParametersModel();
            //Set draw parameters
            draw.setAttribute("_LAST_CHECK", "");
            // A draw that is not associated is marked changed on every pass and styled with the
            // not-associated parameters.
            draw.setAttribute("_CHANGE", "true");
            draw.setAttribute("_ASSOCIATED", "false");
            draw.setAttribute("TEXT", lang.getString("text_not_associated"));
            draw.setAttribute("strokeColor", dpm.getStrokeColor());
            draw.setAttribute("fillColor", dpm.getFillColor());
            draw.setAttribute("lineDashPattern", dpm.getLineDashPattern());
            draw.setAttribute("lineWidth", dpm.getLineWidth());

        }
    }

    /**
     * Virtual-host version of manageRectangleElement: the element comes from getVirtualHost by the
     * numeric virtualHost_id, colours use the VE state's ordinal in the service colour tables, and
     * change detection compares stored flags, counts and times instead of a check time.
     */
    private void manageRectangleVHElement(Element rect) throws Exception {
        String rectId= rect.getAttributeValue("ID");
        // Integer.decode also accepts hexadecimal and octal forms.
        int id = Integer.decode(rect.getAttributeValue("virtualHost_id"));
        rect.removeContent().clear(); // Must be at the top, we remplace it by new view status

        rect.setAttribute("HALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(rect.getAttributeValue("HALIGNEMENT")));
        rect.setAttribute("HTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(rect.getAttributeValue("HTEXTPOSITION")));
        rect.setAttribute("VALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(rect.getAttributeValue("VALIGNEMENT")));
        rect.setAttribute("VTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(rect.getAttributeValue("VTEXTPOSITION")));
        rect.setAttribute("RECTID", rect.getAttributeValue("ID"));

        rect.setAttribute("ColorChangeDest", "");
        rect.setAttribute("ColorChangeMask", "");
        rect.setAttribute("ColorChangeIsDomain", "false");

        rect.setAttribute("FOREGROUND1", model.getColorModel().getHostStatusTextColor(4));
        rect.setAttribute("FOREGROUND2", model.getColorModel().getHostStatusTextColor(4));
        rect.setAttribute("BACKGROUND1", model.getColorModel().getHostStatusBgColor(4));
        rect.setAttribute("BACKGROUND2", model.getColorModel().getHostStatusBgColor(4));

        // OPAQUE "1" and "0" are normalized to "true" and "false"; other values are left as they
        // are.
        if (rect.getAttributeValue("OPAQUE").equals("1"))
            rect.setAttribute("OPAQUE", "true");
        else if (rect.getAttributeValue("OPAQUE").equals("0"))
            rect.setAttribute("OPAQUE", "false");

        /* Create an empty string TEXT attribute if doesn't exist */
        if (rect.getAttribute("TEXT") == null)
            rect.setAttribute("TEXT", "");


        /* Find my detail */
        DetailDataModel detailModel = null;
        RectangleModel rectangleModel = null;

        /* Find my rectangle model */
        if (!model.getRectangleModels().containsKey(rectId)) {
            _log.debug("Initialize model of rect {}", rectId);
            Element options = null;
            // _OPTIONS is parsed when non-empty and stays on the element.
            if (rect.getAttribute("_OPTIONS")!=null && rect.getAttributeValue("_OPTIONS").length()!=0) {
                try {
                    options = Xml2Utils.getRootElement(rect.getAttributeValue("_OPTIONS"));
                } catch (JDOMException e) {
                    _log.error("Rectangle options", e);
                    // Just log!
                }
            }
            /* Create and save rectangle model */
            if (options != null) {
                rectangleModel = new RectangleModel(LanguageLoader.RECTANGLEMODELACTIONS, options);
            } else {
                rectangleModel = new RectangleModel(LanguageLoader.RECTANGLEMODELACTIONS);
            }

            if (rectangleModel.getDefaultImagePath().equals("")) {
                rectangleModel.setDefaultImagePath(rect.getAttributeValue("_ORIGINALICON"));
            }
            model.getRectangleModels().put(rectId, rectangleModel);
            rectangleModel.setOriginaltext(rect.getAttributeValue("_ORIGINALTEXT"));
        } else {
            rectangleModel = model.getRectangleModels().get(rectId);
        }
        rectangleModel.setUpdated(false);

        // A missing virtual host is handled like a missing supervised element: not-associated
        // text, and _CHANGE true only on the pass where the association is lost.
        VirtualElement ve = _sm.getVirtualHost(id);
        if (ve == null) {
            rect.setAttribute("TEXT", lang.getString("text_not_associated"));
            rect.setAttribute("_ASSOCIATED", "false");
            // Change detect
            if (rectangleModel.isAssociated()) {
                rect.setAttribute("_CHANGE", "true");
                rectangleModel.setUpdated(true);
            } else {
                rect.setAttribute("_CHANGE", "false");
                rectangleModel.setUpdated(false);
            }
            rectangleModel.setAssociated(false);
        } else {
            rectangleModel.setAssociated(true);
            rect.setAttribute("_ASSOCIATED", "true");

            /* Create and initialize detailModel with virtual host attibutes */
            rectangleModel.deleteDetail();



            /* Set text : 'TEXT" attribute support on misc characters to modify text with element name or output */
            String text = rectangleModel.getOriginaltext().replace("NULL", ve._name);
            text = text.replace("null", ve._name);
            text = text.replace("[NAME]", ve._name);
            text = text.replace("[OUTPUT]", ve._output);
            rectangleModel.setText(text);

            /* Set image path */
            String icon = rectangleModel.getImagePath(OBJECTSTATE.getTextForVeState(ve._state));

            String quarterImage = "";
            //Colorize
            rect.setAttribute("ColorChangeDest", "");
            rect.setAttribute("ColorChangeMask", "");
            rect.setAttribute("ColorChangeIsDomain", "false");
            // Transparent rectangles swap text and state colours, as standard rectangles do.
            if (! rect.getAttributeValue("OPAQUE").equals("1") && ! rect.getAttributeValue("OPAQUE").equals("true")) {
                rect.setAttribute("OPAQUE", "false");
                rect.setAttribute("FOREGROUND1", model.getColorModel().getSvcStatusBgColor(ve._state.ordinal()));
                rect.setAttribute("FOREGROUND2", model.getColorModel().getSvcStatusBgColor(ve._state.ordinal()));
                rect.setAttribute("BACKGROUND1", model.getColorModel().getSvcStatusTextColor(ve._state.ordinal()));
                rect.setAttribute("BACKGROUND2", model.getColorModel().getSvcStatusTextColor(ve._state.ordinal()));
                // Acknowledged or downtime problems are recoloured with the service-ack colour
                // instead of the state colour.
                if (ve._state != VirtualElement.VeState.OK && rectangleModel.isColorizable()) {
                    if (ve.isProblemHasBeenAcknowledged() || ve.isScheduledDowntime()) {
                        rect.setAttribute("ColorChangeDest", model.getColorModel().color_bg_service_ack);
                        rect.setAttribute("FOREGROUND1", model.getColorModel().color_bg_service_ack);
                        rect.setAttribute("FOREGROUND2", model.getColorModel().color_bg_service_ack);
                    } else {
                        rect.setAttribute("ColorChangeDest", model.getColorModel().getSvcStatusBgColor(ve._state.ordinal()));
                    }
                    rect.setAttribute("ColorChangeMask", "#FFFFFF");
                    rect.setAttribute("ColorChangeIsDomain", "true");
                }
            } else {
                rect.setAttribute("OPAQUE", "true");
                rect.setAttribute("FOREGROUND1", model.getColorModel().getSvcStatusTextColor(ve._state.ordinal()));
                rect.setAttribute("FOREGROUND2", model.getColorModel().getSvcStatusTextColor(ve._state.ordinal()));
                rect.setAttribute("BACKGROUND1", model.getColorModel().getSvcStatusBgColor(ve._state.ordinal()));
                rect.setAttribute("BACKGROUND2", model.getColorModel().getSvcStatusBgColor(ve._state.ordinal()));
                if (ve.isProblemHasBeenAcknowledged() || ve.isScheduledDowntime()) {
                    rect.setAttribute("BACKGROUND1", model.getColorModel().color_bg_service_ack);
                    rect.setAttribute("BACKGROUND2", model.getColorModel().color_bg_service_ack);
                }
            }

            /* Manage DWT and acknowledged, display quarter image or change default icon */
            if (ve.getScheduledDowntimeElements() > 0) {
                // In scheduled downtime
                if (icon.length() != 0) {
                    // Downtime is checked first and acknowledgement second, so with both counts
                    // above zero the ack badge wins; without a state icon the badge becomes the
                    // icon.
                    quarterImage = "Common/dwt.png";
                } else {
                    icon = "Common/dwt.png";
                    quarterImage = "";
                }
            }
            if (ve.getProblemHasBeenAcknowledgedElements() > 0) {
                // Problem acknowledged
                if (icon.length() != 0) {
                    quarterImage = "Common/ack.png";
                } else {
                    icon = "Common/ack.png";
                    quarterImage = "";
                }
            }
            /* Remplace backimage with this icon */
            rect.setAttribute("ICON", icon);
            // backImage carries the same path as ICON here.
            rect.setAttribute("backImage", icon);
            if (_configuration.use_quarter_image)
                rect.setAttribute("quarterImage", quarterImage);
            else
                rect.setAttribute("quarterImage", "");

            /* Update detail to advanced domain */
            detailModel = new DetailDataModel();
            detailModel.setState(OBJECTSTATE.getTextForVeState(ve._state));
            detailModel.setName(ve._name);
            detailModel.setDescription(ve._description);
            detailModel.setElementUID(ve.getUuid());
            detailModel.setInfo(ve._output);
            detailModel.setSlaExecutionComment(ve._output);
            detailModel.setAcknownledged(Boolean.toString(ve.isProblemHasBeenAcknowledged()));
            // Time from the last state change, given in epoch seconds, to now; getGMTDate returns
            // the current instant.
            detailModel.setTime(duration(new Date(ve._lastStateChange.longValue() * 1000L), getGMTDate()));
            detailModel.setSlaExecutionProgress("-1");
            detailModel.setSlaReactionProgress("-1");
            // The detail action is always on for virtual hosts, but a detail is attached only when
            // the state is not OK.
            rectangleModel.setActionDetail(true);
            //Update action if element support acknwoledgement
            if (ve._state != VirtualElement.VeState.OK) {
                rect.setAttribute("HAVEDETAILS", "true");
                rect.addContent(detailModel.getXml());
                rectangleModel.setActionAcknowledge(true, ve.getUuid());
                rectangleModel.setDetail(detailModel);
            } else {
                rectangleModel.setActionAcknowledge(false, null);
                rect.setAttribute("HAVEDETAILS", "false");
            }
            // Update action if element support downtimes
            if (ve.isScheduledDowntime()) {
                rectangleModel.setActionAcknowledge(false, null);
                rectangleModel.setActionDowntime(false, null);
                rectangleModel.setActionPreparedDowntime(false, null);
                rectangleModel.setActionPreparedDowntime3h(false, null);
                rectangleModel.setActionPreparedDowntime24h(false, null);
                rectangleModel.setActionDisableDowntime(true, ve.getUuid());
            } else {
                rectangleModel.setActionDowntime(true, ve.getUuid());
                rectangleModel.setActionPreparedDowntime(true, ve.getUuid());
                rectangleModel.setActionPreparedDowntime3h(true, ve.getUuid());
                rectangleModel.setActionPreparedDowntime24h(true, ve.getUuid());
                rectangleModel.setActionDisableDowntime(false, null);
                // Outside its own downtime, a VE with members in downtime still offers disabling
                // it.
                if (ve.getScheduledDowntimeElements() > 0) {
                    rectangleModel.setActionDisableDowntime(true, ve.getUuid());
                }
            }
            /* Test to know if we need to update and notify the rect element ui */
            if (ve.isScheduledDowntime() == rectangleModel.isLastDWState()
                    && ve.isProblemHasBeenAcknowledged() == rectangleModel.isLastACKState()
                    && rectangleModel.getLastStateChange().toEpochSecond() == ve._lastStateChange.longValue()
                    && (int) rectangleModel.getLastElementValue() == ve._state.ordinal()
                    && rectangleModel.getLastNumberOfProblem() == (ve.getProblemHasBeenAcknowledgedElements() + ve.getScheduledDowntimeElements())) {
                // Unchanged only when the downtime and ack flags, the last state change second,
                // the state ordinal and the ack-plus-downtime member count all match the previous
                // pass.
                rectangleModel.setUpdated(false);
                rect.setAttribute("_CHANGE", "false");
            } else {
                // Update log
                _log.info("Update log for {} ({})", ve._name, ve._lastStateChange);
                _log.debug(" -> Model {}",  rectangleModel.getLastStateChange());
                rectangleModel.setUpdated(true);
                // Logs newer than the stored state change are queued before the stored values move
                // forward.
                List<EventModel> vl = ve.getLogs(Long.valueOf(rectangleModel.getLastStateChange().toEpochSecond()));
                pushTolog(vl);

                rectangleModel.setLastNumberOfProblem(ve.getProblemHasBeenAcknowledgedElements() + ve.getScheduledDowntimeElements());
                rectangleModel.setLastElementValue(ve._state.ordinal());
                rectangleModel.setLastStateChange(ZonedDateTime.ofInstant(Instant.ofEpochSecond(ve._lastStateChange.longValue()), ZoneId.systemDefault()));
                rect.setAttribute("_CHANGE", "true");
            }
            rectangleModel.setLastACKState(ve.isProblemHasBeenAcknowledged());
            rectangleModel.setLastDWState(ve.isScheduledDowntime());

            /* Test if we need to send notification */
            if (rectangleModel.isInitialized()  && rectangleModel.isUpdated() && !rectangleModel.isNotified() && ve._state != VirtualElement.VeState.OK) {
                // Notifications need an initialized and updated model: the Alert fires on the
                // first change to a non-OK state and the Recovery on the first change back to OK.
                rectangleModel.setNotified(true);

                Element notif =  new Element("notification");

                notif.setAttribute("title", "Alert");
                notif.setAttribute("message", MessageFormat.format("{0}", rectangleModel.getText().isEmpty()? ve._name : rectangleModel.getText()));
                notif.setAttribute("sound", rectangleModel.getSoundPath(OBJECTSTATE.getTextForVeState(ve._state)));

                rect.addContent(notif);

            } else if (rectangleModel.isInitialized() && rectangleModel.isUpdated() && rectangleModel.isNotified() && ve._state == VirtualElement.VeState.OK) {
                rectangleModel.setNotified(false);

                Element notif =  new Element("notification");

                notif.setAttribute("title", "Recovery");
                notif.setAttribute("message", MessageFormat.format("{0}", rectangleModel.getText().isEmpty()? ve._name : rectangleModel.getText()));
                notif.setAttribute("sound", rectangleModel.getSoundPath(OBJECTSTATE.getTextForVeState(ve._state)));

                rect.addContent(notif);
            }

            // IDxml is rewritten with the VE's UUID.
            rect.setAttribute("IDxml", ve.getUuid());
            rect.setAttribute("TEXT", rectangleModel.getText());
            rect.setAttribute("ACTION", Xml2Utils.toString(rectangleModel.getActionModel()));

            /* Rectangle must be initialized only after we put notification to prevent send notification on server start */
            rectangleModel.setInitialized(true);
        }
    }

    /**
     * Parses the panel's DATA on every pass but builds its container only the first time an ID is
     * seen. A parse error propagates to the dispatch loop; a construction error leaves no
     * container, and the method returns null.
     */
    private EventsLogContainerModel manageEventsLogElement(final Element el) throws JDOMException, IOException {
        EventsLogContainerModel retour = null;
        String id = el.getAttributeValue("ID");
        Element root = Xml2Utils.getRootElement(el.getAttributeValue("DATA"));
        el.setAttribute("_CHANGE", "false");

        // Check if EventsLogContainerModel exists in eventslogContainers, and create object if not.
        if (!eventslogContainers.containsKey(id)) {
            _log.info("Put eventLogContainer {}", id);
            try {
                eventslogContainers.put(id, new EventsLogContainerModel(id, root));
            } catch (Exception e) {
                _log.error("EventsLogContainer Initialization", e);
            }
        }
        retour = eventslogContainers.get(id);
        return retour;
    }

    /**
     * Get only output if long output is blank, else put output [br -> \n] longoutput [br -> \n]/
     */
    private String getOutput(final ElementModel supervisedElement) {
        // Newlines become the two characters backslash and n, keeping the result on one line. The
        // long output is appended only when it is non-empty and differs from the output, so "Disk
        // OK" with "a\nb" gives "Disk OK\na\nb" with literal backslash-n, and one such sequence at
        // the very end is stripped.
        StringBuilder output = new StringBuilder();
        output.append(supervisedElement.getOutput().replace("\n", "\\n"));
        if (supervisedElement.getLongOutput() != null && supervisedElement.getLongOutput().length() != 0 && ! supervisedElement.getLongOutput().equals(supervisedElement.getOutput()) ) {
            output.append("\\n");
            output.append(supervisedElement.getLongOutput().replace("\n", "\\n"));
        }
        return output.toString().replaceAll("\\\\n+$", "");
    }

    /**
     * Add text replacement if need
     */
    private String textReplacements(String text, ElementModel supervisedElement) {
        // A null text or element gives an empty string.
        if (text == null || supervisedElement == null)
            return "";
        try {
            // null and NULL anywhere in the text, even inside words, become the element name
            // before bracket tokens are handled.
            text = text.replace("null", supervisedElement.getName());
            text = text.replace("NULL", supervisedElement.getName());
            // Bracket tokens are expanded only when the text contains both [ and ].
            if (text.contains("[") && text.contains("]")) {

                text =  text.replace("[NAME]", supervisedElement.getName());
                text =  text.replace("[OUTPUT]", getOutput(supervisedElement));
                text =  text.replace("[LAST_CHANGE]", dateFormatter.format(supervisedElement.getLastStateChange()));
                text =  text.replace("[LAST_CHECK]", dateFormatter.format(supervisedElement.getLastCheck()));

                // manage [VALUE_<metricName>]
                String target;
                String value;
                // Each loop takes the first token, reads the metric name between the prefix and
                // the next ], and replaces every copy of that token. "[VALUE_load]/[MAX_load]"
                // with value 1.0 and maximum 4.0 gives "1/4.0". A token with no closing ] makes
                // substring throw, and the catch returns the text as replaced so far.
                while (text.contains("[VALUE_")) {
                    int start = text.indexOf("[VALUE_");
                    int end = text.indexOf(']', start);
                    target = text.substring(start, end + 1);
                    String metric = text.substring(start+7, end);
                    value = valueOfMetric(metric, supervisedElement);
                    text =  text.replace(target, value);
                }

                // manage [MAX_<metricName>]
                while (text.contains("[MAX_")) {
                    int start = text.indexOf("[MAX_");
                    int end = text.indexOf(']', start);
                    target = text.substring(start, end + 1);
                    String metric = text.substring(start+5, end);
                    value = maxOfMetric(metric, supervisedElement);
                    text =  text.replace(target, value);
                }


                //manage [PERCENT_<metricName>]
                while (text.contains("[PERCENT_")) {
                    // [PERCENT_x] becomes the value over max minus min, as a percentage with one
                    // decimal.
                    int start = text.indexOf("[PERCENT_");
                    int end = text.indexOf(']', start);
                    target = text.substring(start, end + 1);
                    String metric = text.substring(start+9, end);
                    value = percentOfMetric(metric, supervisedElement);
                    text =  text.replace(target, value);
                }
            }
        } catch (Exception e) {
            _log.error("Fail in text replacement : " + text, e);
        }
        return text;
    }

    /**
     * Updates one NLA node from its supervised element: finds or creates its NLAModel, then writes
     * the mapped STATE number, tooltip, text and enabled actions, and adds an Alert or Recovery
     * notification when the notification number crosses 1 or 0.
     */
    private void manageNlaElement(Element nla) throws JDOMException, IOException {

        String nlaId = nla.getAttributeValue("ID"),
                idXml = nla.getAttributeValue("IDxml");
        NLAModel nlaModel = null;

        if (!model.getNlaModels().containsKey(nlaId)) {
            // if this rectangle not been initialized
            Element options = null;
            if (nla.getAttribute("_OPTIONS") != null
                    && !nla.getAttributeValue("_OPTIONS").isEmpty()
                    && !nla.getAttributeValue("_OPTIONS").equals("null")) {
                // the option might exist
                try {
                    options = Xml2Utils.getRootElement(nla.getAttributeValue("_OPTIONS"));
                } catch (JDOMException e) {
                    _log.error("Rectangle options", e);
                }
                finally {
                    nla.removeAttribute("_OPTIONS");
                }
            }

            if (options != null) {
                // options exists we use it
                nlaModel = new NLAModel(LanguageLoader.RECTANGLEMODELACTIONS, options);
            } else {
                // no options exists we generate default one
                nlaModel = new NLAModel(LanguageLoader.RECTANGLEMODELACTIONS);
            }

            //store this nlaModel
            model.getNlaModels().put(nlaId, nlaModel);
            // retrieve the original original text, in case of the text change during runtime
            nlaModel.setOriginaltext(nla.getAttributeValue("_ORIGINALTEXT"));
        } else {
            // return the nlaModel
            nlaModel = model.getNlaModels().get(nlaId);
        }

        // removing all previous children
        nla.removeContent().clear();

        // convert nds constants to java swing constants
        nla.setAttribute("HALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(nla.getAttributeValue("HALIGNEMENT")));
        nla.setAttribute("HTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(nla.getAttributeValue("HTEXTPOSITION")));
        nla.setAttribute("VALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(nla.getAttributeValue("VALIGNEMENT")));
        nla.setAttribute("VTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(nla.getAttributeValue("VTEXTPOSITION")));

        SupElementUUID elementUUID = null;
        ElementModel supervisedElement = null;
        if (idXml != null) {
            elementUUID = new SupElementUUID(idXml);
            supervisedElement = (ElementModel) _sm.getElement(elementUUID);
        }


        // Association is rechecked on every pass; _CHANGE is true only on the pass where a
        // previously associated node loses its element.
        if (elementUUID == null || supervisedElement == null) {
            // then it's not associated, the supervisedElement is not existing
            if (nlaModel.isAssociated()) {
                // the object was previously associated, then it's updated
                nlaModel.setUpdated(true);
                nla.setAttribute("_CHANGE", "true");
            } else {
                nlaModel.setUpdated(false);
                nla.setAttribute("_CHANGE", "false");
            }
            nlaModel.setAssociated(false);
            nla.setAttribute("_ASSOCIATED", "false");

        } else {
            //object is associated ! magic time !
            // the supervisedElement exist, it's very likely than the element exist too.

            nlaModel.setAssociated(true);
            nla.setAttribute("_ASSOCIATED", "true");
        }

        if (nlaModel.isAssociated()) {
            // State 3 is kept for host groups. Hosts map state 1 to 2, and acknowledgement or
            // downtime makes any host or service state 4. An unacknowledged down host (1) gives 2;
            // an acknowledged WARNING service gives 4.
            int state = 3,
                    current_state;
            nlaModel.setText(textReplacements(nlaModel.getOriginaltext(), supervisedElement));
            nlaModel.setTooltip(supervisedElement.getOutput());
            boolean downtime = supervisedElement.isScheduledDowntimeDepth();
            boolean acknowledged = supervisedElement.isProblemHasBeenAcknowledged();
            String last_check_string = dateFormatter.format(supervisedElement.getLastCheck());
            current_state = supervisedElement.getCurrentState();

            switch (elementUUID.getType()) { //todo define constants values instead of hard codes numbers
                case HOST:
                    state = current_state;
                    if (state == 1) // map host state 1 onto state 2
                        state = 2;
                    if (acknowledged) state = 4;
                    if (downtime) state = 4;
                    break;
                case SERVICE:
                    state = current_state;
                    if (acknowledged) state = 4;
                    if (downtime) state = 4;
                    break;
                case HOSTGROUP:
                    break;
                // An element type with no case returns before any attribute is written or the
                // model marked initialized.
                default:
                    return;
            }

            // In downtime only disabling it stays enabled; otherwise downtime and prepared
            // downtime are offered.
            if (downtime) {
                // downtime is in progress, then the only option is to unschedule
                nlaModel.setActionAcknowledge(false, null);
                nlaModel.setActionDowntime(false, null);
                nlaModel.setActionPreparedDowntime(false, null);
                nlaModel.setActionDisableDowntime(true, elementUUID.getUuid());
            } else {
                nlaModel.setActionDowntime(true, elementUUID.getUuid());
                nlaModel.setActionPreparedDowntime(true, elementUUID.getUuid());
                nlaModel.setActionDisableDowntime(false, null);
            }

            nlaModel.setState(state);


            // Unchanged only when downtime, acknowledgement and the formatted check time match the
            // values stored on the model.
            if (downtime == nlaModel.isLastDWState() && acknowledged == nlaModel.isLastACKState() && nlaModel.getLastCheckString().contentEquals(last_check_string)) {
                //nothing change, no need to redraw
                nlaModel.setUpdated(false);
            } else {
                //one or more components are changed, then let's make a real update
                nlaModel.setLastCheckString(last_check_string);
                nlaModel.setUpdated(true);
            }

            // update the nlaModel values
            nlaModel.setLastACKState(acknowledged);
            nlaModel.setLastDWState(downtime);

            //notification
            if (!nlaModel.isNotified() && supervisedElement.getCurrentNotificationNumber() == 1) {
                //entering in alert
                nlaModel.setNotified(true);
                Element notif = new Element("notification");
                notif.setAttribute("title", "Alert");
                notif.setAttribute("message", MessageFormat.format("{0}", nlaModel.getOriginaltext().isEmpty() ? idXml : nlaModel.getText()));
                // The sound is picked from OBJECTSTATE's service-state text for the mapped state,
                // for hosts as well.
                notif.setAttribute("sound", nlaModel.getSoundPath(OBJECTSTATE.getTextForNagiosService(nlaModel.getState())));
                nla.addContent(notif);
            } else if (nlaModel.isNotified() && supervisedElement.getCurrentNotificationNumber() == 0) {
                //recovery
                nlaModel.setNotified(false);
                Element notif = new Element("notification");
                notif.setAttribute("title", "Recovery");
                notif.setAttribute("message", MessageFormat.format("{0}", nlaModel.getOriginaltext().isEmpty() ? idXml : nlaModel.getText()));
                notif.setAttribute("sound", nlaModel.getSoundPath(OBJECTSTATE.getTextForNagiosService(nlaModel.getState())));
                nla.addContent(notif);
            } // end of notification task
        } else {
            // Not associated: the text is empty when there is no original text and the
            // not-associated message otherwise, and every action is disabled.
            nlaModel.setText(nlaModel.getOriginaltext().isEmpty() ? "" : lang.getString("text_not_associated"));
            nlaModel.setTooltip(lang.getString("text_not_associated"));
            nlaModel.setActionAcknowledge(false, null);
            nlaModel.setActionDowntime(false, null);
            nlaModel.setActionPreparedDowntime(false, null);
            nlaModel.setActionDisableDowntime(false, null);
        }

        //update the nlaModel information
        nla.setAttribute("STATE", Integer.toString(nlaModel.getState()));
        nla.setAttribute("TOOLTIP", nlaModel.getTooltip());
        nla.setAttribute("TEXT", nlaModel.getText());

        //declare that this nlaModel has already been initialized
        nlaModel.setInitialized(true);
    }

    /**
     * Virtual-host version of manageNlaElement: STATE is the ordinal of a traffic-light mode,
     * GREEN for OK, ORANGE for WARNING, RED for CRITICAL, BLUE for an acknowledged or downtime
     * problem and OFF otherwise.
     */
    private void manageNlaVirtualElement(Element nla) throws IOException {
        // use to change the backgroundColor
        TrafficLights.Mode state = TrafficLights.Mode.OFF;
        // stores the previous state
        int previous_state = TrafficLights.Mode.OFF.ordinal();

        VirtualElement ve;

        String nlaId = nla.getAttributeValue("ID");
        NLAModel nlaModel = null;

        if (!model.getNlaModels().containsKey(nlaId)) {
            Element options = null;
            if (nla.getAttribute("_OPTIONS") != null
                    && !nla.getAttributeValue("_OPTIONS").isEmpty()
                    && !nla.getAttributeValue("_OPTIONS").equals("null")) {
                // the option might exist
                try {
                    options = Xml2Utils.getRootElement(nla.getAttributeValue("_OPTIONS"));
                } catch (JDOMException e) {
                    _log.error("Rectangle options", e);
                }
                finally {
                    nla.removeAttribute("_OPTIONS");
                }
            }

            if (options != null) {
                // options exists we use it
                nlaModel = new NLAModel(LanguageLoader.RECTANGLEMODELACTIONS, options);
            } else {
                // no options exists we generate default one
                nlaModel = new NLAModel(LanguageLoader.RECTANGLEMODELACTIONS);
            }

            //store this nlaModel
            model.getNlaModels().put(nlaId, nlaModel);
            // retrieve the original text
            nlaModel.setOriginaltext(nla.getAttributeValue("_ORIGINALTEXT"));
        } else {
            // return the nlaModel
            nlaModel = model.getNlaModels().get(nlaId);
            // The previous state is read before the model is updated, for change detection below.
            previous_state = nlaModel.getState();
        }

        // removing all previous children
        nla.removeContent().clear();

        // convert nds constants to java swing constants
        nla.setAttribute("HALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(nla.getAttributeValue("HALIGNEMENT")));
        nla.setAttribute("HTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(nla.getAttributeValue("HTEXTPOSITION")));
        nla.setAttribute("VALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(nla.getAttributeValue("VALIGNEMENT")));
        nla.setAttribute("VTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(nla.getAttributeValue("VTEXTPOSITION")));

        int id = Integer.decode(nla.getAttributeValue("virtualHost_id"));
        ve = _sm.getVirtualHost(id);
        // A missing VE changes only the association attributes and returns, leaving STATE, TEXT
        // and TOOLTIP as they were and the model not marked initialized.
        if (ve == null) {
            // then it's not associated, the supervisedElement is not existing
            if (nlaModel.isAssociated()) {
                // the object was previously associated, then it's updated
                nlaModel.setUpdated(true);
                nla.setAttribute("_CHANGE", "true");
            } else {
                nlaModel.setUpdated(false);
                nla.setAttribute("_CHANGE", "false");
            }
            nlaModel.setAssociated(false);
            nla.setAttribute("_ASSOCIATED", "false");
            return;
        }

        // ve is associated
        nlaModel.setAssociated(true);
        nla.setAttribute("_ASSOCIATED", "true");

        if (nlaModel.isAssociated()) {
            //switch the status of the ve to the rectangle state
            switch (ve._state) {
                case OK:
                    state = TrafficLights.Mode.GREEN;
                    break;
                case WARNING:
                    state = TrafficLights.Mode.ORANGE;
                    if (ve.isProblemHasBeenAcknowledged() || ve.isScheduledDowntime())
                        state = TrafficLights.Mode.BLUE;
                    break;
                case CRITICAL:
                    state = TrafficLights.Mode.RED;
                    if (ve.isProblemHasBeenAcknowledged() || ve.isScheduledDowntime())
                        state = TrafficLights.Mode.BLUE;
                    break;
                case UNKNOWN:
                default:
                    state = TrafficLights.Mode.OFF;
                    break;
            }

            // The model is updated when the mode changed or when it has never been initialized;
            // the first processed pass always counts as updated.
            nlaModel.setState(state.ordinal());


            // nothing changed if the previous state == new value and
            // if it's not the first initialisation.
            nlaModel.setUpdated(nlaModel.getState() != previous_state || !nlaModel.isInitialized());


            // replace the name placeholders by the name of the ve
            nlaModel.setText(nlaModel.getOriginaltext()
                    .replace("NULL", ve._name)
                    .replace("null", ve._name)
                    .replace("[NAME]", ve._name)
            );

            // The tooltip is the VE's output, unchanged.
            nlaModel.setTooltip(ve._output);

            // Notifications fire only on an updated pass; the message falls back to the numeric
            // virtual host ID when there is no original text.
            if (nlaModel.isUpdated()) {
                // notifications:
                if (!nlaModel.isNotified() && ve._state != VirtualElement.VeState.OK) {
                    //alert
                    nlaModel.setNotified(true);
                    Element notif = new Element("notification");
                    notif.setAttribute("title", "Alert");
                    notif.setAttribute("message", MessageFormat.format("{0}", nlaModel.getOriginaltext().isEmpty() ? id : nlaModel.getText()));
                    notif.setAttribute("sound", nlaModel.getSoundPath(OBJECTSTATE.getTextForVeState(ve._state)));
                    nla.addContent(notif);
                } else if (nlaModel.isNotified() && ve._state == VirtualElement.VeState.OK) {
                    //recovery
                    nlaModel.setNotified(false);
                    Element notif = new Element("notification");
                    notif.setAttribute("title", "Recovery");
                    notif.setAttribute("message", MessageFormat.format("{0}", nlaModel.getOriginaltext().isEmpty() ? id : nlaModel.getText()));
                    notif.setAttribute("sound", nlaModel.getSoundPath(OBJECTSTATE.getTextForVeState(ve._state)));
                    nla.addContent(notif);
                }
            } // end of notification task
        } else {
            nlaModel.setText(nlaModel.getOriginaltext().isEmpty() ? "" : lang.getString("text_not_associated"));
            nlaModel.setTooltip(lang.getString("text_not_associated"));
            nlaModel.setActionAcknowledge(false, null);
            nlaModel.setActionDowntime(false, null);
            nlaModel.setActionPreparedDowntime(false, null);
            nlaModel.setActionDisableDowntime(false, null);
        }

        //update the nlaModel information
        nla.setAttribute("STATE", Integer.toString(nlaModel.getState()));
        nla.setAttribute("TOOLTIP", nlaModel.getTooltip());
        nla.setAttribute("TEXT", nlaModel.getText());

        //declare that this nlaModel has already been initialized
        nlaModel.setInitialized(true);
    }

    /**
     * Adapt the chart options following the change of the supervised element
     *
     * @param graph chart xml elements
     */
    private void manageGraphElement(Element graph) throws Exception {
        // Rebuilds a chart node when its element has a newer check. Gauges show one preferred
        // metric, the xy type fetches series from the collect worker, and other types list every
        // metric.
        String rectId = graph.getAttributeValue("ID"),
                id = graph.getAttributeValue("IDxml");

        final int width = Integer.decode(graph.getAttributeValue("WIDTH"));
        final int duration = Integer.decode(graph.getAttributeValue("GRAPHDURATION"));
        // One point per 4 pixels of width, kept between 1 and 500: width 800 gives 200, width 2
        // gives 1, width 4000 gives 500.
        long step = width / 4;
        if (step < 1) step = 1;
        if (step > 500) step = 500;
        // the supervised element associated to this chart
        SupElementUUID elementUUID = null;
        ElementModel supervisedElement = null;
        ZonedDateTime last_state;
        int current_state;
        boolean downtime,
                acknowledged;
        ChartModel chartModel = null;
        String text;


        // The chart model is created once per ID; its original text is moved from the attribute
        // into the model, so later passes no longer carry _ORIGINALTEXT.
        if (!model.getChartModels().containsKey(rectId)) {
            // this rectangle hasn't been initialized
            Element options = null;
            if (graph.getAttribute("_OPTIONS") != null
                    && graph.getAttributeValue("_OPTIONS").length() != 0) {
                //options exist continue
                try {
                    options = Xml2Utils.getRootElement(graph.getAttributeValue("_OPTIONS"));
                } catch (JDOMException e) {
                    _log.error("Chart options", e);
                }
            }

            if (options != null) {
                chartModel = new ChartModel(options);
            } else {
                chartModel = new ChartModel();
            }

            // store the new chartModel
            model.getChartModels().put(rectId, chartModel);
            chartModel.setOriginaltext(graph.getAttributeValue("_ORIGINALTEXT"));
            graph.removeAttribute("_ORIGINALTEXT");
        } else {
            chartModel = model.getChartModels().get(rectId);
        }

        // look up the supervised element
        if (id != null) {
            elementUUID = new SupElementUUID(id);
            supervisedElement = (ElementModel) _sm.getElement(elementUUID);
        }
        // Not associated: only _ASSOCIATED and _CHANGE change, and _CHANGE is true only on the
        // pass where the association is lost; children and other attributes are kept.
        if (supervisedElement == null) {
            //the supervised element do not exist or it has been removed
            _log.debug("Element not find or corrupt : {}", id);
            graph.setAttribute("_ASSOCIATED", "false");
            if (chartModel.isAssociated())
                graph.setAttribute("_CHANGE", "true");
            else
                graph.setAttribute("_CHANGE", "false");
            chartModel.setAssociated(false);
            return;
        }
        chartModel.setAssociated(true);

        graph.setAttribute("_ASSOCIATED", "true");

        // Change detection uses the last check time: an initialized chart whose element has not
        // been checked again keeps its children and attributes.
        last_state = supervisedElement.getLastCheck();
        if (chartModel.isInitialized()
                && last_state.compareTo(chartModel.getLastStateChange()) == 0) {
            //nothing changed since the last check, no deeper process
            graph.setAttribute("_CHANGE", "false");
            chartModel.setUpdated(false);
            return;
        }

        graph.setAttribute("_LAST_CHECK", dateFormatter.format(last_state));
        graph.setAttribute("_CHANGE", "true");
        chartModel.setLastStateChange(last_state);
        chartModel.setUpdated(true);

        current_state = supervisedElement.getCurrentState();
        acknowledged = supervisedElement.isProblemHasBeenAcknowledged();
        downtime = supervisedElement.isScheduledDowntimeDepth();


        text = textReplacements(chartModel.getOriginaltext(), supervisedElement);
        graph.setAttribute("TEXT", text);
        graph.setAttribute("ID", rectId);
        graph.setAttribute("OPAQUE", "true");

        graph.setAttribute("BACKGROUND1", chartModel.getGraph_color1());
        graph.setAttribute("FOREGROUND1", chartModel.getGraph_color2());

        // convert nds constants to java swing constants
        graph.setAttribute("HALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(graph.getAttributeValue("HALIGNEMENT")));
        graph.setAttribute("HTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(graph.getAttributeValue("HTEXTPOSITION")));
        graph.setAttribute("VALIGNEMENT", NHDSv2Protocol.toJavaSwingConstant(graph.getAttributeValue("VALIGNEMENT")));
        graph.setAttribute("VTEXTPOSITION", NHDSv2Protocol.toJavaSwingConstant(graph.getAttributeValue("VTEXTPOSITION")));


        // remove all children elements
        graph.removeContent().clear();

        // generate graph information
        switch (graph.getAttributeValue("GRAPHTYPE")) {
            // Gauge colour follows the service state, with the service-ack colour for acknowledged
            // or downtime elements.
            case "flatSimpleBarGauge":
            case "flatSimpleCircleGauge":
            case "flatPercentCircleGauge":
                graph.setAttribute("color", model.getColorModel().getSvcStatusBgColor(current_state));
                if (acknowledged || downtime) graph.setAttribute("color", model.getColorModel().color_bg_service_ack);
                graph.setAttribute("status", getSvcStatusName(current_state));
                // Without performance data a placeholder metric on a 0 to 100 scale with value 0
                // is added, drawn in the state-3 colour.
                if (supervisedElement.getPerfdata().isEmpty()) {
                    //add a new element to indicate no perf data have been found
                    Element metricElement;
                    metricElement = new Element("metric");
                    graph.addContent(metricElement);
                    metricElement.setAttribute("min", "0");
                    metricElement.setAttribute("max", "100");
                    metricElement.setAttribute("warn", "80");
                    metricElement.setAttribute("crit", "90");
                    metricElement.setAttribute("metric_name", "UNKNOWN");
                    metricElement.setAttribute("unit_name", "");
                    Element valueElement = new Element("value");
                    metricElement.addContent(valueElement);
                    valueElement.setText("0");
                    graph.setAttribute("color", model.getColorModel().getSvcStatusBgColor(3));
                } else {
                    // pick a preferred metric by name, otherwise the first one
                    MetricModel mm = null;
                    Map.Entry<String, MetricModel> perfdata;
                    // The first entry, in map iteration order, whose key matches any of these
                    // names is used; no name outranks another.
                    Iterator<Map.Entry<String, MetricModel>> it = supervisedElement.getPerfdata().entrySet().iterator();
                    while (it.hasNext()) {
                        perfdata = it.next();
                        if (perfdata.getKey().equalsIgnoreCase("used")) {
                            mm = perfdata.getValue();
                            break;
                        }
                        if (perfdata.getKey().equalsIgnoreCase("cpu_total")) {
                            mm = perfdata.getValue();
                            break;
                        }
                        if (perfdata.getKey().equalsIgnoreCase("avg")) {
                            mm = perfdata.getValue();
                            break;
                        }
                        if (perfdata.getKey().contains("array.space.usage.percentage")) {
                            mm = perfdata.getValue();
                            break;
                        }
                    }
                    // The perfdata map is known to be non-empty here, so next() has an element.
                    if (mm == null) {
                        mm = supervisedElement.getPerfdata().values().iterator().next();
                    }

                    Element metricElement = new Element("metric");
                    metricElement.setAttribute("min", Double.toString(mm.getMinimum()));
                    metricElement.setAttribute("max", Double.toString(mm.getMaximum()));
                    metricElement.setAttribute("warn", Double.toString(mm.getWarning()));
                    metricElement.setAttribute("crit", Double.toString(mm.getCritical()));
                    metricElement.setAttribute("metric_name", mm.getName());
                    metricElement.setAttribute("unit_name", mm.getUnit());
                    Element valueElement = new Element("value");
                    metricElement.addContent(valueElement);
                    valueElement.setText(Double.toString(mm.getValue()));
                    graph.addContent(metricElement);
                }

                break;

            case "xy":
                // The window ends at the last check and starts GRAPHDURATION seconds earlier.
                final Date start = new Date(last_state.toEpochSecond() * 1000 - duration * 1000);
                GraphsResponse graphElements;
                CollectController cw = ServerController.getInstance().getCollectWorker();
                try {
                    // Without a live collect worker, or when it returns nothing, the graph keeps
                    // no metric children for this pass.
                    if ((cw == null) || !cw.isAlive()) {
                        _log.error("CollectWorker problem - Null Pointer !", (cw == null));
                        _log.error("CollectWorker problem - Alive ? {} !", (cw != null && cw.isAlive()));
                        break;
                    }

                    graphElements = cw.getGraph(elementUUID, start, new Date(last_state.toEpochSecond() * 1000), step);
                    if (graphElements == null || graphElements.queries.isEmpty()) {
                        _log.error("Graph callable return null value");
                        break;
                    }

                    // append graph element to this XML
                    for (GraphResponse query : graphElements.queries) {
                        for (GraphMetricResponse metric : query.metrics) {
                            graph.addContent(metric.getV2XmlElement());
                        }
                    }
                } catch (Exception e) {
                    _log.error("Get Graph", e);
                }
                break;
            default:
                // one metric element per perfdata value
                graph.setAttribute("color", model.getColorModel().getSvcStatusBgColor(current_state));
                if (acknowledged || downtime) graph.setAttribute("color", model.getColorModel().color_bg_service_ack);
                graph.setAttribute("status", getSvcStatusName(current_state));
                if (supervisedElement.getPerfdata().isEmpty()) {
                    //add a new element to indicate no perf data have been found
                    Element metricElement;
                    metricElement = new Element("metric");
                    graph.addContent(metricElement);
                    metricElement.setAttribute("min", "0");
                    metricElement.setAttribute("max", "100");
                    metricElement.setAttribute("warn", "80");
                    metricElement.setAttribute("crit", "90");
                    metricElement.setAttribute("metric_name", "UNKNOWN");
                    metricElement.setAttribute("unit_name", "");
                    Element valueElement = new Element("value");
                    metricElement.addContent(valueElement);
                    valueElement.setText("0");
                    graph.setAttribute("color", model.getColorModel().getSvcStatusBgColor(3));
                } else {
                    // perfdata values exist display it

                    //todo add multiple graph base on service type
                    for (MetricModel mm : supervisedElement.getPerfdata().values()) {
                        Element metricElement = new Element("metric");
                        metricElement.setAttribute("min", Double.toString(mm.getMinimum()));
                        metricElement.setAttribute("max", Double.toString(mm.getMaximum()));
                        metricElement.setAttribute("warn", Double.toString(mm.getWarning()));
                        metricElement.setAttribute("crit", Double.toString(mm.getCritical()));
                        metricElement.setAttribute("metric_name", mm.getName());
                        metricElement.setAttribute("unit_name", mm.getUnit());
                        Element valueElement = new Element("value");
                        metricElement.addContent(valueElement);
                        valueElement.setText(Double.toString(mm.getValue()));
                        graph.addContent(metricElement);
                    }
                }
                break;
        }

        //declare that this chartModel has already been initialized
        chartModel.setInitialized(true);
    }

	/**
	 * Adapte les balises de texte
	 * @param info
	 * @throws JDOMException
	 * @throws IOException
	 */
	private void manageDragElement(Element info) throws JDOMException, IOException{

		//il ne faut pas recopier les id !
		info.removeAttribute("id");

		//FOREGROUND
		String foreground = info.getAttributeValue("FOREGROUND1");
		// A set FOREGROUND1 is copied to FOREGROUND2; an empty or "null" value puts the info text
		// colour in both. The background works the same way.
		if( foreground!=null &&
				!foreground.isEmpty() && !foreground.equals("null") ){
			info.setAttribute("FOREGROUND2", info.getAttributeValue("FOREGROUND1"));
		}else{
			info.setAttribute("FOREGROUND1",model.getColorModel().color_infos_text);
			info.setAttribute("FOREGROUND2",model.getColorModel().color_infos_text);
		}

		//BACKGROUND
		String background = info.getAttributeValue("BACKGROUND1");
		if( background!=null &&
				!background.isEmpty() && !background.equals("null") ){
			info.setAttribute("BACKGROUND2", info.getAttributeValue("BACKGROUND1"));
		}else{
			info.setAttribute("BACKGROUND1",model.getColorModel().color_background);
			info.setAttribute("BACKGROUND2",model.getColorModel().color_background);
		}

		//alignement (eviter les textes decales sur l'IHM)
		info.setAttribute("HALIGNEMENT",
				NHDSv2Protocol.toJavaSwingConstant(info.getAttributeValue("HALIGNEMENT")));
		info.setAttribute("HTEXTPOSITION",
				NHDSv2Protocol.toJavaSwingConstant(info.getAttributeValue("HTEXTPOSITION")));
		info.setAttribute("VALIGNEMENT",
				NHDSv2Protocol.toJavaSwingConstant(info.getAttributeValue("VALIGNEMENT")));
		info.setAttribute("VTEXTPOSITION",
				NHDSv2Protocol.toJavaSwingConstant(info.getAttributeValue("VTEXTPOSITION")));


		// Only whether the original text has date fields decides _CHANGE here.
		String text = info.getAttributeValue("_ORIGINALTEXT");

		//Pour l'affichage des données dans les labels
		if(NHDSv2Protocol.containDatesFields(text)){
			info.setAttribute("_CHANGE", "true");
		}else
			info.setAttribute("_CHANGE", "false");

		// ICON and backImage both take the original icon.
		info.setAttribute("ICON",info.getAttributeValue("_ORIGINALICON"));
		info.setAttribute("backImage",info.getAttributeValue("_ORIGINALICON"));

	}

	/**
	 * Adapte les balises de texte
	 * @param info
	 * @throws JDOMException
	 * @throws IOException
	 */
	private void manageInfoElement(Element info) throws JDOMException, IOException{

		//il ne faut pas recopier les id !
		info.removeAttribute("id");

		//FOREGROUND
		String foreground = info.getAttributeValue("FOREGROUND1");
		// Same colour defaults as drag elements: a given first colour is copied to the second,
		// otherwise the model colour fills both.
		if( foreground!=null && !foreground.isEmpty() && !foreground.equals("null") ){
			info.setAttribute("FOREGROUND2", info.getAttributeValue("FOREGROUND1"));
		}else{
			info.setAttribute("FOREGROUND1",model.getColorModel().color_infos_text);
			info.setAttribute("FOREGROUND2",model.getColorModel().color_infos_text);
		}

		//BACKGROUND
		String background = info.getAttributeValue("BACKGROUND1");
		if( background!=null && !background.isEmpty() && !background.equals("null") ){
			info.setAttribute("BACKGROUND2", info.getAttributeValue("BACKGROUND1"));
		}else{
			info.setAttribute("BACKGROUND1",model.getColorModel().color_background);
			info.setAttribute("BACKGROUND2",model.getColorModel().color_background);
		}

		//alignement (eviter les textes decales sur l'IHM)
		info.setAttribute("HALIGNEMENT",
				NHDSv2Protocol.toJavaSwingConstant(info.getAttributeValue("HALIGNEMENT")));
		info.setAttribute("HTEXTPOSITION",
				NHDSv2Protocol.toJavaSwingConstant(info.getAttributeValue("HTEXTPOSITION")));
		info.setAttribute("VALIGNEMENT",
				NHDSv2Protocol.toJavaSwingConstant(info.getAttributeValue("VALIGNEMENT")));
		info.setAttribute("VTEXTPOSITION",
				NHDSv2Protocol.toJavaSwingConstant(info.getAttributeValue("VTEXTPOSITION")));

		// The original text, not the current TEXT, is the source of every pass's result.
		String text = info.getAttributeValue("_ORIGINALTEXT");

		//Pour l'affichage des données dans les labels
		if(NHDSv2Protocol.containDatesFields(text)){
			info.setAttribute("_CHANGE", "true");
		}
		else
			info.setAttribute("_CHANGE", "false");

		//propriété defilement
		String defil = info.getAttributeValue("DEFIL");
		// A missing DEFIL counts as off; "1" or "true" in any case becomes "true", anything else
		// "false".
		if(defil==null){
			_log.error("Defil is null, set false. Info text {}",text);
			defil="0";
		}

		if(defil.equalsIgnoreCase("1") || defil.equalsIgnoreCase("true")){
			info.setAttribute("DEFIL", "true");
		}
		else{
			info.setAttribute("DEFIL", "false");
		}

		// Les balises [CS_<uuid>] sont remplacées par l'état du collecteur
		String regex = "\\[CS_[a-z0-9]{0,}\\]";
		// Case-insensitive, so [cs_AB12] matches too; the UUID is the token without [CS_ and ].
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);

		// The matcher scans the original string while replacements go into text; each token
		// becomes green Ok or red Fail from the collector state.
		boolean find = matcher.find();
		if(find){
			while(find){
				try {
					String uuid = 
							matcher.group().replace("[CS_", "")
							.replace("]", "");
					// A failed lookup leaves that token as it is.
					String replacement = (StatusSharedMemory.getInstance().getCollectorState(uuid))
							?"<font color=green>Ok</font>":"<font color=red>Fail</font>";
					text = text.replace(matcher.group(), replacement);
				} catch (Exception e) {}
				find = matcher.find();
			}

			// Collector tokens make the text HTML and force a redraw on every pass.
			text = "<html>"+text+"</html>";
			info.setAttribute("_CHANGE", "true");
		}

		info.setAttribute("TEXT",text);

		info.setAttribute("ICON",info.getAttributeValue("_ORIGINALICON"));
		info.setAttribute("backImage",info.getAttributeValue("_ORIGINALICON"));

		// DATA
		String data;
		// DATA supplies isDraggable and the border type and size; after a successful parse DATA is
		// removed, while a parse failure leaves it in place without logging.
		if ( (data=info.getAttributeValue("DATA"))!=null ){

			try{
				Element dataElement = Xml2Utils.getRootElement(data);

				l1:{
					// isDraggable
					Attribute isDraggableEl = dataElement.getAttribute("isDraggable");
					if(isDraggableEl != null){
						info.setAttribute("isDraggable", isDraggableEl.getValue());
					}

				}
				l2:{
					// border
					Element borderEl = dataElement.getChild("border");
					if(borderEl != null){
						String border_type = borderEl.getAttributeValue("type");
						String border_size = borderEl.getAttributeValue("size");
						info.setAttribute("border_type", border_type);
						info.setAttribute("border_size", border_size);
					}
				}

				info.removeAttribute("DATA");
			}catch(Exception e){}
		}

	}

	/**
	 * Adapte les infos dynamiques des liens
	 * @param link
	 * @param linkID
	 * @throws JDOMException
	 * @throws IOException
	 */
	private void manageLinkElement(Element link,String linkID) throws JDOMException, IOException{

		// IDxml names the monitored element and _ORIGINALTEXT may be [VALUE] to show raw values
		// instead of percentages.
		String id = link.getAttributeValue("IDxml");
		String text = link.getAttributeValue("_ORIGINALTEXT");

		// ID is overwritten with the position-based link number from the caller.
		link.setAttribute("ID",linkID);

		//Debut valeurs sans traffic
		link.removeContent();

		// Defaults for a link without traffic data: grey dashed arrows, text at 75 and stroke 7 on
		// both sides.
		String _InArrowColor = "#4B4B4B";
		String _InArrowDashed = "true";
		String _InArrowText = "";
		String _InArrowTextColor = "#4B4B4B";
		String _InBorderColor = "#4B4B4B";
		String _InSpeed = "";
		String _InTextPosition = "75";
		String _InStrokeSize = "7";
		String _OutArrowColor = "#4B4B4B";
		String _OutArrowDashed = "true";
		String _OutArrowText = "";
		String _OutArrowTextColor = "#4B4B4B";
		String _OutBorderColor = "#4B4B4B";
		String _OutSpeed = "";
		String _OutTextPosition = "75";
		String _OutStrokeSize = "7";
		String _text = "";
		//Fin valeurs sans traffic

		LinkModel linkModel = null;

		// Coordinates are read once, when the model is created; later passes reuse them.
		if(!model.getLinkModels().containsKey(linkID)){
			linkModel = new LinkModel();
			model.getLinkModels().put(linkID, linkModel);

			linkModel.setX1(Integer.parseInt(link.getAttributeValue("X")));
			linkModel.setX2(Integer.parseInt(link.getAttributeValue("X2")));
			linkModel.setX3(Integer.parseInt(link.getAttributeValue("X3")));

			linkModel.setY1(Integer.parseInt(link.getAttributeValue("Y")));
			linkModel.setY2(Integer.parseInt(link.getAttributeValue("Y2")));
			linkModel.setY3(Integer.parseInt(link.getAttributeValue("Y3")));
		}else{
			linkModel = model.getLinkModels().get(linkID);
		}


		//Affichage des donnees du Noeud interne
		SupElementUUID elementUUID = null;
		ElementModel supervisedElement = null;
		if(id != null){
			elementUUID = new SupElementUUID(id);
			supervisedElement = (ElementModel) _sm.getElement(elementUUID);
		}

		// Without an element the text becomes ???, and _CHANGE is true only on the pass where the
		// association is lost.
		if(supervisedElement == null){

			//Si l'element recherché est null alors on l'indique sur la vue
			link.setAttribute("_ASSOCIATED", "false");
			link.setAttribute("_CHANGE", "true");
			_text="???";

			if(linkModel.isAssociated()){
				link.setAttribute("_CHANGE", "true");
			}else{
				link.setAttribute("_CHANGE", "false");
			}
			linkModel.setAssociated(false);
		}
		else{

			linkModel.setAssociated(true);
			link.setAttribute("_ASSOCIATED", "true");
		}

		boolean foundTrafficIn=false;
		boolean foundTrafficOut=false;
		boolean visibleTrafficIn=false;
		boolean visibleTrafficOut=false;
		if(supervisedElement!=null){
			String lastCheck = dateFormatter.format(supervisedElement.getLastCheck());// Le dernier check
			// Compares the formatted last check with the stored one; only a different value marks
			// the link changed.
			if ( link.getAttribute("_LAST_CHECK")!=null
					&& link.getAttributeValue("_LAST_CHECK").contentEquals(lastCheck) ){ // The same last check time !
				//Pas de changement
				link.setAttribute("_CHANGE", "false");
			}else{
				link.setAttribute("_LAST_CHECK", lastCheck);
				link.setAttribute("_CHANGE", "true");
			}

			//MONITORING
			boolean isValid = supervisedElement.getPerfdata().containsKey("traffic_in")
					|| supervisedElement.getPerfdata().containsKey("traffic_out")
					|| supervisedElement.getPerfdata().containsKey("traffic.in")
					|| supervisedElement.getPerfdata().containsKey("traffic.out")
					|| supervisedElement.getPerfdata().containsKey("servicesFromEncodersST1")
					|| supervisedElement.getPerfdata().containsKey("servicesFromST1")
					|| supervisedElement.getPerfdata().containsKey("servicesFromEncodersST2")
					|| supervisedElement.getPerfdata().containsKey("servicesFromST2");

			//prendre toujours le current_state meme si PB acquitté !!
			int current_state = supervisedElement.getCurrentState();
			boolean acknowledged = supervisedElement.isProblemHasBeenAcknowledged();
			boolean downtime = supervisedElement.isScheduledDowntimeDepth();

			// Without any traffic or ST metric the state is forced to 3, drawing both arrows
			// dashed grey with black borders.
			if(isValid == false){
				current_state = 3; 
			}

			// States 0 and 1 draw solid arrows; 2 draws dashed red arrows; other states keep the
			// defaults.
			switch (current_state) {
			case 0:
			case 1:
				_InArrowDashed = "false";
				_OutArrowDashed = "false";
				break;
			case 2:
				_InArrowDashed = "true";
				_OutArrowDashed = "true";
				_InBorderColor = "#FF0000";
				_OutBorderColor = "#FF0000";
				_InArrowColor = "#FF0000";
				_OutArrowColor = "#FF0000";
				_InArrowTextColor = "#4B4B4B";
				_OutArrowTextColor = "#4B4B4B";
				break;

			case 3:
				_InArrowDashed = "true";
				_OutArrowDashed = "true";
				_InBorderColor = "#000000";
				_OutBorderColor = "#000000";
				_InArrowColor = "#4B4B4B";
				_OutArrowColor = "#4B4B4B";
				_InArrowTextColor = "#4B4B4B";
				_OutArrowTextColor = "#4B4B4B";
				break;
			}//fin switch


			//les acquittements et arrets programmes sont indiques en bleu
			if(acknowledged || downtime ){
				// Acknowledgement or downtime overrides the state colours with dashed blue arrows.
				_InArrowDashed = "true";
				_OutArrowDashed = "true";
				_InBorderColor = "#000000";
				_OutBorderColor = "#000000";
				_InArrowColor = "#0000FF";
				_OutArrowColor = "#0000FF";
				_InArrowTextColor = "#4B4B4B";
				_OutArrowTextColor = "#4B4B4B";
			}

			//TRAITEMENT METRIQUES
			MetricModel mm = null;
			Iterator<MetricModel> mmIt =supervisedElement.getPerfdata().values().iterator();
			while( mmIt.hasNext() ){
				mm =mmIt.next();

				String name = mm.getName();
				Double _value = mm.getValue();
				Double _max = mm.getMaximum();
				// Percent of maximum, truncated: value 40 with maximum 100 gives 40. A zero
				// maximum gives an infinite or NaN ratio, which intValue turns into
				// Integer.MAX_VALUE, Integer.MIN_VALUE or 0 before clamping.
				Double temp = (_value*100)/_max ;
				int _percent = temp.intValue();// pourcentage
				int _colorPercent = temp.intValue();// pourcentage
				Double _warn = mm.getWarning();
				Double _crit = mm.getCritical();

				//si la warn est > à la critique, on inverse le _colorPercent
				if(_warn>_crit){
					// With warning above critical the colour index is inverted: 40 percent with
					// warning 90 and critical 80 uses row 60.
					_colorPercent = 100 - _colorPercent;
				}

				//bornes des pourcentages entre 0 et 100
				if(_percent > 100)
					_percent = 100;


				// Both values are clamped to 0..100, the row range of the link colour table.
				if(_percent<0)
					_percent = 0;

				if(_colorPercent > 100)
					_colorPercent = 100;


				if(_colorPercent<0)
					_colorPercent = 0;


				// Incoming traffic takes arrow and border colours from the table only in state 0;
				// text colour and dashing come from the table in every state.
				if ( name.contains("traffic_in") || name.contains("traffic.in") ){
					foundTrafficIn=true;
					if(current_state==0){
						_InArrowColor = getModel().getLinkColors()[_colorPercent][0];
						_InBorderColor = getModel().getLinkColors()[_colorPercent][1];
					}
					_InArrowTextColor = getModel().getLinkColors()[_colorPercent][2];
					_InArrowDashed = getModel().getLinkColors()[_colorPercent][3];

					//affichage de la valeur si le texte vaut [VALUE], sinon du pourcentage
					if(text != null && !text.isEmpty() && text.equalsIgnoreCase("[VALUE]")){
						// Raw value with its unit for [VALUE] text, otherwise the percentage when
						// above 0, otherwise nothing.
						_InArrowText = MessageFormat.format("{0}"+mm.getUnit(),
								MathUtils.format(_value, 0));
					}else if(_percent>0){
						_InArrowText = MessageFormat.format("{0}%", Integer.toString(_percent));
					}else{
						_InArrowText = "";
					}

					//Récupération du diviseur pour afficher ko ou mo
					float divisor = MathUtils.getDivisorValue(mm.getMaximum());

					//calcul du debit maximum
					_InSpeed = Integer.toString((int)(mm.getMaximum() / divisor));

					_InSpeed += MathUtils.getDivisorUnit(mm.getMaximum());

					// The incoming arrow's text is shown below the arrow.
					visibleTrafficIn=true;//on affiche le texte en dessous de la flèche
				}
				else if ( name.contains("traffic_out") || name.contains("traffic.out") ){
					foundTrafficOut=true;
					if(current_state==0){
						_OutArrowColor = getModel().getLinkColors()[_colorPercent][0];
						_OutBorderColor = getModel().getLinkColors()[_colorPercent][1];
					}
					_OutArrowTextColor = getModel().getLinkColors()[_colorPercent][2];
					_OutArrowDashed = getModel().getLinkColors()[_colorPercent][3];

					//affichage de la valeur si le texte vaut [VALUE], sinon du pourcentage
					if(text != null && !text.isEmpty() && text.equalsIgnoreCase("[VALUE]")){
						_OutArrowText = MessageFormat.format("{0}"+mm.getUnit(),
								MathUtils.format(_value, 0));
					}else if(_percent>0){
						_OutArrowText = MessageFormat.format("{0}%", Integer.toString(_percent));
					}else{
						_OutArrowText = "";
					}

					//Récupération du diviseur pour afficher ko ou mo
					float divisor = MathUtils.getDivisorValue(mm.getMaximum());

					//calcul du debit maximum
					_OutSpeed = Integer.toString((int)(mm.getMaximum() / divisor));

					_OutSpeed += MathUtils.getDivisorUnit(mm.getMaximum());

					visibleTrafficOut=true;//on affiche le texte au dessus de la flèche
				}

				//metriques de services ST1/ST2
				else if (name.contains("servicesFromEncodersST1") || name.contains("servicesFromEncodersST2") || 
						name.contains("servicesFromST1") || name.contains("servicesFromST2") ){
					// ST service counts mark outgoing traffic as found; a count of 0 adds no
					// metric and does not make the arrow visible.
					foundTrafficOut=true;

					if(_value>0){
						visibleTrafficOut=true;

						if(name.contains("servicesFromEncodersST1") || name.contains("servicesFromST1"))
							_OutArrowColor = "#3366FF";

						if(name.contains("servicesFromEncodersST2") || name.contains("servicesFromST2"))
							_OutArrowColor = "#FFA500";

						if(_OutArrowText.isEmpty()){
							_OutArrowText = Integer.toString(_value.intValue());
							text = "";
						}

						_OutBorderColor = "#000000";
						_OutArrowTextColor = "#4B4B4B";
						_OutArrowDashed = "false";
					}else{
						continue;
					}
				}
				else{
					// Metrics other than traffic and ST counts add no child.
					continue;
				}

				// Each used metric is also added as a child with its bounds and value.
				Element metricElement = new Element("metric");
				link.addContent(metricElement);
				metricElement.setAttribute("min",Double.toString(mm.getMinimum()));
				metricElement.setAttribute("max",Double.toString(mm.getMaximum()));
				metricElement.setAttribute("warn",Double.toString(mm.getWarning()));
				metricElement.setAttribute("crit",Double.toString(mm.getCritical()));
				metricElement.setAttribute("metric_name",mm.getName());
				metricElement.setAttribute("unit_name",mm.getUnit());

				Element val = new Element("value");
				metricElement.addContent(val);
				val.setText(Double.toString(_value));
			}

			//utilisé plus loin pour ajuster les linkBox par défaut.
			if(link.getAttribute("TEXTPOS2")!=null)
				_InTextPosition = link.getAttributeValue("TEXTPOS2");
			// Per-link text positions and stroke sizes override the defaults; the 2 attributes set
			// the incoming side and the 1 attributes the outgoing side.
			if(link.getAttribute("TEXTPOS1")!=null)
				_OutTextPosition = link.getAttributeValue("TEXTPOS1");
			if(link.getAttribute("STROKESIZE2")!=null)
				_InStrokeSize = link.getAttributeValue("STROKESIZE2");
			if(link.getAttribute("STROKESIZE1")!=null)
				_OutStrokeSize = link.getAttributeValue("STROKESIZE1");
		}


		link.setAttribute("InArrowColor", _InArrowColor);
		link.setAttribute("InDashed",_InArrowDashed);
		link.setAttribute("InArrowText", _InArrowText);
		link.setAttribute("InArrowTextColor", _InArrowTextColor);
		link.setAttribute("InBorderColor", _InBorderColor);
		link.setAttribute("InTextPosition", _InTextPosition);
		link.setAttribute("InStrokeSize", _InStrokeSize);
		link.setAttribute("OutArrowColor", _OutArrowColor);
		link.setAttribute("OutDashed", _OutArrowDashed);
		link.setAttribute("OutArrowText", _OutArrowText);
		link.setAttribute("OutArrowTextColor", _OutArrowTextColor);
		link.setAttribute("OutBorderColor", _OutBorderColor);
		link.setAttribute("OutTextPosition", _OutTextPosition);
		link.setAttribute("OutStrokeSize", _OutStrokeSize);
		link.setAttribute("InVisible", Boolean.toString(visibleTrafficIn));
		link.setAttribute("OutVisible", Boolean.toString(visibleTrafficOut));

		// Correction si l'un des fleche n'apparait pas ! On colle la fleche qui se trouve aux extremitées.
		if(foundTrafficIn==true || foundTrafficOut==true){
			//si out trouvé et in non trouvé on colle le point X3 avec X2
			if(foundTrafficOut==true && foundTrafficIn==false){
				// With only outgoing traffic the middle point takes the second point's
				// coordinates; with only incoming traffic it takes linkModel.getX() and getY().
				link.setAttribute("X3", Integer.toString(linkModel.getX2()));
				link.setAttribute("Y3", Integer.toString(linkModel.getY2()));
			}
			//si in trouvé et out non trouvé on colle le point X3 avec X
			if(foundTrafficOut==false && foundTrafficIn==true){
				link.setAttribute("X3", Integer.toString(linkModel.getX()));
				link.setAttribute("Y3", Integer.toString(linkModel.getY()));
			}
		}

		// Both speeds must exist: two equal strings give one of them, different strings give both
		// joined by a slash.
		if ( (!_InSpeed.isEmpty()) && (!_OutSpeed.isEmpty()) ){
			if (_InSpeed.compareToIgnoreCase(_OutSpeed)==0){
				_text = _InSpeed;
			}else{
				_text = MessageFormat.format("{0}/{1}",_InSpeed,_OutSpeed);
			}
		}
		link.setAttribute("TEXT",_text);
	}

	/**
	 * Ajoute un corps xml valide. Il suffit d'ajouter un
	 * objet valide à l'interieur de l'agenda.
	 * @param agenda
	 */
	private void manageWidgetAgenda(Element agenda){
		// Fills a calendar widget from the calendar loader for that widget ID, covering one day
		// back to five days ahead.
		String agendaId = agenda.getAttributeValue("WIDGETID");
		String url = agenda.getAttributeValue("WIDGETADDRESS");
		String description = agenda.getAttributeValue("WIDGETDESCRIPTION");
		String user = agenda.getAttributeValue("WIDGETUSERNAME");
		String password = agenda.getAttributeValue("WIDGETPASSWORD");
		String lastUpdate = agenda.getAttributeValue("_LAST_UPDATE");

		// These asserts are checked only when assertions are enabled.
		assert agendaId != null;
		assert url != null;
		assert user != null;
		assert password != null;

		if(description.isEmpty() || "".equals(description)){
			description = "Calendar";
		}

		// An absent or unparsable _LAST_UPDATE counts as 0, so any loaded data is newer.
		long update = 0;
		try {
			update = Long.decode(lastUpdate);
		} catch (Exception e) {
			update = 0;
		}

		try {
			ZimbraXmlLoader loader = 
					ZimbraXmlLoader.initInstance(agendaId, url, description, user, password, "-1day", "5days");

			// A loader that has data but is out of date is stopped, removed and created again
			// before use.
			if( loader.getLastUpdateTimestamp()>0 && !loader.isUpToDate() ){
				_log.warn("Calendar data is not up to date!");
				loader.stopCollects();
				ZimbraXmlLoader.removeInstance(agendaId);
				loader = 
						ZimbraXmlLoader.initInstance(agendaId, url, description, user, password, "-1day", "5days");
			}

			// Content is replaced only when the loader's timestamp is newer than the stored one;
			// the tasks string becomes the widget's text content.
			if(update<loader.getLastUpdateTimestamp()){
				String tasks = loader.load();

				assert tasks != null;

				agenda.removeContent().clear();
				agenda.addContent(tasks);
				agenda.setAttribute("_CHANGE", "true");

			}else{
				agenda.setAttribute("_CHANGE", "false");
			}
		} catch (Exception e) {
			_log.error("Agenda",e);
			agenda.setAttribute("_CHANGE", "false");
		}
	}

	/**
	 * Returns the current instant; the GMT calendar affects field values, not getTime().
	 */
	private Date getGMTDate() {
		return Calendar.getInstance(new SimpleTimeZone(0,"GMT")).getTime();
	}

	/**
	 * Formate une durée, ex : 30s, 4m 30s, 2h 4m 10s
	 * Si un des chiffres est nul alors il ne sera pas affiché
	 * @param start
	 * @param end
	 * @return
	 */
	private String duration(Date start,Date end) {
		// Example: 3725 s gives "1h 2m 5s"; 3600 s gives "1h 0m " because minutes are printed
		// whenever hours are; 0 s gives "0s". The order of the arguments doesn't matter.
		StringBuilder retour = new StringBuilder();
		long duration = Math.abs( (end.getTime()-start.getTime()) / 1000 );

		long days=0,hours=0,min=0,sec=0;

		days=duration / (60*60*24);

		float reste = (duration-(days*24*60*60)); 
		reste = reste/(60*60);
		hours = (int)(reste);

		reste = duration-(days*24*60*60)-(hours*60*60);
		min = (int)(reste/(60));

		sec = (int)(reste-(min*60));

		if (days>0){retour.append(days);retour.append("d ");}
		if (hours>0 || days>0){retour.append(hours);retour.append("h ");};
		if (min>0 || hours>0 ){retour.append(min);retour.append("m ");};
		if (sec>0 || min>0){retour.append(sec);retour.append('s');};
		if (retour.length()==0){
			_log.debug("Fail to determine duration {} to {}",start, end);
			retour.append("0");retour.append('s');
		}

		return retour.toString();

	}

    private String duration(ZonedDateTime start, ZonedDateTime end)
    {
        StringBuilder retour=new StringBuilder();

        // Same rules as the Date version on whole seconds: 90000 s gives "1d 1h 0m ", and 5 s
        // gives "5s".
        long duration = Math.abs(end.toEpochSecond()-start.toEpochSecond());

        long day=0;
        long h=0;
        long m=0;
        long s=0;

        day = (duration / (24 * 60 * 60));
        float reste=duration-day*24*60*60;
        reste/=3600.0f;
        h=(int)reste;

        reste=duration-day*24*60*60-h*60*60;
        m=(int)(reste/60.0f);

        s=(int)(reste-m*60);

        if (day > 0)
        {
            retour.append(day);
            retour.append("d ");
        }

        if (h > 0 || day>0)
        {
            retour.append(h);
            retour.append("h ");
        }

        if (m > 0 || h>0)
        {
            retour.append(m);
            retour.append("m ");
        }

        if (s > 0 || m>0)
        {
            retour.append(s);
            retour.append('s');
        }

        if (retour.length() == 0 )
        {
            _log.debug("Fail to determine duration {} to {}", start, end);
            retour.append("0");
            retour.append('s');
        }

        return retour.toString();
    }

    private String valueOfMetric(String metricName,ElementModel supervisedElement)
    {
        // metric has to start by uppercase or lowercase
        if (!supervisedElement.getPerfdata().containsKey(metricName))
            metricName=metricName.toLowerCase();

        // The exact name is tried first and then its lower-case form, so VALUE_Load finds a metric
        // stored as load.
        if (supervisedElement.getPerfdata().containsKey(metricName))
        {
            MetricModel mm = supervisedElement.getPerfdata().get(metricName);

            String val=Double.toString(mm.getValue());

            // A whole value loses ".0", so 12.0 becomes "12"; a missing metric gives an empty
            // string.
            if (val.endsWith(".0")) val = val.replace(".0","");;

            return val;
        }
        else
        {
            _log.error("Can't find metric {} in element {}", metricName, supervisedElement.getId());
            return "";
        }
    }

    private String maxOfMetric(String metricName,ElementModel supervisedElement)
    {
        StringBuilder retour=new StringBuilder();

        // metric has to start by uppercase or lowercase
        if (!supervisedElement.getPerfdata().containsKey(metricName))
            metricName=metricName.toLowerCase();

        // The maximum is printed with Double.toString, so 4.0 stays "4.0".
        if (supervisedElement.getPerfdata().containsKey(metricName))
        {
            MetricModel mm = supervisedElement.getPerfdata().get(metricName);
            retour.append(Double.toString(mm.getMaximum()));
        }
        else
        {
            _log.error("Can't find metric {} in element {}", metricName, supervisedElement.getId());
        }

        return retour.toString();
    }

    private String percentOfMetric(String metricName,ElementModel supervisedElement)
    {
        StringBuilder retour=new StringBuilder();

        // metric has to start by uppercase or lowercase
        if (!supervisedElement.getPerfdata().containsKey(metricName))
            metricName=metricName.toLowerCase();

        if (supervisedElement.getPerfdata().containsKey(metricName))
        {
            MetricModel mm = supervisedElement.getPerfdata().get(metricName);

            // The raw value is divided by max minus min and rounded to one decimal: value 1 over a
            // range of 3 gives "33.3%".
            double range = mm.getMaximum() - mm.getMinimum() ;
            double fin=(mm.getValue()*100.0)/range;
            fin = round( fin  , 1 );
            retour.append(Double.toString(fin));
            retour.append('%');
        }
        else
        {
            _log.error("Can't find metric {} in element {}", metricName, supervisedElement.getId());
        }

        return retour.toString();
    }

    private String getDevisorText(double max)
    {
        // Returns the SI prefix for a value: above 1000 K, above a million M, up to P above 10^15;
        // 1000 itself gives an empty string.
        if (max > 1000){
            if (max > 1000000){
                if (max > 1000000000){
                    if (max > 1000000000000l){
                        if (max > 1000000000000000l){
                            max /= 1000000000000000f;
                            return "P";
                        } else {
                            max /= 1000000000000f;
                            return "T";
                        }
                    } else {
                        max /= 0x3B9ACA00l;
                        return "G";
                    }
                } else {
                    max /= 0xF4240l;
                    return "M";
                }
            } else {
                max /= 0x3E8l;
                return "K";
            }
        } else {
            max /= 0x1l;
            return "";
        }
    }

    private double getDevisor(double max)
    {
        // Divisor matching getDevisorText: 2500 gives 1000, exactly 1000 gives 1.
        if (max > 1000){
            if (max > 1000000){
                if (max > 1000000000){
                    if (max > 1000000000000l){
                        if (max > 1000000000000000l){
                            return 1000000000000000l;
                        } else {
                            return 1000000000000l;
                        }
                    } else {
                        return 1000000000l;
                    }
                } else {
                    return 1000000l;
                }
            } else {
                return 1000;
            }
        } else {
            return 1;
        }
    }

    private double round(double what, int howmuch)
    {
        // Adds 0.5 and truncates toward zero: 33.333 with 1 decimal gives 33.3, and -1.26 gives
        // -1.2.
        return ( (int) ( what * Math.pow(10,howmuch) + 0.5) )
                / Math.pow(10,howmuch);
    }

    /*
     * Getters & Setters
     */

    /**
     * Accessor
     * @return the id of the current configuration
     */
    public int getConfigurationId() {
        return configurationId;
    }

    protected void setConfigurationId(int _id) {
        this.configurationId = _id;
    }

    public long getProcessDuration() {
        return processDuration;
    }

    public void setProcessDuration(long processDuration) {
        this.processDuration = processDuration;
    }

    public boolean isMarkToBeReloaded() {
        return markToBeReloaded;
    }

    public void setMarkToBeReloaded(boolean markToBeReloaded) {
        this.markToBeReloaded = markToBeReloaded;
    }

    public TimeScope getTimeScopeFromElementConfiguration(Set<Integer> groups, Element configuration)
    {
        // Bounds that fail to parse fall back to 0 and are logged.
        Integer timeScopeInf = 0;
        try {
            timeScopeInf = Integer.parseInt(configuration.getAttributeValue("timeWindowInf"));
        } catch (NumberFormatException e) {
            _log.error("Error on event timeScope inf bound parsing: {}", configuration.getAttributeValue("timeWindowInf"), e);
        }

        Integer timeScopeSup = 0;
        try {
            timeScopeSup = Integer.parseInt(configuration.getAttributeValue("timeWindowSup"));
        } catch (NumberFormatException e) {
            _log.error("Error on event timeScope sup bound parsing: {}", configuration.getAttributeValue("timeWindowSup"), e);
        }

        Integer timeScopeUnit = -1;
        String unit = configuration.getAttributeValue("timeWindowUnit");
        try {
            // Any unit other than minutes, hours and days maps to weeks.
            if (unit.equals("minutes")) {
                timeScopeUnit = TimeScope.TIME_SCOPE_UNIT_MINUTES;
            } else if (unit.equals("hours")) {
                timeScopeUnit = TimeScope.TIME_SCOPE_UNIT_HOURS;
            } else if (unit.equals("days")) {
                timeScopeUnit = TimeScope.TIME_SCOPE_UNIT_DAYS;
            } else {
                timeScopeUnit = TimeScope.TIME_SCOPE_UNIT_WEEKS;
            }
        } catch(NumberFormatException e) {
            _log.error("Error on event timeScope unit parsing: {}", unit, e);
        }

        // The field reference is passed on as read, null included.
        String timeScopeFieldReference = configuration.getAttributeValue("timeWindowFieldReference");
        boolean slidingTimeScope = false;
        try {
            // parseBoolean is true only for "true" in any case; missing or other values give
            // false.
            slidingTimeScope = Boolean.parseBoolean(configuration.getAttributeValue("slidingTimeWindow"));
        } catch (Exception e) {
            _log.error("Error on event timeScope sliding boolean parsing: {}", configuration.getAttributeValue("slidingTimeWindow"), e);
        }

        // The scope carries the panel's groups so it filters only events of those groups.
        return new TimeScope(timeScopeInf, timeScopeSup, timeScopeUnit, timeScopeFieldReference, slidingTimeScope, groups);
    }

    public boolean isHaveConductorTrainPanel() {
        return haveConductorTrainPanel;
    }

    public void setHaveConductorTrainPanel(boolean haveConductorTrainPanel) {
        this.haveConductorTrainPanel = haveConductorTrainPanel;
    }
}
