/*
 * Stand-in for the jrrd RRD reader (net.sourceforge.jrrd, not served by any Maven repository): the
 * members NCAS calls, read through rrd4j's reader of rrdtool files (org.rrd4j.core.jrrd).
 */
package net.sourceforge.jrrd;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rows read from one archive: a time and one value per data source.
 */
public class DataChunk {

	private final org.rrd4j.core.jrrd.DataChunk chunk;

	DataChunk(org.rrd4j.core.jrrd.DataChunk chunk) {
		this.chunk = chunk;
	}

	/**
	 * One map per data source, from the time of each row to its value (NaN when unknown), in time
	 * order.
	 */
	@SuppressWarnings("unchecked")
	public Map<Date, Double>[] toArrayOfMap() {
		long[] times = chunk.getTimestamps();
		double[][] values = chunk.getData();
		Map<Date, Double>[] retour = new Map[chunk.getDsCount()];
		for (int ds = 0; ds < retour.length; ds++) {
			retour[ds] = new LinkedHashMap<>();
			for (int row = 0; row < times.length; row++) {
				retour[ds].put(new Date(times[row] * 1000L), values[row][ds]);
			}
		}
		return retour;
	}
}
