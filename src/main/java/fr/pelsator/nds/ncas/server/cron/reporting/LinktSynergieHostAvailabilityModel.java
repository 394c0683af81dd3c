/*
 * Holds one site's results inside a report and is written to XML by XStream. Group, name, both
 * availability percentages and the unavailability in minutes become attributes, while the detail
 * objects and the service map become child elements. The job fills overlay figures from the log
 * archive and underlay figures from the status RRDs.
 */
package fr.pelsator.nds.ncas.server.cron.reporting;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.HashMap;

@XStreamAlias(value="LinktSynergieHostAvailabilityModel")
public class LinktSynergieHostAvailabilityModel {
	@XStreamAsAttribute protected String group;
	@XStreamAsAttribute protected String name;
	/**
	 * NaN means the figure was not computed, for example when reading the RRDs or the log archive
	 * failed.
	 */
	@XStreamAsAttribute protected Double underlayAvailability = Double.NaN;
	@XStreamAsAttribute protected Double overlayAvailability = Double.NaN;
	@XStreamAsAttribute protected long unavailability = 0L;
	protected AvailabilityDetails overlayAvailabilityDetails = null;
	protected AvailabilityDetails underlayAvailabilityDetails = null;

	/**
	 * Keyed by the service UUID; the CPU entry that supplies the overlay figure is not stored
	 * here.
	 */
	protected HashMap<String, LinktSynergieServiceAvailabilityModel> services = new HashMap<>();
	
	public String getGroup() {
		return group;
	}
	
	public void setGroup(String group) {
		this.group = group;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the overlay figure, which is the value published per site and used in the table.
	 */
	public Double getAvailability() {
		return overlayAvailability;
	}
	
	public void setAvailability(Double availability) {
		this.overlayAvailability = availability;
	}
	
	public HashMap<String, LinktSynergieServiceAvailabilityModel> getServices() {
		return services;
	}
	
	public void setServices(HashMap<String, LinktSynergieServiceAvailabilityModel> services) {
		this.services = services;
	}
	
	public long getUnavailability() {
		return unavailability;
	}
	
	public void setUnavailability(long unavailability) {
		this.unavailability = unavailability;
	}

	public Double getUnderlayAvailability() {
		return underlayAvailability;
	}

	public void setUnderlayAvailability(Double underlayAvailability) {
		this.underlayAvailability = underlayAvailability;
	}

	public AvailabilityDetails getOverlayAvailabilityDetails() {
		return overlayAvailabilityDetails;
	}

	public void setOverlayAvailabilityDetails(AvailabilityDetails overlayAvailabilityDetails) {
		this.overlayAvailabilityDetails = overlayAvailabilityDetails;
	}

	public AvailabilityDetails getUnderlayAvailabilityDetails() {
		return underlayAvailabilityDetails;
	}

	public void setUnderlayAvailabilityDetails(AvailabilityDetails underlayAvailabilityDetails) {
		this.underlayAvailabilityDetails = underlayAvailabilityDetails;
	}
	
	
	
}
