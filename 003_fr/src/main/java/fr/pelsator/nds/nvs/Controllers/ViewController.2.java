package fr.pelsator.nds.nvs.Controllers;
import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.lib.commons.NHDSv2Protocol;
import fr.pelsator.nds.lib.player.models.EventsModels.EventModel;
import fr.pelsator.nds.lib.player.models.eventslog.EventLogDataModel;
import fr.pelsator.nds.lib.player.models.eventslog.EventsLogContainerModel;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nvs.Data.Orchestrator;
import fr.pelsator.nds.nvs.Data.SharedMemories.BroadcastSharedMemory;
import fr.pelsator.nds.nvs.Data.ViewModel;
import fr.pelsator.nds.nvs.MySQL.DbConfiguration;
import fr.pelsator.nds.nvs.XML.RemoveServiceDataFilter;
import fr.pelsator.nds.nvs.XML.RemoveTimeLineChannelFilter;
import fr.pelsator.nds.nvs.XML.predictif.EventGroupsFilter;
import fr.pelsator.nds.nvs.XML.predictif.TimeScope;
import fr.pelsator.nds.nvs.XML.predictif.TimeScopeEventFilter;
import fr.pelsator.nds.nvs.XML.stackFilter;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;
import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This holds the view's XML configuration and the event queue that feeds its events-log panels.
 * updateConfigurations rebuilds the document under _mutex.
 */
public class ViewController extends Thread {

    //--------------------------------------------------------------------------
    //---GLOBAL VARIABLES
    //--------------------------------------------------------------------------
    private final static Logger _log = LoggerFactory.getLogger(ViewController.class);

    /*Objet permettant de lock pour la multithread*/
    private final ReentrantLock _mutex = new ReentrantLock();
    private DbConfiguration _db;
    /*Numero de configuration*/
    private int configurationId = -1;
    /*Model qui va contenir les rectangle que doit recuperer la vue*/
    private ViewModel model = new ViewModel();
    /**
     * This is an unbounded queue. The first argument is only its initial capacity, and elements
     * are ordered by EventModelComparator.
     */
    private final BlockingQueue<EventModel> log = new PriorityBlockingQueue<EventModel>(50, EventModel.EventModelComparator);
    /**
     * Containers are keyed by events-log ID, the same value stored in EVENTSLOGID.
     */
    private final ConcurrentMap<String, EventsLogContainerModel> eventslogContainers = new ConcurrentHashMap<String, EventsLogContainerModel>();
    private boolean haveConductorTrainPanel = false;
    private final BroadcastSharedMemory _broadcastSM;
    private Document _xmlConfiguration;

