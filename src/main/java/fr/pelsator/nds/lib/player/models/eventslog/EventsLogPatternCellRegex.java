/*
 * Holds one display rule: a regular expression, plus the background and foreground to use when a
 * value matches it. It is built either from a "regex" element's attributes or directly from three
 * strings.
 */
package fr.pelsator.nds.lib.player.models.eventslog;

import org.jdom2.Element;

public class EventsLogPatternCellRegex {
	private String regex;
	private String background;
	private String foreground;
	
	public EventsLogPatternCellRegex(final Element pcrm) throws Exception {
		if (!pcrm.getName().equals("regex")) {
			throw new Exception("Invalid node name");
		}
		
		setRegex(pcrm.getAttributeValue("regex"));
		setBackground(pcrm.getAttributeValue("background"));
		setForeground(pcrm.getAttributeValue("foreground"));
	}
	public EventsLogPatternCellRegex(final String regex,final String background,final String foreground) {
		setRegex(regex);
		setBackground(background);
		setForeground(foreground);
	}
	
	protected String getRegex() {
		return regex;
	}

	protected void setRegex(String regex) {
		this.regex = regex;
	}

	/**
	 * String.matches needs the whole input to match, so regex "2" matches "2" but not "12". The
	 * input must be non-null; the container passes "" when the event lacks the field.
	 */
	public boolean match(final String input) {
		return input.matches(regex);
	}

	public String getBackground() {
		return background;
	}

	protected void setBackground(String background) {
		this.background = background;
	}

	public String getForeground() {
		return foreground;
	}

	protected void setForeground(String foreground) {
		this.foreground = foreground;
	}
	
}
