/*
 * Keeps the monitoring model as one process-wide instance: collector models keyed by collector id,
 * plus virtual elements keyed by integer. Lookups go from collector to instance model, then to a
 * host, hostgroup or service, and they return live references, so callers edit the models in
 * place. Collector models can be written to and read from per-collector XML files with XStream,
 * which initialize must set up before either call. lock and unlock expose one mutex that callers
 * can use to bracket changes spanning several calls.
 */
package fr.pelsator.nds.nvs.Data.SharedMemories;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.AbstractElementModel;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.lib.ncas.models.HostModel;
import fr.pelsator.nds.lib.ncas.models.InstanceModel;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nvs.Data.VirtualElement;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only instances come from getInstance or setInstance, because the constructor is private.
 */
public class MonitoringSharedMemory {

    private static MonitoringSharedMemory instance;

    public static void setInstance(MonitoringSharedMemory sm) {
        MonitoringSharedMemory.instance = sm;
    }

    public static MonitoringSharedMemory getInstance() {
        if (MonitoringSharedMemory.instance == null) {
            MonitoringSharedMemory.instance = new MonitoringSharedMemory();
        }
        return MonitoringSharedMemory.instance;
    }

    private static final Logger _log = LoggerFactory.getLogger(MonitoringSharedMemory.class);

    // key is the collector id
    private ConcurrentMap<String, CollectorModel> ncms = new ConcurrentHashMap<>();

    // Object persistence
    private XStream xstream;

    /**
     * Empty; the XStream field stays null until initialize runs.
     */
    private MonitoringSharedMemory() {
        // Prevent external instantiation, use getInstance()
    }

    /**
     * Must run before writeModelsPersistence or readModelsPersistence. The "**" wildcard lets
     * XStream read back any class in any package, and CollectorModel annotations are registered up
     * front.
     */
    public void initialize() {
        xstream = new XStream(new DomDriver());
        xstream.autodetectAnnotations(true);
        xstream.processAnnotations(CollectorModel.class);
        xstream.allowTypesByWildcard(new String[] { "**" });
    }

    /**
     * Held only by callers through lock and unlock; the other methods in this class do not take
     * it.
     */
    private ReentrantLock monitoringMutex = new ReentrantLock();

    /**
     * Each lock call must be matched by unlock on the same thread, because ReentrantLock counts
     * holds per thread.
     */
    public void lock() {
        monitoringMutex.lock();
    }

    public void unlock() {
        synchronized (monitoringMutex) {
            monitoringMutex.unlock();
        }
    }

    /**
     * Writes one file per collector, named persistence path plus id plus ".ser". The path is
     * joined without a separator, so a path of /data/ and id c1 gives /data/c1.ser. A failure is
     * logged and the loop goes on with the next collector.
     */
    public void writeModelsPersistence() {
        ConfigurationModel configuration = SharedMemory.getInstance().getConfiguration();
        for (String collectorId : this.ncms.keySet()) {
            try (OutputStream file = new FileOutputStream(configuration.getPersistencePath() + collectorId + ".ser");
                    OutputStream buffer = new BufferedOutputStream(file)) {
                xstream.toXML(this.ncms.get(collectorId), buffer);
                buffer.flush();
                buffer.close();
                file.close();
            } catch (Exception ex) {
                _log.error("Cannot save collector persistence {}", collectorId, ex);
            }
        }
    }

    /**
     * Reads one file from the persistence path and returns the collector model, or null when
     * reading or casting fails.
     */
    private CollectorModel readModelsPersistence(String filename) {
        ConfigurationModel configuration = SharedMemory.getInstance().getConfiguration();
        _log.info("Load persistence file {}", filename);
        try {
            CollectorModel cm = (CollectorModel) xstream.fromXML(new File(configuration.getPersistencePath() + filename));
            return cm;
        } catch (Exception ex) {
            _log.error("Cannot load persistence file {}", filename, ex);
            return null;
        }
    }

    /**
     * Builds a new document with a "collectors" root holding each collector's own XML; when there
     * are no collectors the root is empty.
     */
    public Document getXmlMonitoring() {
        Document doc = new Document(new Element("collectors"));
        for (CollectorModel node : this.ncms.values()) {
            doc.getRootElement().addContent(node.toXml());
        }
        return doc;
    }

    /**
     * Readiness comes from StatusSharedMemory, not from anything held here.
     */
    public boolean initialized() {
        return StatusSharedMemory.getInstance().getCollectorsState();
    }

