/*
 * Stand-in for the jrrd RRD reader (net.sourceforge.jrrd, not served by any Maven repository): the
 * members NCAS calls, read through rrd4j's reader of rrdtool files (org.rrd4j.core.jrrd).
 */
package net.sourceforge.jrrd;

/**
 * Consolidation function of an archive, named as in rrdtool.
 */
public enum ConsolidationFunctionType {
	AVERAGE
}
