/*
 * Maps cell ids to EventsLogPatternCellModel objects read from a "pattern" element, flattening the
 * cells of every child of "lines" into one map. Lookups for an unknown cell id return null rather
 * than throwing, which the container relies on for cells with no settings.
 */
package fr.pelsator.nds.lib.player.models.eventslog;

import java.util.HashMap;
import java.util.Set;

import org.jdom2.Element;

public class EventsLogPatternModel {
	private final HashMap<String,EventsLogPatternCellModel> cellRegex = new HashMap<String,EventsLogPatternCellModel>();
	
	public EventsLogPatternModel(final Element pm) throws Exception {
		if (!pm.getName().equals("pattern")) {
			throw new Exception("Invalid node name");
		}
		// The grouping into lines is not kept, and a cell id repeated in another line replaces the
		// earlier cell.
		for (Element line:pm.getChild("lines").getChildren()) {
			for (Element cell:line.getChildren()) {
				cellRegex.put(cell.getAttributeValue("id"), new EventsLogPatternCellModel(cell));
			}
		}
	}

	public String getRequiredFieldForMatch(final String cellId) {
		if (!cellRegex.containsKey(cellId)) {
			return null;
		}
		return cellRegex.get(cellId).getFieldId();
	}
	public String getBackground(final String cellId,final String match) {
		if (!cellRegex.containsKey(cellId)) {
			return null;
		}
		return cellRegex.get(cellId).getBackground(match);
	}
	public String getForeground(final String cellId,final String match) {
		if (!cellRegex.containsKey(cellId)) {
			return null;
		}
		return cellRegex.get(cellId).getForeground(match);
	}
	
	/**
	 * Live key view of the HashMap, so iteration order is not the configuration order.
	 */
	public Set<String> getCellIds(){
		return cellRegex.keySet();
	}
	
}