    // No need to put back CM to the map, changes are made on reference
    public CollectorModel getCollector(String collectorId) {
        // An unknown id gets a new CollectorModel, which is stored and returned. computeIfAbsent
        // keeps a single model per id even if two threads ask at once.
        CollectorModel retour = null;
        if (this.ncms.containsKey(collectorId)) {
            retour = this.ncms.get(collectorId);
        } else {
            retour = this.ncms.computeIfAbsent(collectorId, k -> new CollectorModel(k));
        }
        return retour;
    }

    /**
     * Rejects null or empty ids with a log line and no exception; any other id replaces the
     * existing model.
     */
    public void setCollector(String collectorId, CollectorModel cm) {
        if (collectorId == null || collectorId.isEmpty()) {
            _log.error("setCollector, id is null or empty (" + collectorId + ")");
        } else {
            this.ncms.put(collectorId, cm);
        }
    }

    public void removeCollector(String collectorId) {
        this.ncms.remove(collectorId);
    }

    /**
     * Scans every collector and returns the first instance model with this uuid, or null when none
     * has it.
     */
    public InstanceModel getInstance(String uuid) {
        for (CollectorModel cm : this.ncms.values()) {
            if (cm.getInstances().containsKey(uuid)) {
                return cm.getInstances().get(uuid);
            }
        }
        return null;
    }

    // Returned elements are references, no need to put them back
    public AbstractElementModel getElement(SupElementUUID id) {
        // Resolves the owning instance first; hosts are looked up by uuid and hostgroups by name.
        // A service needs its host to exist, which is checked first so that getHost is not called
        // for a missing host. UNKNOWN and METRIC are logged and give null.
        InstanceModel im = this.getInstance(id.getInstanceUuid());
        if (im == null) {
            _log.debug("Instance {} doesn't exist, can't look for element {}", id.getInstanceUuid(), id.getUuid());
            return null;
        }
        switch (id.getType()) {
        case HOST:
            return im.getHost(id.getUuid());
        case HOSTGROUP:
            return im.getHostgroup(id.getName());
        case SERVICE:
            if (!im.getHosts().containsKey(id.getHostUuid())) {
                _log.debug("Host {} doesn't exist, can't look for serice {}", id.getHostUuid(), id.getUuid());
                return null;
            }
            return im.getHost(id.getHostUuid()).getService(id.getUuid());
        case UNKNOWN:
        case METRIC:
            _log.warn("Not implemented getElement type {}", id.getType());
            break;
        default:
            break;
        }
        return null;
    }

    public HostModel getHost(String uuid) {
        // Parses the uuid string and casts the result to HostModel, so the id is expected to
        // resolve to a host.
        SupElementUUID id = new SupElementUUID(uuid);
        return (HostModel) this.getElement(id);
    }

    // -------- Virtual hosts
    private ReentrantLock vhMutex = new ReentrantLock();
    /**
     * Virtual elements keyed by integer id; the String overload of getVirtualHost maps names onto
     * these keys.
     */
    private ConcurrentMap<Integer, VirtualElement> _virtualHosts = new ConcurrentHashMap<>();

    /**
     * Takes vhMutex around the put, so the write is serialized with the locked reads below.
     */
    public void setVirtualHost(int key, VirtualElement value) {
        synchronized (vhMutex) {
            vhMutex.lock();
            this._virtualHosts.put(key, value);
            vhMutex.unlock();
        }
    }

    public VirtualElement getVirtualHost(int id) {
        VirtualElement retour;
        synchronized (vhMutex) {
            vhMutex.lock();
            retour = this._virtualHosts.get(id);
            vhMutex.unlock();
        }
        return retour;
    }

    public VirtualElement getVirtualHost(String id) {
        // Strips the "VirtualElement-" prefix before parsing, so "VirtualElement-12" looks up key
        // 12. A remaining non-numeric text throws NumberFormatException from parseInt.
        id = id.replace("VirtualElement-", "");
        VirtualElement retour;
        synchronized (vhMutex) {
            vhMutex.lock();
            retour = this._virtualHosts.get(Integer.parseInt(id));
            vhMutex.unlock();
        }
        return retour;
    }

    /**
     * Returns the live map, so access through it bypasses vhMutex.
     */
    public ConcurrentMap<Integer, VirtualElement> getVirtualHosts() {
        return _virtualHosts;
    }

    /**
     * Returns the live collector map; changes made through it are seen by every other method here.
     */
    public ConcurrentMap<String, CollectorModel> getCollectors() {
        return ncms;
    }
}
