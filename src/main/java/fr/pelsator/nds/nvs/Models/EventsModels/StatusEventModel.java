/*
 * Represents a plain status event with no author, passing all five constructor values to the
 * superclass. getHashMap returns four string entries, element, date, message and state, so
 * consumers of the map find no author key.
 */
package fr.pelsator.nds.nvs.Models.EventsModels;

import java.time.ZonedDateTime;
import java.util.HashMap;

public class StatusEventModel extends fr.pelsator.nds.lib.player.models.EventsModels.EventModel {

	public StatusEventModel(String elementUUID, ZonedDateTime date, String objectName, String objectState,
			String message) {
		super(elementUUID, date, objectName, objectState, message);
	}

	public HashMap<String, String> getHashMap() {
		HashMap<String, String> retour = new HashMap<String, String>(5);
		retour.put("element", getObjectName());
		retour.put("date", getEventDate().format(formatter));
		retour.put("message", getMessage());
		retour.put("state", getObjectState());
		return retour;
	}
}
