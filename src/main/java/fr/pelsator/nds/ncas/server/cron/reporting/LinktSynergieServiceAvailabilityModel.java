/*
 * Holds one service's result inside a site entry, and is written to XML by XStream with scalar
 * fields as attributes. The availability percentage comes from the log archive, while the status
 * RRD path is kept for the site's underlay calculation.
 */
package fr.pelsator.nds.ncas.server.cron.reporting;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias(value="LinktSynergieServiceAvailabilityModel")
public class LinktSynergieServiceAvailabilityModel {
	@XStreamAsAttribute protected String name;
	/**
	 * NaN remains when the log-archive read failed.
	 */
	@XStreamAsAttribute protected Double availability = Double.NaN;
	@XStreamAsAttribute protected long unavailability = 0L;
	/**
	 * Path to the service's status RRD, built by swapping metrics for status in the configured RRD
	 * path.
	 */
	@XStreamAsAttribute	protected String filepath = "";
	protected AvailabilityDetails availabilityDetails = null;
	
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Double getAvailability() {
		return availability;
	}
	
	public void setAvailability(Double availability) {
		this.availability = availability;
	}
	
	public long getUnavailability() {
		return unavailability;
	}
	
	public void setUnavailability(long unavailability) {
		this.unavailability = unavailability;
	}
	
	public String getFilepath() {
		return filepath;
	}
	
	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public AvailabilityDetails getAvailabilityDetails() {
		return availabilityDetails;
	}

	public void setAvailabilityDetails(AvailabilityDetails availabilityDetails) {
		this.availabilityDetails = availabilityDetails;
	}


	
}
