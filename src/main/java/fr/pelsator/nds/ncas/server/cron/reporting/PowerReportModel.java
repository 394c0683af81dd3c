/*
 * Holds statistics for one power metric over a period, serialised by XStream under the
 * PowerReportModel alias; min, max, first and last stay NaN until filled.
 */
package fr.pelsator.nds.ncas.server.cron.reporting;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.awt.image.BufferedImage;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;

@XStreamAlias("PowerReportModel")
public class PowerReportModel {
	Double min = Double.NaN;
	Double max = Double.NaN;
	Double first = Double.NaN;
	Double last = Double.NaN;
	Double total = 0.0;
	Double count = 0.0;
	BufferedImage graph = null;
	String metricFilename = null;
	ZonedDateTime start = null;
	ZonedDateTime end = null;
	Date realStart = null;
	Date realEnd=null;
	Double variance=Double.NaN;
	

	public Double getStartEndDeltaPower() {
		// Percent change from first to last, for example first 200 and last 250 give 25.0; first
		// is clamped to 0.000001 to avoid dividing by zero.
		return 100.0 * last / Math.max(first, 0.000001) - 100.0;
	}
	
	public long getDurationMillis() {
		// Both start and end must be set, or this throws.
		return ChronoUnit.MILLIS.between(start, end);
	}
}
