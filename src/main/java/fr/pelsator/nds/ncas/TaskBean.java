/*
 * Holds progress state for a task that may be read from another thread: a percentage, a running
 * flag and a started latch guarded by the object's lock, plus unsynchronized status text, an
 * accumulating message and six force-import flags that are only stored and returned.
 */
package fr.pelsator.nds.ncas;

import java.io.Serializable;

/**
 * Base of a runnable operation that reports its progress and status;
 * subclasses do the work in run() and expose the outcome through getResult().
 */
public abstract class TaskBean implements Runnable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Progress percentage; nothing clamps it, and isCompleted reports true only when it equals
	 * exactly 100, so 99 or 101 both count as not completed.
	 */
	private int counter;
	/**
	 * Latched true by setRunning(true) and never reset, so a task that ran and then stopped still
	 * reports started.
	 */
	private boolean started;
	private boolean running;
	private String status = "";

	private String message = "";

	private boolean forceImportPing = false;

	private boolean forceImportCpu = false;

	private boolean forceImportMemory = false;

	private boolean forceImportAll = false;

	private boolean forceImportInterfaceCdp = false;

	private boolean forceImportStorage = false;

	public TaskBean() {
		counter = 0;
		started = false;
		running = false;
	}

	public synchronized int getPercent() {
		return counter;
	}

	public synchronized void setPercent(int percent) {
		counter = percent;
	}

	public synchronized boolean isStarted() {
		return started;
	}

	public synchronized boolean isCompleted() {
		return counter == 100;
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized void setRunning(boolean running) {
		this.running = running;
		if (running) {
			started = true;
		}
	}

	public abstract Object getResult();

	public abstract void run();

	/**
	 * Unlike the progress accessors, status, message and the flags are not synchronized, so this
	 * class gives another thread reading them no visibility guarantee.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Each call appends the text and then an HTML line break, e.g. appending "a" then "b" to an
	 * empty message gives a<br>b<br>.
	 */
	public void appendMessage(String message) {
		this.message = this.message + message;
		this.message = this.message + "<br>";
	}

	public boolean isForceImportPing() {
		return forceImportPing;
	}

	public void setForceImportPing(boolean forceImportPing) {
		this.forceImportPing = forceImportPing;
	}

	public boolean isForceImportCpu() {
		return forceImportCpu;
	}

	public void setForceImportCpu(boolean forceImportCpu) {
		this.forceImportCpu = forceImportCpu;
	}

	public boolean isForceImportMemory() {
		return forceImportMemory;
	}

	public void setForceImportMemory(boolean forceImportMemory) {
		this.forceImportMemory = forceImportMemory;
	}

	public boolean isForceImportAll() {
		return forceImportAll;
	}

	public void setForceImportAll(boolean forceImportAll) {
		this.forceImportAll = forceImportAll;
	}

	public boolean isForceImportInterfaceCdp() {
		return forceImportInterfaceCdp;
	}

	public void setForceImportInterfaceCdp(boolean forceImportInterfaceCdp) {
		this.forceImportInterfaceCdp = forceImportInterfaceCdp;
	}

	public boolean isForceImportStorage() {
		return forceImportStorage;
	}

	public void setForceImportStorage(boolean forceImportStorage) {
		this.forceImportStorage = forceImportStorage;
	}
}
