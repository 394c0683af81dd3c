package fr.fenvavio.ui.agenda.model;

import java.util.Observable;

import org.joda.time.DateTime;

/**
 * An agenda shown from a number of days in the past to a number of days in the future around
 * its current time. Observers are told each time the current time is set.
 */
@SuppressWarnings("deprecation")
public class AgendaModel extends Observable {

	private final String title;
	private final int numberOfDaysInPast;
	private final int numberOfDaysInFuture;
	private DateTime dateTime = new DateTime();

	public AgendaModel(String title, int numberOfDaysInPast, int numberOfDaysInFuture) {
		this.title = title;
		this.numberOfDaysInPast = numberOfDaysInPast;
		this.numberOfDaysInFuture = numberOfDaysInFuture;
	}

	public String getTitle() {
		return title;
	}

	public int getNumberOfDaysInPast() {
		return numberOfDaysInPast;
	}

	public int getNumberOfDaysInFuture() {
		return numberOfDaysInFuture;
	}

	public DateTime getDateTime() {
		return dateTime;
	}

	public void setDateTime(DateTime dateTime) {
		this.dateTime = dateTime;
		setChanged();
		notifyObservers();
	}
}
