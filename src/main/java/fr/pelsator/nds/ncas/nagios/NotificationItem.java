package fr.pelsator.nds.ncas.nagios;

import java.util.Date;

/**
 * One notification sent by the engine, as listed on the notifications page.
 */
public class NotificationItem {

	private final Date date;
	private final String output;
	/**
	 * Host name, followed by " (service)" for a service notification
	 */
	private final String element;
	private final String contact;
	private final String command;

	public NotificationItem(Date date, String output, String element, String contact, String command) {
		this.date = date;
		this.output = output;
		this.element = element;
		this.contact = contact;
		this.command = command;
	}

	public Date getDate() {
		return date;
	}

	public String getOutput() {
		return output;
	}

	public String getElement() {
		return element;
	}

	public String getContact() {
		return contact;
	}

	public String getCommand() {
		return command;
	}
}
