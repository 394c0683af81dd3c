/*
 * Holds one group's figures for the availability job: the group key, the identifiers of its
 * elements, an availability and an average, plus a date-to-value map. XStream writes it into the
 * saved report XML under the alias AvailabilityRateModel. The String getters format the numbers
 * for the HTML table.
 */
package fr.pelsator.nds.ncas.server.cron.reporting;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import fr.pelsator.nds.lib.commons.MathUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

@XStreamAlias("AvailabilityRateModel")
public class AvailabilityRateModel {
	@XStreamAsAttribute
	protected String uuid; 
	@XStreamAsAttribute
	protected Map<Date, Double> datas;
	@XStreamAsAttribute
	List<String> elements;
	@XStreamAsAttribute
	protected Double average;
	@XStreamAsAttribute
	protected Double availability;
	
	public Double getAverage() {
		return average;
	}
	
	/**
	 * Formatting goes through MathUtils, so how a null or NaN value prints is decided there.
	 */
	public String getAverageString() {
		return MathUtils.format(this.average); 
	}
	
	public void setAverage(Double average) {
		this.average = average;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	/**
	 * The availability job never sets this map, so it stays null in its reports.
	 */
	public Map<Date, Double> getDatas() {
		return datas;
	}
	public void setDatas(Map<Date, Double> datas) {
		this.datas = datas;
	}
	
	public Double getAvailability() {
		return availability;
	}
	public void setAvailability(Double availability) {
		this.availability = availability;
	}
	
	public String getAvailabilityString() {
		return MathUtils.format(this.availability);
	}
	
	public List<String> getElements() {
		return elements;
	}
	public void setElements(List<String> elements) {
		this.elements = elements;
	}	
}
