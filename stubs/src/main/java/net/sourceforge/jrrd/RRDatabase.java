/*
 * Stand-in for the jrrd RRD reader (net.sourceforge.jrrd, not served by any Maven repository): the
 * members NCAS calls, read through rrd4j's reader of rrdtool files (org.rrd4j.core.jrrd).
 */
package net.sourceforge.jrrd;

import java.io.IOException;
import java.util.Date;

import org.rrd4j.core.jrrd.DataSource;
import org.rrd4j.core.jrrd.Header;

/**
 * An rrdtool file opened for reading.
 */
public class RRDatabase {

	private final org.rrd4j.core.jrrd.RRDatabase rrd;

	public RRDatabase(String name) throws IOException {
		rrd = new org.rrd4j.core.jrrd.RRDatabase(name);
	}

	public Header getHeader() {
		return rrd.getHeader();
	}

	public Date getLastUpdate() {
		return rrd.getLastUpdate();
	}

	public DataSource getDataSource(int index) {
		return rrd.getDataSource(index);
	}

	/**
	 * Rows of the archive of this consolidation function that best fits the period (times in
	 * seconds) and the step; a file with no such archive or a wrong period gives an RRDException.
	 */
	public DataChunk getData(ConsolidationFunctionType type, long startTime, long endTime, long step) throws IOException, RRDException {
		try {
			return new DataChunk(rrd.getData(org.rrd4j.core.jrrd.ConsolidationFunctionType.valueOf(type.name()), startTime, endTime, step));
		} catch (RuntimeException e) {
			throw new RRDException("Cannot read " + type + " from " + startTime + " to " + endTime + ": " + e.getMessage());
		}
	}

	public void close() throws IOException {
		rrd.close();
	}
}
