/*
 * An event with no fields beyond the shared ones; its map lists only element, date, message and
 * state.
 */
package fr.pelsator.nds.lib.player.models.EventsModels;

import java.time.ZonedDateTime;
import java.util.HashMap;

public class StatusEventModel extends EventModel {

	
	public StatusEventModel(String elementUUID, ZonedDateTime date, String objectName,  String objectState,String message) {
		super(elementUUID, date, objectName, objectState, message);
	}

	@Override
	public HashMap<String, String> getHashMap() {
		
		// No author key is added here, so a consumer that reads "author" from this map gets null,
		// unlike with acknowledgement or downtime events.
		HashMap<String, String> retour = new HashMap<String, String>(5);
		retour.put("element", this.getObjectName());
		retour.put("date", this.getEventDate().format(formatter));
		retour.put("message", this.getMessage());
		retour.put("state", this.getObjectState());
		return retour;		
	}
}
