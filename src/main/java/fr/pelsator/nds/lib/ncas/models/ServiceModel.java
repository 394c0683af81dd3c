/*
 * Keeps a monitored service's last time in each state, an obsess-over-service flag and a
 * seconds-in-state counter, and converts them to and from a JDOM "service" element. The attribute
 * names match the @NDS names. parseXml builds a new instance, lets ElementModel.parseXml fill the
 * inherited fields, then reads this class's attributes. toXml does the reverse through addToXml.
 * Both use the same formatter for dates. nds_state_duration is only recomputed by computeFields,
 * which reads the inherited lastStateChange, so call it before toXml if the written value should
 * reflect the current time.
 */
package fr.pelsator.nds.lib.ncas.models;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import fr.pelsator.nds.lib.annotations.NDS;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.jdom2.Element;

/**
 * Service Model: representation of a service element
 */
@XStreamAlias("service")
public class ServiceModel extends ElementModel {
	private static final long serialVersionUID = 1L;

    public ServiceModel() {
    	// default
    }

    public ServiceModel(String uuid) {
        super(uuid);
    }
    
    /** last date of each state */
    @XStreamAsAttribute @NDS(name = "last_time_ok")
    protected ZonedDateTime lastTimeOk = ZonedDateTime.now();
    @XStreamAsAttribute @NDS(name = "last_time_warning")
    protected ZonedDateTime lastTimeWarning = ZonedDateTime.now();
    @XStreamAsAttribute @NDS(name = "last_time_unknown")
    protected ZonedDateTime lastTimeUnknown = ZonedDateTime.now();
    @XStreamAsAttribute @NDS(name = "last_time_critical")
    protected ZonedDateTime lastTimeCritical = ZonedDateTime.now();

    /** Obsess over service */
    @XStreamAsAttribute @NDS(name = "obsess_over_service")
    protected boolean obsessOverService = false;
    
    /** duration on the current state, in seconds */
    @XStreamAsAttribute @NDS(name = "nds_state_duration")
    protected long nds_state_duration = 0;
    
    public ZonedDateTime getLastTimeOk() {
		return lastTimeOk;
	}
	
	public ZonedDateTime getLastTimeWarning() {
		return lastTimeWarning;
	}
	
	public ZonedDateTime getLastTimeUnknown() {
		return lastTimeUnknown;
	}
	
	public ZonedDateTime getLastTimeCritical() {
		return lastTimeCritical;
	}
	
	public void setLastTimeOk(ZonedDateTime lastTimeOk) {
		this.lastTimeOk = lastTimeOk;
	}

	public void setLastTimeWarning(ZonedDateTime lastTimeWarning) {
		this.lastTimeWarning = lastTimeWarning;
	}
	
	public void setLastTimeUnknown(ZonedDateTime lastTimeUnknown) {
		this.lastTimeUnknown = lastTimeUnknown;
	}
	
	public void setLastTimeCritical(ZonedDateTime lastTimeCritical) {
		this.lastTimeCritical = lastTimeCritical;
	}

	public boolean isObsessOverService() {
		return obsessOverService;
	}

	public void setObsessOverService(boolean obsessOverService) {
		this.obsessOverService = obsessOverService;
	}
	
    /**
     * The pattern ends with a zone name ("z"), so dates written by toXml carry their zone and
     * parseXml can read them back with the same formatter.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");

	/**
	 * Absolute gap in whole seconds between the inherited lastStateChange and now. abs() keeps a
	 * future lastStateChange from giving a negative count, and getSeconds drops the fraction: a
	 * change 90.7 s ago gives 90.
	 */
	public void computeFields() {
		nds_state_duration = Duration.between(lastStateChange.toInstant(), ZonedDateTime.now(ZoneId.of("UTC")).toInstant()).abs().getSeconds();
	}
    
    
    public static ServiceModel parseXml(Element service) {
        ServiceModel sm = new ServiceModel();
        ElementModel.parseXml(sm, service);

        // dates
        sm.setLastTimeOk(ZonedDateTime.parse(service.getAttributeValue("last_time_ok"), formatter));
        sm.setLastTimeWarning(ZonedDateTime.parse(service.getAttributeValue("last_time_warning"), formatter));
        sm.setLastTimeUnknown(ZonedDateTime.parse(service.getAttributeValue("last_time_unknown"), formatter));
        sm.setLastTimeCritical(ZonedDateTime.parse(service.getAttributeValue("last_time_critical"), formatter));
        // Boolean
        sm.setObsessOverService(Boolean.parseBoolean(service.getAttributeValue("obsess_over_service")));
        // The stored duration is taken as written and not recomputed here; computeFields would
        // overwrite it from lastStateChange.
        sm.setNds_state_duration(Long.parseLong(service.getAttributeValue("nds_state_duration")));

        return sm;
    }

    public Element toXml() {
        Element xml = new Element("service");
        // Inherited attributes go on first, then this class adds its own attributes to the same
        // element.
        super.addToXml(xml);

        xml.setAttribute("last_time_ok", lastTimeOk.format(formatter));
        xml.setAttribute("last_time_warning", lastTimeWarning.format(formatter));
        xml.setAttribute("last_time_unknown", lastTimeUnknown.format(formatter));
        xml.setAttribute("last_time_critical", lastTimeCritical.format(formatter));

        // Boolean
        xml.setAttribute("obsess_over_service", Boolean.toString(obsessOverService));
        
        // number
        xml.setAttribute("nds_state_duration", Long.toString(nds_state_duration));
        
        
        return xml;
    }

	public long getNds_state_duration() {
		return nds_state_duration;
	}

	public void setNds_state_duration(long nds_state_duration) {
		this.nds_state_duration = nds_state_duration;
	}
}
