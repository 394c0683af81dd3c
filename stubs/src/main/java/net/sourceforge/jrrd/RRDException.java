/*
 * Stand-in for the jrrd RRD reader (net.sourceforge.jrrd, not served by any Maven repository): the
 * members NCAS calls, read through rrd4j's reader of rrdtool files (org.rrd4j.core.jrrd).
 */
package net.sourceforge.jrrd;

/**
 * The data asked for cannot be read from the file.
 */
public class RRDException extends Exception {

	private static final long serialVersionUID = 1L;

	public RRDException(String message) {
		super(message);
	}
}
