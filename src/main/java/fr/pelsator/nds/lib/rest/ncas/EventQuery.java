package fr.pelsator.nds.lib.rest.ncas;

import fr.pelsator.nds.lib.commons.SupElementUUID;

/**
 * Events of one element, either the last size ones or those between start and end (epoch
 * seconds). -1 means not set.
 */
public class EventQuery {

	private SupElementUUID uuid;
	private long start = -1;
	private long end = -1;
	private int size = -1;

	public SupElementUUID getUuid() {
		return uuid;
	}

	public void setUuid(SupElementUUID uuid) {
		this.uuid = uuid;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
