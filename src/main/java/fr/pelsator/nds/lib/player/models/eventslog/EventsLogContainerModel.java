/*
 * Turns an "eventslog" XML configuration into rules that convert incoming events into
 * EventLogDataModel rows. The constructor reads an optional capacity, then the "matches" children,
 * which map an event type to a pattern name, then the required "patterns" children, which map a
 * pattern id to an EventsLogPatternModel. getEventModel picks a pattern name from the event's
 * class and looks up that pattern model. For each cell id it gets background and foreground from
 * the model by testing the event's field values, and it builds a row whose cell text is the
 * event's value for that id.
 */
package fr.pelsator.nds.lib.player.models.eventslog;

import fr.pelsator.nds.lib.player.models.EventsModels.AcknowledgeEventModel;
import fr.pelsator.nds.lib.player.models.EventsModels.DowntimeEventModel;
import fr.pelsator.nds.lib.player.models.EventsModels.EventModel;
import fr.pelsator.nds.lib.player.models.EventsModels.StatusEventModel;

import java.util.HashMap;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsLogContainerModel {
	private final static Logger _log = LoggerFactory.getLogger(EventsLogContainerModel.class);
	/**
	 * Stays 50 when the capacity child is missing or not a number, because the constructor ignores
	 * the parse error.
	 */
	private int capacity=50;

	private String id=null;
	private final HashMap<String,EventsLogPatternModel> patternsModels = new HashMap<String,EventsLogPatternModel>();
	private final HashMap<String,String> patternMatches = new HashMap<String,String>();
	
	public EventsLogContainerModel(final String id,final Element elm) throws Exception {
		if (!elm.getName().equals("eventslog")) {
			throw new Exception("Invalid node name");
		}
		setId(id);
		
		try {
			// Integer.decode also accepts hex and octal, so "0x20" gives 32 and "010" gives 8; a
			// missing child gives null, which throws and is ignored.
			setCapacity(Integer.decode(elm.getChildText("capacity")));
		}catch(final Exception e){}
		
		for (Element mm:elm.getChild("matches").getChildren()) {
			final String type = mm.getAttributeValue("type");
			final String pattern = mm.getAttributeValue("pattern");
			
			_log.info("pattern {} for id {}",type,pattern);
			// If two matches share a type, the later one replaces the earlier one.
			patternMatches.put(type, pattern);
		}
		
		Element patterns = elm.getChild("patterns");
		
		// At least one pattern is required; a missing or empty "patterns" element stops
		// construction with an exception.
		if ((patterns == null) || (patterns.getChildren().isEmpty())) {
			throw new Exception("No patterns defineded");
		}else {
			for (Element pm:patterns.getChildren()) {
				String pmid = pm.getAttributeValue("id");
				_log.info("Add pattern id {}",pmid);
				// A repeated pattern id replaces the model stored earlier under that id.
				patternsModels.put(pmid, new EventsLogPatternModel(pm));
			}
		}
	}

	public EventLogDataModel getEventModel(EventModel el) {
		EventLogDataModel retour = null;
		String pattern = null;
		EventsLogPatternModel model = null;
		
		// Only these three event classes are mapped; any other event, or a type with no match
		// entry, returns null.
		if ( el instanceof StatusEventModel) {
			pattern = patternMatches.get("status");
		}else if (el instanceof AcknowledgeEventModel) {
			pattern = patternMatches.get("acknowledge");
		}else if (el instanceof DowntimeEventModel) {
			pattern = patternMatches.get("downtime");
		}
		
		_log.debug("Use pattern {}",pattern);
		if (pattern == null) {
			return null;
		}
		
		model = patternsModels.get(pattern);
		// A match that names a pattern id not defined under "patterns" also returns null.
		if (model == null) {return null;}
		
		retour = new EventLogDataModel(pattern);
		
		HashMap<String,String> event = el.getHashMap();
		// The ids come from a HashMap key set, so the cells of the result follow hash order, not
		// the order in the configuration.
		for (String key:model.getCellIds()) {
			String otherField = model.getRequiredFieldForMatch(key);
			
			String background = null;
			String foreground = null;
			
			// With a field-id, the colours are chosen by another field's value while the text
			// still comes from the cell's own key. For example, a cell "output" with field-id
			// "state" and an event where state="2" tests the regexes against "2".
			if (otherField != null) {
				String otherValue = event.get(otherField);
				if (otherValue == null) {
					_log.error("The field for match did'nt finded");
					// The whole cell is left out of the row, not just its colours.
					continue;
				}
				background = model.getBackground(key,otherValue);
				foreground = model.getForeground(key,otherValue);
			}else {
				// A field missing from the event is matched as empty text.
				String value = (event.get(key) == null) ? "" : event.get(key);
				background = model.getBackground(key,value);
				foreground = model.getForeground(key,value);
			}
			// The text may be null when the event lacks the key; toXml then writes the cell with
			// no text.
			retour.addCell(key,background,foreground,event.get(key));
		}
		
		return retour;
	}

	public int getCapacity() {
		return capacity;
	}

	protected void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
