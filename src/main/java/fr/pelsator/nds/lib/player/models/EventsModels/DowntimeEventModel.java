/*
 * Adds an author to the shared event fields and flattens the event into a string map, rendering
 * the date with the inherited formatter.
 */
package fr.pelsator.nds.lib.player.models.EventsModels;

import java.time.ZonedDateTime;
import java.util.HashMap;

public class DowntimeEventModel extends EventModel {


	private String author;
	
		
	public DowntimeEventModel(String elementUUID, ZonedDateTime date, String objectName, String objectState, String author, String message) {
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
		
		// These are the same five keys the acknowledgement event uses. No key names the event
		// kind, so a consumer that needs it must keep the object's class.
		HashMap<String, String> retour = new HashMap<String, String>(5);
		retour.put("element", this.getObjectName());
		retour.put("date", this.getEventDate().format(formatter));
		retour.put("message", this.getMessage());
		retour.put("state", this.getObjectState());
		retour.put("author", this.getAuthor());
		return retour;		
	}
}
