/*
 * Base for timestamped events about a named object and its state. Subclasses choose which fields
 * go into the string map, while ordering by time is shared. The natural order and the static
 * comparator compare the same whole epoch seconds, so both give the same result.
 */
package fr.pelsator.nds.lib.player.models.EventsModels;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;

public abstract class EventModel implements Comparable<EventModel> {
	/**
	 * The pattern gives day/month and 24-hour time with seconds, with no year or zone. For
	 * example, 3 March at 14:05:09 prints as 03/03 14:05:09. Each event holds its own formatter
	 * instance.
	 */
	protected final String _dateFormat = "dd/MM HH:mm:ss";
	protected final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(_dateFormat);
	
	private String elementUUID;
	private String message;
	private ZonedDateTime eventDate;
	private String objectName;
	private String objectState;
	
	
	public EventModel(String elementUUID, ZonedDateTime date, String objectName,  String objectState, String message) {
		this.setElementUUID(elementUUID);
		this.setEventDate(date);
		this.setMessage(message);
		this.setObjectState(objectState);
		this.setObjectName(objectName);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ZonedDateTime getEventDate() {
		return eventDate;
	}

	public void setEventDate(ZonedDateTime eventDate) {
		this.eventDate = eventDate;
	}
	
	public String getElementUUID() {
		return elementUUID;
	}

	public void setElementUUID(String elementUUID) {
		this.elementUUID = elementUUID;
	}

	public String getObjectState() {
		return objectState;
	}

	public void setObjectState(String objectState) {
		this.objectState = objectState;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	
	public abstract HashMap<String, String> getHashMap();
	
	@Override
	public int compareTo(EventModel o) {
		// Only whole epoch seconds are compared, so events within the same second compare as 0 and
		// keep their relative order under a stable sort such as Collections.sort. A null date on
		// either side throws.
		if(this.getEventDate().toEpochSecond() > o.getEventDate().toEpochSecond())
			return 1;
		else if(this.getEventDate().toEpochSecond() < o.getEventDate().toEpochSecond())
			return -1;
		else
			return 0;
	}
	
	/**
	 * This gives the same ordering as compareTo, for callers that sort with an explicit
	 * comparator.
	 */
	public static Comparator<EventModel> EventModelComparator = new Comparator<EventModel>() {
		public int compare(EventModel c, EventModel o) {
			if(c.getEventDate().toEpochSecond() > o.getEventDate().toEpochSecond())
				return 1;
			else if(c.getEventDate().toEpochSecond() < o.getEventDate().toEpochSecond())
				return -1;
			else
				return 0;
		}
	};
	
}
