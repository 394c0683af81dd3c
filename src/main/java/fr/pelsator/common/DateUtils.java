/*
 * Parses date strings that carry a zone or offset into java.util.Date, trying patterns in turn and
 * returning the first that parses. When none parses, both overloads return the epoch, Date(0),
 * rather than throwing.
 */
package fr.pelsator.common;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class DateUtils {	
	
	public static Date stringToDate(String sDate, String sFormat) {
		// The caller's pattern is tried before the two offset fallbacks. A null or invalid
		// pattern, or a string without zone information, throws inside the try and moves on to the
		// next pattern.
		for(String p : new String[]{sFormat, "yyyy-MM-dd HH:mm:ss Z", "yyyy-MM-dd HH:mm:ss X"}) {
			try {
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern(p);
				ZonedDateTime zdt = ZonedDateTime.parse(sDate, formatter);
				return Date.from(zdt.withZoneSameInstant(ZoneId.systemDefault()).toInstant());
			} catch(Exception e) {
			} 
		}
		return new Date(0);
	}

	public static Date stringToDate(String sDate, String[] sFormat) {
		List<String> patterns = new ArrayList<String>();
		// Here the offset patterns come first and the caller's patterns follow in array order. A
		// null array fails in the loop below, outside any try.
		patterns.add("yyyy-MM-dd HH:mm:ss Z");
		patterns.add("yyyy-MM-dd HH:mm:ss X");
		
		for(String f : sFormat) {
			patterns.add(f);
		}
		
		for(String p : patterns) {
			try {
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern(p);
				ZonedDateTime zdt = ZonedDateTime.parse(sDate, formatter);
				return Date.from(zdt.withZoneSameInstant(ZoneId.systemDefault()).toInstant());
			} catch(Exception e) {
			} 
		}
		return new Date(0);
	}
}