    /*Parcourt les elements de la configuration, collecte les filtres des panneaux
      puis reconstruit les noeuds de donnees a partir des memoires partagees*/
    private boolean updateConfigurations() throws Exception {
        List<Element> elements = _xmlConfiguration.getRootElement().getChildren();
        boolean retour = false;
        boolean haveStackPanel = false;
        boolean haveTimeLinePanel = false;
        boolean haveTimelineAlertsPanel = false;
        boolean haveEventBoardPanel = false;
        boolean haveEventGroupSummariesPanel = false;
        boolean haveEventGroupCountersPanel = false;
        boolean haveWorkflowSubtitleAlertsPanel = false;
        boolean haveEventsLog = false;

        HashMap<String, Integer> stacksSize = new HashMap<>();
        HashMap<String, Integer> eventsLogSize = new HashMap<>();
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
        int nbDetailsposition = 0;
        int nbLink = 0;
        // filteredRect and osMap elements receive the running offset. The offset then advances by
        // whatever each call returns. For example, starting at 120, a call returning 5 leaves 125
        // for the next one.
        int offsetRect = model.getMaxIdInDb();
        // The result is true whenever the root has any children, even if some of them failed to
        // process.
        if (elements.size() > 0) {
            retour = true;
        }


        // Each element has its own try, so one malformed element is logged and skipped without
        // stopping the others.
        for (Element el : elements) {
            try {
                if (el.getName().equals("rectangle")) {
                    manageRectangleElement(el);
                } else if (el.getName().equals("filteredRect")) {
                    // The parent element is handled before its children, which are then treated as
                    // plain rectangles.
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
                    // Link identifiers are numbered "0", "1", and so on in document order,
                    // restarting on every pass.
                    manageLinkElement(el, Integer.toString(nbLink));
                    nbLink++;
                } else if (el.getName().equals("nla")) {
                    manageNlaElement(el);
                } else if (el.getName().equals("draw")) {
                    manageDrawElement(el);
                } else if (el.getName().equals("stack")) {
                    haveStackPanel = true;
                    try {
                        // Integer.decode also accepts hex and octal forms. For example, "0x10"
                        // gives 16 and "010" gives 8.
                        int maxElements = Integer.decode(el.getAttributeValue("ZONE_NB_RECT"));
                        String id = el.getAttributeValue("ID");
                        // When several stacks share an ID, the largest ZONE_NB_RECT is kept. For
                        // example, 5 and then 8 for the same ID keeps 8.
                        if (stacksSize.containsKey(id)) {
                            if (stacksSize.get(id) < maxElements) {
                                stacksSize.put(id, maxElements);
                            }
                        } else {
                            stacksSize.put(id, maxElements);
                        }
                    } catch (Exception e) {
                        _log.error("Stack filter", e);
                        // Clearing the map leaves it empty, and an empty map skips the stack
                        // filter below, so the whole ingest-workflow tree is sent. A later valid
                        // stack element can still add entries after the clear.
                        stacksSize.clear();
                    }
                    // Panel elements are marked unchanged. Their content is carried by the
                    // matching *Data nodes built after the loop.
                    el.setAttribute("_CHANGE", "false");
                } else if (el.getName().equals("timeline")) {
                    haveTimeLinePanel = true;
                    try {
                        Element root = Xml2Utils.getRootElement(el.getAttributeValue("DATA"));
                        Element timelines = root.getChild("timelines");
                        for (Element channel : timelines.getChildren("timeline")) {
                            String channelId = channel.getAttributeValue("id");
                            timeLineChannels.add(channelId);
                        }
                    } catch (Exception e) {
                        _log.error("TimeLine filter", e);
                        // A null channel list means the playlists are sent without channel
                        // filtering. Any later timeline element then fails on add, lands in this
                        // catch again, and keeps the list null.
                        timeLineChannels = null;
                    }
                    el.setAttribute("_CHANGE", "false");
                } 
                else if (el.getName().equals("conductorAlerts") || el.getName().equals("osmap")) {
                    el.setAttribute("_CHANGE", "false");
                } 
                else if (el.getName().equals("conductorTrain")) {
                    // This flag is only ever set to true here and is never reset by this method.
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
                        services.add(configuration.getAttributeValue("indicatorId"));
                    } catch (Exception e) {
                        _log.error("Service filter", e);
                        // A null list disables service filtering of the subtitle alerts. Later
                        // elements of this kind fail on add and keep it null.
                        services = null;
                    }
                    el.setAttribute("_CHANGE", "false");
                } else if (el.getName().equals("eventBoard")) {
                    haveEventBoardPanel = true;
                    try {
                        Element root = Xml2Utils.getRootElement(el.getAttributeValue("DATA"));
                        Element eventGroups = root.getChild("eventGroups");
                        Set<Integer> elementEventBoardGroups = new HashSet<>();
                        // Each id is parsed with Integer.parseInt. A missing or non-numeric id
                        // ends up in the catch below.
                        for (Element eventGroup: eventGroups.getChildren("eventGroup")) {
                            String eventGroupId = eventGroup.getAttributeValue("id");
                            elementEventBoardGroups.add(Integer.parseInt(eventGroupId));
                        }
                        Element configuration = root.getChild("configuration");

                        eventBoardGroups.addAll(elementEventBoardGroups);
                        // The time scope is built from this element's own groups only. The union
                        // in eventBoardGroups is used just for the group filter.
                        TimeScope timeScope = this.getTimeScopeFromElementConfiguration(elementEventBoardGroups, configuration);
                        eventBoardTimeScopes.add(timeScope);
                    } catch (Exception e) {
                        _log.error("EventGroupCounters filter", e);
                        // A null group set disables the group filter, and a null time-scope set
                        // disables the time filter. The board then receives every non-linear
                        // program. Later eventBoard elements fail on the null set and keep both
                        // null.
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
                        // A null set turns off the corresponding filter for the summaries data.
                        // Later elements of this kind fail on the null set and keep it null.
                        eventGroupSummariesGroups = null;
                        eventGroupSummariesTimeScopes = null;
                    }
                    el.setAttribute("_CHANGE", "false");
                } else if (el.getName().equals("eventGroupCounters")) {
                    haveEventGroupCountersPanel = true;
                    try {
                        Element root = Xml2Utils.getRootElement(el.getAttributeValue("DATA"));
                        Element eventGroup = root.getChild("eventGroup");
                        String eventGroupId = eventGroup.getAttributeValue("id");
                        Set<Integer> elementEventGroupCountersGroups = new HashSet<>();
                        elementEventGroupCountersGroups.add(Integer.parseInt(eventGroupId));
                        // Counters read a single eventGroup child rather than a list.
                        eventGroupCountersGroups.add(Integer.parseInt(eventGroupId));
                        Element configuration = root.getChild("configuration");
                        TimeScope timeScope = this.getTimeScopeFromElementConfiguration(elementEventGroupCountersGroups, configuration);
                        eventGroupCountersTimeScopes.add(timeScope);
                    } catch (Exception e) {
                        _log.error("EventGroupCounters filter", e);
                        // A null set turns off the corresponding filter for the counters data.
                        // Later elements of this kind fail on the null set and keep it null.
                        eventGroupCountersGroups = null;
                        eventGroupCountersTimeScopes = null;
                    }
                    el.setAttribute("_CHANGE", "false");
                } else if (el.getName().equals("droptv5")) {
                    manageDragElement(el);
                    el.setAttribute("_CHANGE", "false");
                } else if (el.getName().equals("dragtv5")) {
                    manageDragElement(el);
                    el.setAttribute("_CHANGE", "false");
                } else if (el.getName().equals("nlaVirtualElement")) {
                    manageNlaVirtualElement(el);
                } else if (el.getName().equals("widget")) {

                    // _CHANGE is set before WIDGETTYPE is read, so it is set even when that
                    // attribute is missing and the outer catch fires.
                    el.setAttribute("_CHANGE", "false");
                    if (el.getAttributeValue("WIDGETTYPE").equals("orchestrator")) {
                        // This fallback text is kept when the address is not a valid URL or the
                        // orchestrator call fails.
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
                    // Details positions are renumbered from 0 in document order on every pass.
                    // Their alignment attributes are rewritten into Swing constants.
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
                // A missing or non-numeric _lastUpdate makes parseLong throw. update then stays
                // true, so a freshly created node is always filled on its first pass. The node is
                // refreshed only when the shared memory holds something newer than what was
                // stored.
                if (Long.parseLong(node.getAttributeValue("_lastUpdate")) >= _broadcastSM.getIngestWorkflowsLastUpdate()) {
                    update = false;
                }
            } catch (Exception e) {
            }
            if (update) {
                Connection connection = ServerController.getInstance().sqlDataSourceManager.getConnection();
                try {
                    ResultSet rs = _db.getStackFilters(connection, configurationId);
                    // Only the first column of the first row is used. With no row, an empty key is
                    // passed on as is.
                    String ruleListKey = "";
                    if (rs.next()) {
                        ruleListKey = rs.getString(1);
                    }
                    String data = null;
                    try {
                        Element root = _broadcastSM.getIngestWorkflowsXml(ruleListKey).getRootElement();
                        // An empty map skips the stack filter entirely.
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
                    // If the source was unavailable, the previous DATA and _lastUpdate are kept.
                    // _CHANGE stays false, so the next pass retries.
                    if (data != null && !data.isEmpty()) {
                        node.setAttribute("_lastUpdate", Long.toString(_broadcastSM.getIngestWorkflowsLastUpdate()));
                        node.setAttribute("DATA", data);
                        node.setAttribute("_CHANGE", "true");
                    } else {
                        _log.debug("IngestWorkflows unavailable");
                    }
                } finally {
                    // The pooled connection is closed even when the query or filtering throws.
                    connection.close();
                }
            } else {
                // When nothing is newer, only the child content is dropped. DATA and _lastUpdate
                // stay as they were, and _CHANGE stays false.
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
                        // The channel filter is applied only while the list is non-null.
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
                // The board, summaries and counters nodes all compare against the same non-linear
                // programs timestamp. Each keeps its own _lastUpdate, so each refreshes
                // independently.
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
                    // An empty time-scope set skips time filtering. Only direct children named
                    // eventGroup are filtered.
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
            nodeName = "eventslogdata";
            List<Element> node = _xmlConfiguration.getRootElement().getChildren(nodeName);

            // This creates one eventslogdata node per known container, keyed by EVENTSLOGID, only
            // when the document has none yet.
            if (node == null || node.isEmpty() && !eventslogContainers.isEmpty()) {
                for (String key : eventslogContainers.keySet()) {
                    Element eventslogdata = new Element(nodeName);
                    eventslogdata.setAttribute("EVENTSLOGID", key);
                    _xmlConfiguration.getRootElement().addContent(eventslogdata);
                }
                node = _xmlConfiguration.getRootElement().getChildren(nodeName);
            }

            // On the first pass, while the model's last update is still the epoch, and whenever
            // there are no log nodes or containers, this branch does nothing and does not clear
            // the queue. Events therefore accumulate until a pass where all four conditions allow
            // them to be written.
            if (model.getLastUpdate().equals(new Date(0)) || node == null || node.isEmpty() || eventslogContainers.isEmpty()) {
            } else {
                _log.debug("Update Log {}", node.size());


                for (Element el : node) {

                    String key = el.getAttributeValue("EVENTSLOGID");
                    EventsLogContainerModel elcm = eventslogContainers.get(key);
                    // A node whose id has no container is logged and skipped. The remaining nodes
                    // are still processed.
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
                    List<Element> subElements = data.getChildren();
                    // Entries already present are marked unchanged, so only the events appended
                    // below carry _CHANGE true.
                    for (Element child : subElements) {
                        child.setAttribute("_CHANGE", "false");
                    }
                    // The log node is flagged changed only when there are queued events to append.
                    if (!log.isEmpty()) {
                        el.setAttribute("_CHANGE", "true");
                    } else {
                        el.setAttribute("_CHANGE", "false");
                    }
                    for (EventModel le : log) {
                        try {
                            EventLogDataModel eldm = elcm.getEventModel(le);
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

                    // This trims from the front so at most capacity entries remain, oldest first.
                    // For example, with a capacity of 50 and 53 content entries, the first 3 are
                    // removed. A size at or below capacity gives a count of zero or less, and
                    // nothing is removed.
                    if (!data.getChildren().isEmpty()) {
                        int capacity = eventsLogSize.get(key);
                        int size = data.getContentSize();
                        int elementsToRemove = size - capacity;
                        for (int i = 0; i < elementsToRemove && i < size; i++) {
                            data.removeContent(0);
                        }
                    }

                }
                // The queue is cleared only after every eventslogdata node has been offered every
                // queued event. Each container takes only the events for which getEventModel
                // returns non-null, so one event can land in several logs.
                log.clear();
            }
        } else {
            // Without an events-log panel, the queue is drained on every pass so it does not keep
            // growing.
            log.clear();
        }


        // This is set after all nodes are rebuilt. From the second pass on, the epoch check above
        // no longer blocks the events log.
        model.setLastUpdate(new Date());
        _mutex.unlock();

        long tempsTotal = System.currentTimeMillis() - debut;
        setProcessDuration(tempsTotal);
        // Durations above 10 s are logged as errors, and those above 5 s as warnings.
        if (tempsTotal > 10000) {
            _log.error("Update time : {}ms", tempsTotal);
        } else if (tempsTotal > 5000) {
            _log.warn("Update time : {}ms", tempsTotal);
        } else {
            _log.debug("update time : {}ms", tempsTotal);
        }
        return retour;
    }
}
