package fr.fenvavio.ui.agenda.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.joda.time.DateTime;

/**
 * An agenda shown from a number of days in the past to a number of days in the future around
 * its current time, with its tasks. Observers are told each time the current time or the tasks
 * are set.
 */
@SuppressWarnings("deprecation")
public class AgendaModel extends Observable {

	private final String title;
	private final int numberOfDaysInPast;
	private final int numberOfDaysInFuture;
	private DateTime dateTime = new DateTime();
	private List<TaskModel> tasks = new ArrayList<>();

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

	public List<TaskModel> getTasks() {
		return tasks;
	}

	public void setTasks(List<TaskModel> tasks) {
		this.tasks = tasks;
		setChanged();
		notifyObservers();
	}
}
