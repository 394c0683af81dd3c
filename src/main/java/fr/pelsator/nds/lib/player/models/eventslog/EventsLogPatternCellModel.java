/*
 * Holds one configured cell of a pattern: an optional field-id naming another event field to test,
 * default background and foreground values, and a list of rules built from the "regex" children.
 * getBackground and getForeground scan the rules in document order and return the value of the
 * first matching rule, falling back to the defaults when none matches.
 */
package fr.pelsator.nds.lib.player.models.eventslog;

import java.util.ArrayList;

import org.jdom2.Element;

public class EventsLogPatternCellModel {
	private final ArrayList<EventsLogPatternCellRegex> cellRegex = new ArrayList<EventsLogPatternCellRegex>();
	private String defaultBackground;
	private String defaultForeground;
	private String fieldId;
	
	public EventsLogPatternCellModel(final Element cm) throws Exception {
		if (!cm.getName().equals("cell")) {
			throw new Exception("Invalid node name");
		}
		
		setFieldId(cm.getAttributeValue("field-id"));
		
		setDefaultForeground(cm.getAttributeValue("foreground"));
		setDefaultBackground(cm.getAttributeValue("background"));
		
		for (Element pcrm:cm.getChildren("regex")) {
			cellRegex.add(new EventsLogPatternCellRegex(pcrm));
		}
	}

	public String getDefaultBackground() {
		return defaultBackground;
	}

	public void setDefaultBackground(final String defaultBackground) {
		this.defaultBackground = defaultBackground;
	}

	public String getDefaultForeground() {
		return defaultForeground;
	}

	public void setDefaultForeground(final String defaultForeground) {
		this.defaultForeground = defaultForeground;
	}

	/**
	 * The first matching rule wins even when its own background is null; the default is used only
	 * when no rule matches. For example, with rules "2" and then ".*", input "2" takes the value
	 * from the first rule.
	 */
	public String getBackground(final String match) {
		for (EventsLogPatternCellRegex pcr:cellRegex) {
			if (pcr.match(match)) {
				return pcr.getBackground();
			}
		}
		return getDefaultBackground();
	}
	/**
	 * Runs the same search separately from getBackground, with the same first-match order, so one
	 * input picks the same rule for both values.
	 */
	public String getForeground(final String match) {
		for (EventsLogPatternCellRegex pcr:cellRegex) {
			if (pcr.match(match)) {
				return pcr.getForeground();
			}
		}
		return getDefaultForeground();
	}
	
	public String getFieldId() {
		return fieldId;
	}

	protected void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}
}
