/*
 * Holds the runtime state of one virtual element: its VeState, name, equation with its component
 * elements, output, a bounded event log, and downtime and acknowledgement flags and counts.
 * Listeners registered on an instance are called back asynchronously, each on a task in the
 * instance's own thread pool. The element-UUID list and the flag and count accessors synchronize
 * on the instance. The public fields and the log are accessed without that lock.
 */
package fr.pelsator.nds.nvs.Data;

import fr.pelsator.nds.lib.player.models.EventsModels.EventModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualElement {
    /**
     * Callback run when notifyListeners is called, receiving the element that notified.
     */
    public interface VirtualElementListener {
        void update(VirtualElement ve);
    }

    private static final Logger _log = LoggerFactory.getLogger(VirtualElement.class);

    /**
     * The uuid is derived from id alone, for example id 12 gives "VirtualElement-12".
     */
    public VirtualElement(int id) {
        uuid = "VirtualElement-" + id;
    }

    public enum VeState {
        OK,
        WARNING,
        CRITICAL,
        UNKNOWN
    }

    /**
     * Fixed capacity of 50. ArrayBlockingQueue rejects inserts when full, add throws and offer
     * returns false, rather than dropping the oldest event.
     */
    public ArrayBlockingQueue<EventModel> log = new ArrayBlockingQueue<>(50);
    public VeState _state = VeState.UNKNOWN;
    public String _name = "";
    public String _description = "";
    public String _equation = "";
    public ConcurrentMap<Integer, VirtualElementComponent> _equationElements = new ConcurrentHashMap<>();
    public String _output = "";
    private float statusValue = 0;
    
    private boolean problemHasBeenAcknowledged = false;

    private boolean scheduledDowntime = false;
    private int scheduledDowntimeElements = 0;
    
    private int problemHasBeenAcknowledgedElements = 0;

    public Long _lastStateChange = 0L;
    
    private List<String> elementsUUIDs = new ArrayList<>();

    private final String uuid;

    /**
     * Each instance owns its own cached pool, which creates threads as tasks need them.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Plain ArrayList accessed without a lock. Listeners must not be added or removed while
     * notifyListeners iterates, or the iterator throws ConcurrentModificationException.
     */
    private List<VirtualElementListener> onEventListener = new ArrayList<>();

    public void addEventListener(final VirtualElementListener listener){
        onEventListener.add(listener);
    }

    public void remEventListener(final VirtualElementListener listener){
        onEventListener.remove(listener);
    }

    /**
     * Submits one pool task per listener and returns without waiting. Listeners may therefore run
     * concurrently and in any order, and an exception thrown by a listener does not reach the
     * caller.
     */
    public void notifyListeners(){
        for(VirtualElementListener el : onEventListener){
            executorService.execute(() -> el.update(this));
        }
    }

    /**
     * Returns the internal list, not a copy. The lock covers only fetching the reference, not
     * later use of the list.
     */
    public synchronized List<String> getElementsUUIDs() {
        return elementsUUIDs;
    }

    /**
     * Keeps the same list object, so earlier references see the new content. Passing the list
     * obtained from getElementsUUIDs empties it, because clear runs before addAll copies from it.
     */
    public synchronized void setElementsUUIDs(List<String> elementsUUIDs) {
        this.elementsUUIDs.clear();
        this.elementsUUIDs.addAll(elementsUUIDs);
    }

    public synchronized int getElementsCount(){
        return elementsUUIDs.size();
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Copies the queue into a new list in insertion order, so callers can change the result
     * without touching the log.
     */
    public List<EventModel> getLogs(){
        List<EventModel> retour = new ArrayList<>();
        retour.addAll(log);
        return retour;
    }

    // timestamp is in epoch seconds
    public List<EventModel> getLogs(Long timestamp){
        // The comparison is strictly greater, so with timestamp 1000 an event at second 1001 is
        // kept and one at 1000 is not. A null timestamp throws NullPointerException when unboxed.
        List<EventModel> retour = new ArrayList<>();
        for(EventModel event : log){
            if(event.getEventDate().toEpochSecond() > timestamp){
                retour.add(event);
            }
        }
        return retour;
    }

    public List<EventModel> getLogs(Date timestamp){
        // Integer division drops milliseconds, so 1500 ms becomes 1. Events at second 1 are then
        // excluded and those at second 2 kept.
        return getLogs(timestamp.getTime() / 1000);
    }
    
    public synchronized boolean isScheduledDowntime() {
		return scheduledDowntime;
	}

	public synchronized void setScheduledDowntime(boolean scheduledDowntime) {
		this.scheduledDowntime = scheduledDowntime;
	}
    
	public synchronized int getScheduledDowntimeElements() {
		return scheduledDowntimeElements;
	}

	public synchronized void setScheduledDowntimeElements(int scheduledDowntimeElements) {
		this.scheduledDowntimeElements = scheduledDowntimeElements;
	}
	
	public synchronized boolean isProblemHasBeenAcknowledged() {
		return problemHasBeenAcknowledged;
	}

	public synchronized void setProblemHasBeenAcknowledged(boolean problemHasBeenAcknowledged) {
		this.problemHasBeenAcknowledged = problemHasBeenAcknowledged;
	}
	
	public synchronized int getProblemHasBeenAcknowledgedElements() {
		return problemHasBeenAcknowledgedElements;
	}

	public synchronized void setProblemHasBeenAcknowledgedElements(int problemHasBeenAcknowledgedElements) {
		this.problemHasBeenAcknowledgedElements = problemHasBeenAcknowledgedElements;
	}
	
	/**
	 * Starts at 0 and is read and written under the instance lock, like the other flag and count
	 * accessors.
	 */
	public synchronized float getStatusValue() {
		return statusValue;
	}

	public synchronized void setStatusValue(float statusValue) {
		this.statusValue = statusValue;
	}
}
