/*
 * Adds an author to the shared event fields and flattens the event into a string map, rendering
 * the date with the formatter inherited from the parent.
 */
package fr.pelsator.nds.lib.player.models.EventsModels;

import java.time.ZonedDateTime;
import java.util.HashMap;

public class AcknowledgeEventModel extends EventModel {

	private String author;
	
		
	public AcknowledgeEventModel(String elementUUID, ZonedDateTime date, String objectName, String objectState, String author, String message) {
		super(elementUUID, date, objectName, objectState, message);
		this.setAuthor(author);
	}


	public String getAuthor() {
		return author;
	}


	public void setAuthor(String author) {
		this.author = author;
	}

	@Override
	public HashMap<String, String> getHashMap() {
		
		// Five entries are put: element, date, message, state and author. Null values are kept as
		// null, but a null event date throws at the format call.
		HashMap<String, String> retour = new HashMap<String, String>(5);
		retour.put("element", this.getObjectName());
		retour.put("date", this.getEventDate().format(formatter));
		retour.put("message", this.getMessage());
		retour.put("state", this.getObjectState());
		retour.put("author", this.getAuthor());
		return retour;		
	}
}
