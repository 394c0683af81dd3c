package fr.pelsator.nds.ncas.server.cron.reporting;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

public class DateTimeFilterLinktSynergie extends DateTimeFilter{

	@Override
	public boolean filter(Date dateParam) {
		// Uses the JVM default time zone, so the business-hours window follows the server's zone.
		LocalDateTime maintenant = dateParam.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
		
		LocalDate date=maintenant.toLocalDate();
		// Because the check uses !isBefore(08:00), 08:00:00 exactly passes, while 18:00:00 exactly
		// is rejected.
		LocalTime heure=maintenant.toLocalTime();
		
		// business hours only: from 08:00 to before 18:00
		boolean heureValide = !heure.isBefore(LocalTime.of(8, 0)) && heure.isBefore( LocalTime.of(18, 00) );
		
		if (!heureValide) return false;
		
		boolean estFerie=estJourFerie(date);
		
		if (!estFerie) {
			return true;
		}
		
		return false;
	
	}
}
