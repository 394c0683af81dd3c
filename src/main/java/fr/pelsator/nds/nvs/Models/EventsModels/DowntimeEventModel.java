/*
 * Represents a downtime event with the same shape as the acknowledgement event: superclass fields
 * plus an author set after the super call. getHashMap exposes five string entries keyed element,
 * date, message, state and author; a null author is kept as a null value, since HashMap accepts
 * nulls.
 */
package fr.pelsator.nds.nvs.Models.EventsModels;

import java.time.ZonedDateTime;
import java.util.HashMap;

public class DowntimeEventModel extends fr.pelsator.nds.lib.player.models.EventsModels.EventModel {

	private String author;

	public DowntimeEventModel(String elementUUID, ZonedDateTime date, String objectName, String objectState,
			String author, String message) {
		super(elementUUID, date, objectName, objectState, message);
		setAuthor(author);
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public HashMap<String, String> getHashMap() {
		HashMap<String, String> retour = new HashMap<String, String>(5);
		retour.put("element", getObjectName());
		retour.put("date", getEventDate().format(formatter));
		retour.put("message", getMessage());
		retour.put("state", getObjectState());
		retour.put("author", getAuthor());
		return retour;
	}
}
