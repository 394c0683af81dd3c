package fr.pelsator.nds.ncas.server.cron.reporting;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Availability report of one period, saved by XStream in one file per period: the availability of
 * each group, by group name, and their mean.
 */
@XStreamAlias("AvailabilityRateStatisticsModel")
public class AvailabilityRateStatisticsModel {
	@XStreamAsAttribute
	protected String name;
	@XStreamAsAttribute
	protected long start;
	@XStreamAsAttribute
	protected long end;
	@XStreamAsAttribute
	protected Double globalAvailability;

	protected Map<String, AvailabilityRateModel> availabilities = new LinkedHashMap<String, AvailabilityRateModel>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public Map<String, AvailabilityRateModel> getAvailabilities() {
		return availabilities;
	}

	public Double getGlobalAvailability() {
		return globalAvailability;
	}

	public void setGlobalAvailability(Double globalAvailability) {
		this.globalAvailability = globalAvailability;
	}
}
