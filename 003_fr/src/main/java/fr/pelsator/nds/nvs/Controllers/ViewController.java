package fr.pelsator.nds.nvs.Controllers;

import fr.sollafen.blackmagic.NameableThreadFactory;
import fr.pelsator.nds.lib.player.models.EventsModels.EventModel;
import fr.pelsator.nds.lib.player.models.LinkColorRangeModel;
import fr.pelsator.nds.lib.player.models.eventslog.EventsLogContainerModel;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.BroadcastSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Data.SharedMemories.ViewSharedMemory;
import fr.pelsator.nds.nvs.Data.ViewModel;
import fr.pelsator.nds.nvs.Exception.ConfigurationNotExistException;
import fr.pelsator.nds.nvs.Languages.V3_NHDSText;
import fr.pelsator.nds.nvs.MySQL.DbConfiguration;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewController extends Thread {
    public interface ConfigurationListener {
        void update(ViewController c, Element root);
        void clean(ViewController c);
    }

    private static final org.slf4j.Logger _log = LoggerFactory.getLogger(ViewController.class);
    private static ResourceBundle lang = ResourceBundle.getBundle(V3_NHDSText.class.getName(), Locale.getDefault());
    private final ReentrantLock _mutex=new ReentrantLock();
    private MonitoringSharedMemory _sm;
    private DbConfiguration _db;
    private int configurationId =-1;
    private ViewModel model = new ViewModel();
    private final static int LOGCAPACITY = 50;
    private final BlockingQueue<EventModel> log = new PriorityBlockingQueue<EventModel>(LOGCAPACITY,
            EventModel.EventModelComparator);
    private final ConcurrentMap<String, EventsLogContainerModel> eventslogContainers = new ConcurrentHashMap<>();
    private long processDuration = 0;
    private boolean haveConductorTrainPanel = false;
    private final BroadcastSharedMemory _broadcastSM;
    private final ViewSharedMemory _viewSM;
    private final ConfigurationModel _configuration;
    private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");

    private final ExecutorService executorService;

    public ViewController(int configurationId) throws SQLException, ConfigurationNotExistException {
        super();

        this.setName(MessageFormat.format("Config {0}", configurationId));

        ThreadFactory threadFactory;
        threadFactory = new NameableThreadFactory("View-" + configurationId + "-Listeners");
        executorService = Executors.newCachedThreadPool(threadFactory);

        _configuration = SharedMemory.getInstance().getConfiguration();
        _sm = MonitoringSharedMemory.getInstance();
        _broadcastSM = BroadcastSharedMemory.getInstance();
        _viewSM = ViewSharedMemory.getInstance();
        this.configurationId = configurationId;
        model.setId(configurationId);
        _db = new DbConfiguration(ServerController.getInstance().sqlDataSourceManager);
        // Fails before any configuration is loaded when the id is not in the database.
        if (!_db.checkConfigurationExist(configurationId)) throw new ConfigurationNotExistException("Unable to find configuration " + configurationId + " in database");
        setConfiguration(_db.getNHDSConfiguration(this.configurationId,model));

        // One row per value 0 to 100, filled with default colours and "false" for dashed. Each
        // range then overwrites rows start to end inclusive, later ranges winning where they
        // overlap; a start or end outside 0 to 100 throws ArrayIndexOutOfBoundsException.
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

    private void pushTolog(EventModel e) {
        // At LOGCAPACITY (50) the head of the priority queue, the event ordered first by
        // EventModelComparator, is dropped to make room.
        if(log.size() >= LOGCAPACITY) {
            log.poll();
        }
        log.offer(e);
    }
    private void pushTolog(List<EventModel> e) {
        for(EventModel em : e)
            pushTolog(em);
    }
    private void clean() {
        log.clear();
        eventslogContainers.clear();
        model = new ViewModel();
        model.setId(configurationId);

        // Same colour table as built in the constructor, rebuilt for the fresh model.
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

    private List<ConfigurationListener> onEventListener = new ArrayList<>();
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
     * Each listener is called on the cached pool, so update runs asynchronously and may overlap
     * the next cycle; null entries are only logged.
     */
    private void notifyUpdate(Element element) {
        for (ConfigurationListener el : onEventListener) {
            if (el != null)
                executorService.execute(() -> el.update(this, element));
            else
                _log.warn("Configuration listener is null !");
        }
    }
    private void notifyClean() {
        for (ConfigurationListener el : onEventListener) {
            if (el != null)
                executorService.execute(() -> el.clean(this));
            else
                _log.warn("Configuration listener is null !");
        }
    }
    /**
     * Callers get a clone taken under the mutex, so setConfiguration clearing the stored document
     * does not touch the copies they hold.
     */
    public Document getConfiguration() {
        _mutex.lock();
        Document retour = _xmlConfiguration.clone();
        _mutex.unlock();
        return retour;
    }
    /**
     * The previous document's content is removed before the new one is stored under the same mutex
     * that getConfiguration takes.
     */
    private void setConfiguration(Document conf) {
        _mutex.lock();
        if (null != _xmlConfiguration) _xmlConfiguration.removeContent().clear();
        _xmlConfiguration = null;

        _xmlConfiguration = conf;
        _mutex.unlock();
    }

    /**
     * Codes 0 to 4 map to service states; any other value gives "ERROR".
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
     * Codes 0 to 2 map to host states; any other value gives "ERROR".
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

    private boolean active = true;
    private int time = 0;
    private boolean markToBeReloaded = false;

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void run() {
        this.setName(MessageFormat.format("View {0}", model.getName()));

        try {
            while (active) {
                try {
                    _log.info("Config start      : {}", model.getName());
                    time = 0;
                    while (onEventListener.size() == 0 && active) {
                        Thread.sleep(50);
                    }
                    while (onEventListener.size() != 0 && active) {
                        // Order matters: clean() replaces the model, the configuration is then
                        // reloaded into that new model, and only then are listeners told to clean.
                        if (this.isMarkToBeReloaded()) {
                            _log.info("Reload");
                            clean();
                            setConfiguration(_db.getNHDSConfiguration(configurationId, model));
                            notifyClean();
                            setMarkToBeReloaded(false);
                        }
                        updateConfigurations();
                        enregistre(_configuration.getViewPath(), model.getName());
                        notifyUpdate(_xmlConfiguration.getRootElement());
                        int wait = getRandomInteger(_configuration.view_scheduling_min * 1000, _configuration.view_scheduling_max * 1000);
                        _log.debug("Wait for {}", wait);
                        Thread.sleep(wait);
                    }
                    _log.info("Wait for possible new listener");
                    // Grace period of up to 30 one-second sleeps for a new listener before the
                    // thread gives up.
                    while (onEventListener.size() == 0 && time < 30) {
                        Thread.sleep(1000);
                        time++;
                    }
                    // Clearing active ends the outer loop, so the thread exits and the finally
                    // block below releases the view.
                    if (onEventListener.size() == 0)
                        active = false;
                } catch (JDOMException e) {
                    _log.error("XML", e);
                } finally {
                    // time only grows while the grace loop below sleeps, so listeners are told to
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
            // shutdownNow interrupts listener tasks still running, then up to 5 seconds are given
            // for them to finish.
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
     * Non-word characters are stripped from the name, so "Main View-2" is written as
     * MainView2.xml. The path is prefixed as is, so it must end with a separator. Write errors are
     * logged, not thrown.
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
     * Returns a value in [aStart, aEnd). With view_scheduling_min 5 and view_scheduling_max 10 the
     * wait is 5000 to 9999 ms; when both bounds are equal it is always aStart.
     */
    private int getRandomInteger(int aStart, int aEnd){
        return ((int) (Math.random()*(aEnd - aStart)) + aStart);
    }
}
