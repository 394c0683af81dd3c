/*
 * Holds one rendered event-log row: a pattern name plus a list of cells, each with an id, optional
 * background and foreground values and optional text. Callers create it with the pattern name and
 * call addCell in the order the cells should appear. toXml then writes an element, named "event"
 * by default, that carries a pattern attribute and one "cell" child for each cell it keeps.
 */
package fr.pelsator.nds.lib.player.models.eventslog;

import java.util.ArrayList;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLogDataModel {
	private final static Logger _log = LoggerFactory.getLogger(EventLogDataModel.class);
	
	/**
	 * Inner, non-static class, so each instance belongs to an enclosing EventLogDataModel; addCell
	 * creates them that way.
	 */
	public class eventCell {
		private String id;
		private String background;
		private String foreground;
		private String text;
		public eventCell(final String id,final String background,final String foreground,final String text) {
			setId(id);
			setForeground(foreground);
			setBackground(background);
			setText(text);
		}
		public String getId() {
			return id;
		}
		public void setId(final String id) {
			this.id = id;
		}
		public String getBackground() {
			return background;
		}
		public void setBackground(final String background) {
			this.background = background;
		}
		public String getForeground() {
			return foreground;
		}
		public void setForeground(final String foreground) {
			this.foreground = foreground;
		}
		public String getText() {
			return text;
		}
		public void setText(final String text) {
			this.text = text;
		}
	}
	
	private String pattern;
	/**
	 * An ArrayList keeps insertion order, and toXml emits the cells in that same order.
	 */
	private ArrayList<eventCell> cells = new ArrayList<eventCell>();
	
	public EventLogDataModel(final String pattern) {
		setPattern(pattern);
	}

	public void addCell(final String id,final String background,final String foreground,final String text) {
		cells.add(new eventCell(id,background,foreground,text));
	}
	public String getPattern() {
		return pattern;
	}
	protected void setPattern(final String pattern) {
		this.pattern = pattern;
	}
	/**
	 * Returns the live list, so changes made by a caller alter what toXml writes.
	 */
	public ArrayList<eventCell> getCells() {
		return cells;
	}
	protected void setCells(final ArrayList<eventCell> cells) {
		this.cells = cells;
	}

	public Element toXml() {
		return toXml("event");
	}
	/**
	 * nodeName only names the outer element; each child element is always named "cell".
	 */
	public Element toXml(final String nodeName) {
		Element retour = new Element(nodeName);
		
		retour.setAttribute("pattern",getPattern());
		
		for (eventCell c:getCells()) {
			Element cell = new Element("cell");
			
			String id = c.getId();
			String background = c.getBackground();
			String foreground = c.getForeground();
			String text = c.getText();
			
			// A cell without an id is dropped from the output with a warning rather than written
			// without its id attribute.
			if (id == null) {
				_log.warn("Ignore cell for null id");
				continue;
			}
			cell.setAttribute("id", id);
			// A null text, background or foreground leaves that part out of the cell element
			// instead of writing an empty value.
			if (text != null) {cell.setText(text);}
			if (background != null) {cell.setAttribute("background", background);}
			if (foreground != null) {cell.setAttribute("foreground", foreground);}
			
			retour.addContent(cell);
		}
		
		return retour;
	}

}
