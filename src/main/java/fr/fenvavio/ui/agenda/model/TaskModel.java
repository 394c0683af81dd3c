package fr.fenvavio.ui.agenda.model;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A task (appointment) of an agenda. Its event body holds its fields (see TaskEventBodyParser):
 * "validation_status=true" marks it validated and "switch_auto=true" automatic.
 */
public class TaskModel {

	/** Date-time form of the calendar server's appointments. */
	private static final DateTimeFormatter FORMAT = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss");

	private final String agendaId;
	private final String taskId;
	private final DateTime startTime;
	private final DateTime endTime;
	private final String taskObject;
	private final String eventBody;

	public TaskModel(String agendaId, String taskId, DateTime startTime, DateTime endTime, String taskObject, String eventBody) {
		this.agendaId = agendaId;
		this.taskId = taskId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.taskObject = taskObject;
		this.eventBody = eventBody;
	}

	public String getAgendaId() {
		return agendaId;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getStartTimeFormatted() {
		return FORMAT.print(startTime);
	}

	public String getEndTimeFormatted() {
		return FORMAT.print(endTime);
	}

	public String getTaskObject() {
		return taskObject;
	}

	public String getEventBody() {
		return eventBody;
	}

	public boolean isValidated() {
		return "true".equalsIgnoreCase(TaskEventBodyParser.parseEventBody(eventBody).get("validation_status"));
	}

	public boolean isAuto() {
		return "true".equalsIgnoreCase(TaskEventBodyParser.parseEventBody(eventBody).get("switch_auto"));
	}
}
