/*
 * Chart component model. It holds graph type and duration columns, display options (legend flag
 * and two colours) read from an XML options element, and state-tracking values: last state change,
 * downtime and acknowledgement flags with their change times, the last element value and
 * updated/initialized flags. The three change times start at epoch second 0 in the system zone,
 * used as a not-yet-set marker. setLogInitialized(true) replaces any still at that marker with the
 * current time. The class's own fields carry no @NDS tag, so the base serialize and deserialize
 * only deal with inherited tagged fields.
 */
package fr.pelsator.nds.lib.player.models;

import fr.pelsator.nds.lib.annotations.SQL;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.jdom2.Element;

public class ChartModel extends AbstractComponentModel {
	/**
	 * This private type hides the inherited type field, so the base getType and setType do not see
	 * it.
	 */
	@SQL(name = "graph_type")
	private String type;
	
	@SQL(name = "graph_duration")
	private int duration;

    private boolean notified = false;
    /**
     * Epoch 0 in ZoneId.systemDefault() must be built the same way as the reference in
     * setLogInitialized: ZonedDateTime.equals also compares zones, so a marker in another zone
     * would not match.
     */
    private ZonedDateTime lastStateChange = ZonedDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault());
    private boolean lastDWState = false; // downtime in or out
    private ZonedDateTime lastDWStateChange = ZonedDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault());
    private boolean lastACKState = false;
    private ZonedDateTime lastACKStateChange = ZonedDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault());
    private float lastElementValue = 0;
    private boolean updated = false;
    private boolean initialized = false;
    private boolean logInitialized = false;
    
    private boolean display_legend = true;
    
    private String graph_color1 = "#FFFFFF";
    private String graph_color2 = "#FFFFFF";

    /**
     * text and originaltext are separate from the inherited public originaltext. The overridden
     * accessors below use this copy, while the base serialize still reads the inherited field
     * under _ORIGINALTEXT.
     */
    @SQL(name = "component_text")
	private String text = "";
	@SQL(name = "component_text")
	private String originaltext = "";
    
    public ChartModel() {
    }

    /**
     * Only the display options are read from the element; every other field keeps its default.
     */
    public ChartModel(final Element model){
    	setOptions(model);
    }
	
	public boolean isNotified() {
		return notified;
	}

	public void setNotified(final boolean notified) {
		this.notified = notified;
	}

	public ZonedDateTime getLastStateChange() {
		return lastStateChange;
	}

	public void setLastStateChange(final ZonedDateTime lastStateChange) {
		this.lastStateChange = lastStateChange;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(final boolean initialized) {
		this.initialized = initialized;
	}

	public boolean isLogInitialized() {
		return logInitialized;
	}

	public void setLogInitialized(final boolean logInitialized) {
		// Only a true argument triggers the replacement; passing false just stores the flag and
		// leaves the dates alone.
		if (logInitialized) {
			final ZonedDateTime def = ZonedDateTime.now(); // default date is now
			final ZonedDateTime ref = ZonedDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault());
			/** logInit: replace state date...  by current date */
			if (getLastStateChange().equals(ref)) {
				setLastStateChange(def);
			}
			if (getLastACKStateChange().equals(ref)) {
				setLastACKStateChange(def);
			}
			if (getLastDWStateChange().equals(ref)) {
				setLastDWStateChange(def);
			}
		}
		this.logInitialized = logInitialized;
	}

	public ZonedDateTime getLastDWStateChange() {
		return lastDWStateChange;
	}

	public void setLastDWStateChange(final ZonedDateTime lastDWStateChange) {
		this.lastDWStateChange = lastDWStateChange;
	}

	public ZonedDateTime getLastACKStateChange() {
		return lastACKStateChange;
	}

	public void setLastACKStateChange(final ZonedDateTime lastACKStateChange) {
		this.lastACKStateChange = lastACKStateChange;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(final boolean updated) {
		this.updated = updated;
	}

	public boolean isLastDWState() {
		return lastDWState;
	}

	public void setLastDWState(final boolean lastDWState) {
		this.lastDWState = lastDWState;
	}

	public boolean isLastACKState() {
		return lastACKState;
	}

	public void setLastACKState(final boolean lastACKState) {
		this.lastACKState = lastACKState;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	@Override
	public String getOriginaltext() {
		return originaltext;
	}

	@Override
	public void setOriginaltext(String originalText) {
		this.originaltext = originalText;
	}

	public float getLastElementValue() {
		return lastElementValue;
	}

	public void setLastElementValue(float lastElementValue) {
		this.lastElementValue = lastElementValue;
	}

	@Override
	public void setOptions(final Element options) {
		/** get specific property in attribute options */
    	this.display_legend = Boolean.parseBoolean(options.getAttributeValue("display_legend", "true"));
	    this.graph_color1 = options.getAttributeValue("graph_color1", "#FFFFFF");	    
	    this.graph_color2 = options.getAttributeValue("graph_color2", "#FFFFFF");
	}

	public String getGraph_color1() {
		return graph_color1;
	}

	public void setGraph_color1(final String graph_color1) {
		this.graph_color1 = graph_color1;
	}

	public String getGraph_color2() {
		return graph_color2;
	}

	public void setGraph_color2(final String graph_color2) {
		this.graph_color2 = graph_color2;
	}

	public boolean isDisplay_legend() {
		return display_legend;
	}

	public void setDisplay_legend(final boolean display_legend) {
		this.display_legend = display_legend;
	}
}
