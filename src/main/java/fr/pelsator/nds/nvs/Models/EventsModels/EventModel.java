/*
 * Base for events about a supervised element, storing its uuid, date, name, state and message
 * through plain setters. Subclasses decide which fields getHashMap exposes as strings. Events are
 * ordered by their date truncated to whole epoch seconds, and compareTo and the static comparator
 * apply the same rule.
 */
package fr.pelsator.nds.nvs.Models.EventsModels;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;

public abstract class EventModel implements Comparable<EventModel> {

	/**
	 * Same pattern as formatter, kept as text; for example a date of 5 March at 14:07:09 formats
	 * as 05/03 14:07:09.
	 */
	protected final String _dateFormat = "dd/MM HH:mm:ss";
	protected final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM HH:mm:ss");
	private String elementUUID;
	private String message;
	private ZonedDateTime eventDate;
	private String objectName;
	private String objectState;

	public EventModel(String elementUUID, ZonedDateTime date, String objectName, String objectState, String message) {
		setElementUUID(elementUUID);
		setEventDate(date);
		setMessage(message);
		setObjectState(objectState);
		setObjectName(objectName);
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
		// Only whole seconds count, so two events within the same second, or the same instant seen
		// in two zones, compare as 0; a null date on either side throws NullPointerException.
		if (this.getEventDate().toEpochSecond() > o.getEventDate().toEpochSecond()) {
			return 1;
		} else if (this.getEventDate().toEpochSecond() < o.getEventDate().toEpochSecond()) {
			return -1;
		}
		return 0;
	}

	/**
	 * Gives the same ordering as compareTo for callers that need a Comparator object.
	 */
	public static Comparator<EventModel> EventModelComparator = new Comparator<EventModel>() {

		@Override
		public int compare(EventModel c, EventModel o) {
			if (c.getEventDate().toEpochSecond() > o.getEventDate().toEpochSecond()) {
				return 1;
			} else if (c.getEventDate().toEpochSecond() < o.getEventDate().toEpochSecond()) {
				return -1;
			}
			return 0;
		}

	};

}
