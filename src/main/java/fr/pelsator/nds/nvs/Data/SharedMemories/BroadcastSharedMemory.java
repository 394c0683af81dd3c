/*
 * Keeps the latest broadcast data as one process-wide instance: a map of workflow XML documents
 * keyed by rule list, four single XML documents and a news conductor JSON string. Each item has
 * its own ReentrantLock and a last-update time in epoch milliseconds. Getters throw while nothing
 * has been stored and return clones of XML documents, and setters replace the stored value and
 * record the time. The class also relays three kinds of string messages to PropertyChangeListeners
 * and keeps the last 32 of each kind, so a listener added later has them replayed oldest first.
 * Storing new conductor JSON empties those three buffers and pushes the JSON to the conductor
 * listeners.
 */
package fr.pelsator.nds.nvs.Data.SharedMemories;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.ReentrantLock;

import org.jdom2.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastSharedMemory {

    private static final Logger _log = LoggerFactory.getLogger(BroadcastSharedMemory.class);

    /**
     * Shared instance, created lazily by getInstance unless setInstance has put one in place
     * first.
     */
    private static BroadcastSharedMemory instance;

    public static void setInstance(BroadcastSharedMemory sm) {
        BroadcastSharedMemory.instance = sm;
    }

    /**
     * Creates the instance on first use, so callers never receive null; a later setInstance call
     * replaces whatever was created here.
     */
    public static BroadcastSharedMemory getInstance() {
        if (BroadcastSharedMemory.instance == null) {
            BroadcastSharedMemory.instance = new BroadcastSharedMemory();
        }
        return BroadcastSharedMemory.instance;
    }
    // -------- Workflows
    private long ingestWorkflowsLastUpdate = 0;

    /**
     * One document per rule list key; every key shares the single ingestWorkflowsLastUpdate
     * timestamp and one mutex.
     */
    private final ConcurrentMap<String, Document> ingestWorkflowsXml = new ConcurrentHashMap<>();
    private final ReentrantLock ingestWorkflowsMutex = new ReentrantLock();

    /**
     * Throws when the key has never been set, for example before the first setIngestWorkflowsXml
     * call for that key. Otherwise it returns a clone taken under the lock, so a caller can edit
     * the result without changing the stored document.
     */
    public Document getIngestWorkflowsXml(String ruleListKey) throws Exception {
        if (ingestWorkflowsXml == null || ingestWorkflowsXml.get(ruleListKey) == null) {
            throw new Exception("ingestWorkflowsXml document is null");
        }
        synchronized (ingestWorkflowsMutex) {
            Document retour = null;
            try {
                ingestWorkflowsMutex.lock();
                retour = ingestWorkflowsXml.get(ruleListKey).clone();
            } finally {
                ingestWorkflowsMutex.unlock();
            }
            return retour;
        }
    }

    /**
     * Stores the given reference as is and stamps ingestWorkflowsLastUpdate for any key, so that
     * time shows the latest change to the map as a whole, not to one rule list.
     */
    public void setIngestWorkflowsXml(String ruleListKey, Document ingestWorkflowsXml) {
        synchronized (ingestWorkflowsMutex) {
            try {
                ingestWorkflowsMutex.lock();
                this.ingestWorkflowsXml.put(ruleListKey, ingestWorkflowsXml);
                setIngestWorkflowsLastUpdate(System.currentTimeMillis());
            } finally {
                ingestWorkflowsMutex.unlock();
            }
        }
    }

    // -------- Playlist alerts
    private long playlistAlertsLastUpdate = 0;
    /**
     * Null until setPlaylistAlertsXml is first called; until then getPlaylistAlertsXml throws.
     */
    private Document playlistAlertsXml;
    private final ReentrantLock playlistAlertsMutex = new ReentrantLock();

    /**
     * Like the other document getters, it checks for null before taking the lock and clones the
     * document while holding the lock.
     */
    public Document getPlaylistAlertsXml() throws Exception {
        if (playlistAlertsXml == null) {
            throw new Exception("playlistAlertsXml document is null");
        }
        synchronized (playlistAlertsMutex) {
            Document retour = null;
            try {
                playlistAlertsMutex.lock();
                retour = playlistAlertsXml.clone();
            } finally {
                playlistAlertsMutex.unlock();
            }
            return retour;
        }
    }

    /**
     * Replaces the document and records the current time in playlistAlertsLastUpdate while the
     * lock is held, so the value and its timestamp change together.
     */
    public void setPlaylistAlertsXml(Document playlistAlertsXml) {
        synchronized (playlistAlertsMutex) {
            try {
                playlistAlertsMutex.lock();
                this.playlistAlertsXml = null;
                this.playlistAlertsXml = playlistAlertsXml;
                setPlaylistAlertsLastUpdate(System.currentTimeMillis());
            } finally {
                playlistAlertsMutex.unlock();
            }
        }
    }

    // -------- Playlists
    private long playlistsLastUpdate = 0;
    /**
     * Playlist document shared by getPlaylistsXml and setPlaylistsXml; it is null until the first
     * set.
     */
    private Document playlistXml;
    private final ReentrantLock playlistsMutex = new ReentrantLock();

    /**
     * Returns a clone, so callers never hold the stored instance, and throws while no playlist has
     * been stored.
     */
    public Document getPlaylistsXml() throws Exception {
        if (playlistXml == null) {
            throw new Exception("playlistXml document is null");
        }
        synchronized (playlistsMutex) {
            Document retour = null;
            try {
                playlistsMutex.lock();
                retour = playlistXml.clone();
            } finally {
                playlistsMutex.unlock();
            }
            return retour;
        }
    }

    /**
     * Stores the caller's document reference directly and updates playlistsLastUpdate.
     */
    public void setPlaylistsXml(Document playlistsXml) {
        synchronized (playlistsMutex) {
            try {
                playlistsMutex.lock();
                playlistXml = null;
                this.playlistXml = playlistsXml;
                setPlaylistsLastUpdate(System.currentTimeMillis());
            } finally {
                playlistsMutex.unlock();
            }
        }
    }

    // -------- Playlists NonLinearPrograms
    private long nonLinearProgramsLastUpdate = 0;
    /**
     * Non-linear programs document; it follows the same null-until-set rule as the other
     * documents.
     */
    private Document nonLinearProgramsXml;
    private final ReentrantLock nonLinearProgramsMutex = new ReentrantLock();

    public Document getNonLinearProgramsXml() throws Exception {
        if (nonLinearProgramsXml == null) {
            throw new Exception("nonLinearProgramsXml document is null");
        }
        synchronized (nonLinearProgramsMutex) {
            Document retour = null;
            try {
                nonLinearProgramsMutex.lock();
                retour = nonLinearProgramsXml.clone();
            } finally {
                nonLinearProgramsMutex.unlock();
            }
            return retour;
        }
    }

    /**
     * Replaces the non-linear programs document and stamps nonLinearProgramsLastUpdate under the
     * lock.
     */
    public void setNonLinearProgramsXml(Document nonLinearProgramsXml) {
        synchronized (nonLinearProgramsMutex) {
            try {
                nonLinearProgramsMutex.lock();
                this.nonLinearProgramsXml = null;
                this.nonLinearProgramsXml = nonLinearProgramsXml;
                setNonLinearProgramsLastUpdate(System.currentTimeMillis());
            } finally {
                nonLinearProgramsMutex.unlock();
            }
        }
    }

    // -------- Workflow subtitle
    private long workflowSubtitleAlertsLastUpdate = 0;
    /**
     * Workflow subtitle alerts document; the getter and setter use the field name as it stands.
     */
    private Document workflowSubtilteAlertsXml;
    private final ReentrantLock workflowSubtilteAlertsMutex = new ReentrantLock();

    /**
     * Throws until setWorkflowSubtitleAlertsXml has stored a document, then returns a clone of it.
     */
    public Document getWorkflowSubtitleAlertsXml() throws Exception {
        if (workflowSubtilteAlertsXml == null) {
            throw new Exception("workflowSubtilteAlertsXml document is null");
        }
        synchronized (workflowSubtilteAlertsMutex) {
            Document retour = null;
            try {
                workflowSubtilteAlertsMutex.lock();
                retour = workflowSubtilteAlertsXml.clone();
            } finally {
                workflowSubtilteAlertsMutex.unlock();
            }
            return retour;
        }
    }

    public void setWorkflowSubtitleAlertsXml(Document workflowSubtilteAlertsXml) {
        synchronized (workflowSubtilteAlertsMutex) {
            try {
                workflowSubtilteAlertsMutex.lock();
                this.workflowSubtilteAlertsXml = null;
                this.workflowSubtilteAlertsXml = workflowSubtilteAlertsXml;
                setWorkflowSubtitleAlertsLastUpdate(System.currentTimeMillis());
            } finally {
                workflowSubtilteAlertsMutex.unlock();
            }
        }
    }

    // -------- News conductor JSon
    private long newsConductorsLastUpdate = 0;
    /**
     * Latest full conductor JSON; it is null until setNewsConductorJson runs, and a listener that
     * registers before then is sent null.
     */
    private String newsConductorJson;
    private final ReentrantLock newsConductorsMutex = new ReentrantLock();
    /**
     * The four constants are used as property names on the fired events, so a listener can tell
     * the message kinds apart through getPropertyName.
     */
    private final static String MSGTYPENEWSCONDUCTORJSON = "currentdata";
    private final static String MSGTYPENEWSSIGNALMESSAGE = "newssignalmessage";
    private final static String MSGTYPEASRUNMESSAGE = "asrunmessage";
    private final static String MSGTYPEAIRSPEEDFILESIZEUPDATEMESSAGE = "airspeedfilesizeupdatemessage";

    /**
     * Returns the stored string itself; no copy is needed because strings are immutable. It throws
     * while nothing has been set.
     */
    public String getNewsConductorsJson() throws Exception {
        if (newsConductorJson == null) {
            throw new Exception("newsConductorJson document is null");
        }
        synchronized (newsConductorsMutex) {
            String retour = null;
            try {
                newsConductorsMutex.lock();
                retour = newsConductorJson;
            } finally {
                newsConductorsMutex.unlock();
            }
            return retour;
        }
    }

    /**
     * Stores the JSON and its timestamp, then clears the three message buffers so that later
     * listeners are replayed only messages that arrived after this full data. Finally it fires to
     * every conductor listener. The null old value makes PropertyChangeSupport fire even when the
     * JSON has not changed. The method always returns true.
     */
    public boolean setNewsConductorJson(String jsonData) {
        synchronized (newsConductorsMutex) {
            try {
                newsConductorsMutex.lock();
                newsConductorJson = null;
                newsConductorJson = jsonData;
                setNewsConductorsLastUpdate(System.currentTimeMillis());
            } finally {
                newsConductorsMutex.unlock();
            }
            // The buffers are cleared outside the lock but still inside the synchronized block.
            _newsSignalMessages.clear();
            _asrunMessages.clear();
            _airspeedFileSizeUpdateMessages.clear();
            // Notify listeners with the whole data
            _newsCondutorJsonChangeSupport.firePropertyChange(MSGTYPENEWSCONDUCTORJSON, null, newsConductorJson);
        }
        return true;
    }

    // Getter & setter triviaux ci-dessous
    public long getIngestWorkflowsLastUpdate() {
        return ingestWorkflowsLastUpdate;
    }

    /**
     * Called by setIngestWorkflowsXml with System.currentTimeMillis(); the value stays 0 until the
     * first store.
     */
    public void setIngestWorkflowsLastUpdate(long ingestWorkflowsLastUpdate) {
        this.ingestWorkflowsLastUpdate = ingestWorkflowsLastUpdate;
    }

    public long getPlaylistsLastUpdate() {
        return playlistsLastUpdate;
    }

    /**
     * Set by setPlaylistsXml; a value of 0 means no playlist has been stored yet.
     */
    public void setPlaylistsLastUpdate(long playlistsLastUpdate) {
        this.playlistsLastUpdate = playlistsLastUpdate;
    }

    public long getPlaylistAlertsLastUpdate() {
        return playlistAlertsLastUpdate;
    }

    /**
     * Set by setPlaylistAlertsXml under its lock.
     */
    public void setPlaylistAlertsLastUpdate(long playlistAlertsLastUpdate) {
        this.playlistAlertsLastUpdate = playlistAlertsLastUpdate;
    }

    public long getNonLinearProgramsLastUpdate() {
        return nonLinearProgramsLastUpdate;
    }

    /**
     * Set by setNonLinearProgramsXml under its lock.
     */
    public void setNonLinearProgramsLastUpdate(long nonLinearProgramsLastUpdate) {
        this.nonLinearProgramsLastUpdate = nonLinearProgramsLastUpdate;
    }

    public long getWorkflowSubtitleAlertsLastUpdate() {
        return workflowSubtitleAlertsLastUpdate;
    }

    /**
     * Set by setWorkflowSubtitleAlertsXml under its lock.
     */
    public void setWorkflowSubtitleAlertsLastUpdate(long workflowSubtitleAlertsLastUpdate) {
        this.workflowSubtitleAlertsLastUpdate = workflowSubtitleAlertsLastUpdate;
    }

    public long getNewsConductorsLastUpdate() {
        return newsConductorsLastUpdate;
    }

    /**
     * Set by setNewsConductorJson before the message buffers are cleared.
     */
    public void setNewsConductorsLastUpdate(long newsConductorsLastUpdate) {
        this.newsConductorsLastUpdate = newsConductorsLastUpdate;
    }

    
    
    // Last messages kept for new listeners (oldest dropped when full)
    private final BlockingDeque<String> _newsSignalMessages = new LinkedBlockingDeque<String>(32);
    /**
     * Holds at most 32 as-run messages; the add methods drop the head (the oldest message) to make
     * room.
     */
    private final BlockingDeque<String> _asrunMessages = new LinkedBlockingDeque<String>(32);
    private final BlockingDeque<String> _airspeedFileSizeUpdateMessages = new LinkedBlockingDeque<String>(32);

    /**
     * Fires to the current listeners first, then buffers the message for listeners that register
     * later. With 32 messages already held, the 33rd polls out the first one, so offer succeeds
     * and returns true.
     */
    public boolean addNewsConductorMessage(String message) {
        _newsSignalMessagesChangeSupport.firePropertyChange(MSGTYPENEWSSIGNALMESSAGE, null, message);
        // remainingCapacity reaches 0 once 32 messages are held; without this poll, offer would
        // return false and the new message would not be kept.
        if (_newsSignalMessages.remainingCapacity() == 0) {
            _newsSignalMessages.poll();
        }
        return _newsSignalMessages.offer(message);
    }

    /**
     * Same notify-then-buffer steps as addNewsConductorMessage, applied to as-run messages.
     */
    public boolean addAsrunMessage(String message) {
        _asrunMessagesChangeSupport.firePropertyChange(MSGTYPEASRUNMESSAGE, null, message);
        if (_asrunMessages.remainingCapacity() == 0) {
            _asrunMessages.poll();
        }
        return _asrunMessages.offer(message);
    }

    /**
     * Same steps as the other add methods, for airspeed file size updates.
     */
    public boolean addAirspeedFileSizeUpdateMessage(String message) {
        _airspeedFileSizeUpdateSupport.firePropertyChange(MSGTYPEAIRSPEEDFILESIZEUPDATEMESSAGE, null, message);
        if (_airspeedFileSizeUpdateMessages.remainingCapacity() == 0) {
            _airspeedFileSizeUpdateMessages.poll();
        }
        return _airspeedFileSizeUpdateMessages.offer(message);
    }

    // --------------- Listeners
    /**
     * Change support for the news conductor changes
     */
    private final PropertyChangeSupport _newsCondutorJsonChangeSupport = new PropertyChangeSupport(this);
    /**
     * There is one PropertyChangeSupport per message kind, so a listener only receives events for
     * the kind it registered for.
     */
    private final PropertyChangeSupport _newsSignalMessagesChangeSupport = new PropertyChangeSupport(this);
    private final PropertyChangeSupport _asrunMessagesChangeSupport = new PropertyChangeSupport(this);
    private final PropertyChangeSupport _airspeedFileSizeUpdateSupport = new PropertyChangeSupport(this);

    /**
     * Register the listener to monitor news conductor changes
     */
    public void addNewsConductorChangeListener(PropertyChangeListener listener) {
        // Registers the listener first, then fires the current JSON through the shared support.
        // Every registered listener receives that event, not only the new one.
        _newsCondutorJsonChangeSupport.addPropertyChangeListener(listener);
        _log.info("Add news conductor listener");
        _newsCondutorJsonChangeSupport.firePropertyChange(MSGTYPENEWSCONDUCTORJSON, null, newsConductorJson);
    }

    /**
     * Remove the news conductor listener
     */
    public void removeNewsConductorChangeListener(PropertyChangeListener listener) {
        _newsCondutorJsonChangeSupport.removePropertyChangeListener(listener);
        _log.info("Remove news conductor listener");
    }

    /**
     * Register the listener to monitor news conductor news signal changes
     */
    public void addNewsConductorMessagesChangeListener(PropertyChangeListener listener) {
        // Replays the buffered messages through the shared support after registering. Existing
        // listeners therefore receive them again, oldest first, because the deque is iterated from
        // head to tail.
        _newsSignalMessagesChangeSupport.addPropertyChangeListener(listener);
        _log.info("Add news conductor messages listener");
        for (String message : _newsSignalMessages) {
            _newsSignalMessagesChangeSupport.firePropertyChange(MSGTYPENEWSSIGNALMESSAGE, null, message);
        }
    }

    /**
     * Remove the news conductor messages listener.
     */
    public void removeNewsConductorMessagesChangeListener(PropertyChangeListener listener) {
        _newsSignalMessagesChangeSupport.removePropertyChangeListener(listener);
        _log.info("Remove news conductor messages listener");
    }

    /**
     * Register the listener to monitor airspeed file size change messages
     */
    public void addAirspeedFileSizeUpdateMessagesChangeListener(PropertyChangeListener listener) {
        // Replays the buffered airspeed messages to all listeners after adding this one.
        _airspeedFileSizeUpdateSupport.addPropertyChangeListener(listener);
        _log.info("Add airspeed file size update messages listener");
        for (String message : _airspeedFileSizeUpdateMessages) {
            _airspeedFileSizeUpdateSupport.firePropertyChange(MSGTYPEAIRSPEEDFILESIZEUPDATEMESSAGE, null, message);
        }
    }

    /**
     * Remove the airspeed file size update messages listener.
     */
    public void removeAirspeedFileSizeUpdateMessagesChangeListener(PropertyChangeListener listener) {
        _airspeedFileSizeUpdateSupport.removePropertyChangeListener(listener);
        _log.info("Remove airspeed file size update messages listener");
    }

    /**
     * Register the listener to monitor asrun messages
     */
    public void addAsrunChangeListener(PropertyChangeListener listener) {
        // Replays the buffered as-run messages, oldest first, to every registered listener.
        _asrunMessagesChangeSupport.addPropertyChangeListener(listener);
        _log.info("Add Asrun listener");
        for (String message : _asrunMessages) {
            _asrunMessagesChangeSupport.firePropertyChange(MSGTYPEASRUNMESSAGE, null, message);
        }
    }

    /**
     * Remove the asrun messages listener.
     */
    public void removeAsrunChangeListener(PropertyChangeListener listener) {
        _asrunMessagesChangeSupport.removePropertyChangeListener(listener);
        _log.info("Remove Asrun listener");
    }
}
