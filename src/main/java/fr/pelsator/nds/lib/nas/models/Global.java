/*
 * Shares a date-time formatter, a key name and a debug flag as statics.
 */
package fr.pelsator.nds.lib.nas.models;

import java.time.format.DateTimeFormatter;

public class Global {
	/**
	 * MMM prints a month abbreviation in the default locale; the formatter is immutable, so one
	 * instance serves all callers.
	 */
	private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss");
	public static final String GENERATED_KEY = "GENERATED_KEY";
	
	static boolean debug=true;

	public static DateTimeFormatter getDatetimeformatter() {
		return dateTimeFormatter;
	}
	
}
