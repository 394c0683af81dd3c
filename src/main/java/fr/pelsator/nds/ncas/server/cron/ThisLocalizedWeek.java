package fr.pelsator.nds.ncas.server.cron;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.temporal.WeekFields;
import java.util.Locale;

/**
 * The week holding a date, as the given locale counts it: in France it runs from Monday to Sunday.
 */
public class ThisLocalizedWeek {

	private final DayOfWeek firstDayOfWeek;
	private final DayOfWeek lastDayOfWeek;

	public ThisLocalizedWeek(final Locale locale) {
		this.firstDayOfWeek = WeekFields.of(locale).getFirstDayOfWeek();
		this.lastDayOfWeek = firstDayOfWeek.plus(6);
	}

	/**
	 * First day of the week holding date, at the same time of day
	 */
	public ZonedDateTime getFirstDay(final ZonedDateTime date) {
		int back = (date.getDayOfWeek().getValue() - firstDayOfWeek.getValue() + 7) % 7;
		return date.minusDays(back);
	}

	/**
	 * Last day of the week holding date, at the same time of day
	 */
	public ZonedDateTime getLastDay(final ZonedDateTime date) {
		int forward = (lastDayOfWeek.getValue() - date.getDayOfWeek().getValue() + 7) % 7;
		return date.plusDays(forward);
	}
}
