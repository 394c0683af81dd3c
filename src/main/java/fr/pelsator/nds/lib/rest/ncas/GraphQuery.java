package fr.pelsator.nds.lib.rest.ncas;

import fr.pelsator.nds.lib.commons.SupElementUUID;

/**
 * Values of the metrics of one element between start and end (epoch seconds), every step seconds.
 */
public class GraphQuery {

	public SupElementUUID uuid;
	public long start;
	public long end;
	public long step;

	public void setUuid(SupElementUUID uuid) {
		this.uuid = uuid;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public void setStep(long step) {
		this.step = step;
	}
}
