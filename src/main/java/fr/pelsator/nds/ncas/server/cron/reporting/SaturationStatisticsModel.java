package fr.pelsator.nds.ncas.server.cron.reporting;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import fr.pelsator.nds.lib.commons.SupElementUUID;
import fr.pelsator.nds.lib.ncas.models.MetricStatisticsModel;

import java.util.Map;

/**
 * Saturation report of one period, saved by XStream in one file per period: the statistics of
 * the incoming and outgoing traffic metrics, by rank.
 */
@XStreamAlias("SaturationStatisticsModel")
public class SaturationStatisticsModel {
	@XStreamAsAttribute
	protected String name;
	@XStreamAsAttribute
	protected long start;
	@XStreamAsAttribute
	protected long end;

	protected Map<SupElementUUID, MetricStatisticsModel> trafficIn;
	protected Map<SupElementUUID, MetricStatisticsModel> trafficOut;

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

	public Map<SupElementUUID, MetricStatisticsModel> getTrafficIn() {
		return trafficIn;
	}

	public void setTrafficIn(Map<SupElementUUID, MetricStatisticsModel> trafficIn) {
		this.trafficIn = trafficIn;
	}

	public Map<SupElementUUID, MetricStatisticsModel> getTrafficOut() {
		return trafficOut;
	}

	public void setTrafficOut(Map<SupElementUUID, MetricStatisticsModel> trafficOut) {
		this.trafficOut = trafficOut;
	}
}
