package fr.pelsator.nds.nvs.XML.predictif;

import java.util.List;
import java.util.Set;

import org.jdom2.Element;
import org.jdom2.filter.Filter;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XML filter that allows to remove elements that are out of a given of several time scopes
 * See TimeScope class
 * TimeScopeEventFilter
 *
 */
public class TimeScopeEventFilter implements Filter {
	
	private static final long serialVersionUID = -1350150924254323095L;
	
	private static final Logger LOGGER = LoggerFactory.getLogger (TimeScopeEventFilter.class);
	
	private static final String ID = "id";
	private static final String TYPE = "type";
	private static final String TIMESTAMP_TYPE = "timestamp";
	private static final String CHANNEL_ID = "channelId";
	private static final String INTEGER_TYPE = "int";
	
	private Set<TimeScope> timeScopeSet = null;
	
	public TimeScopeEventFilter(Set<TimeScope> timeScopeSet) {
		this.timeScopeSet = timeScopeSet;
	}

	@Override
	public boolean matches(Object ob) {
		return false;
	}

	@Override
	public Filter and(Filter arg0) {
		return null;
	}

	@Override
	public List filter(List arg0) {
		return null;
	}

	@Override
	public Object filter(Object ob) {
		// Returns null as soon as the element falls inside any scope, and ob otherwise, including
		// when the set is empty.
		if (!(ob instanceof Element)) return null;
		Element element = (Element)ob;
		boolean removeElement = false;
		
		// One clock reading is shared by every scope, so all intervals are measured from the same
		// instant.
		long timestamp = System.currentTimeMillis();
		for (TimeScope timeScope : timeScopeSet) {
			removeElement = elementIsInTimeScope (element, timeScope, timestamp);
			if (removeElement) break;
		}
		
		if (removeElement)
			return null;
		else
			return ob;
	}

	@Override
	public Filter negate() {
		return null;
	}

	@Override
	public Filter or(Filter arg0) {
		return null;
	}

	@Override
	public Filter refine(Filter arg0) {
		return null;
	}
	
	/**
	 * Check if an element is included in a time scope.
	 * @param element - the element to check
	 * @param timeScope - the time scope the element will be tested against.
	 * @param currentTimestamp - current timestamp, used to compute the absolute time interval defining the 
	 * timescope (based on the current time and the "unit,inf,sup" specified in the timescope)
	 * @return true if the element is included in the timescope, and false if is not.
	 */
	public boolean elementIsInTimeScope (Element element, TimeScope timeScope, long currentTimestamp) {
		// A scope whose event groups don't contain the element's channelId never matches, whatever
		// the timestamp.
		if (isTimeScopeAppliedOnEventGroup(element, timeScope.getEventGroups())) {
			// sliding timescope
			if (timeScope.isSlidingTimeScope())
				return elementIsInSlidingTimeScope (element, timeScope, currentTimestamp);
			// static timescope
			return elementIsInStaticTimeScope (element, timeScope, currentTimestamp);
		}
		return false;
	}
	
	public boolean isTimeScopeAppliedOnEventGroup (Element eventElement, Set<Integer> timeScopeEventGroups) {
		// Each child's id and type attributes are read. Only children with id "channelId" and type
		// "int" are tested, and an unparsable value is logged and skipped so a later field can
		// still match.
		for (Element field : eventElement.getChildren()) {
			if (field.getAttributeValue(ID).equals(CHANNEL_ID) &&
					field.getAttributeValue(TYPE).equals(INTEGER_TYPE)) {
				try {
					int channelId = Integer.parseInt(field.getValue());
					if (timeScopeEventGroups.contains(channelId)) {
						return true;
					}
				} catch (NumberFormatException e) {
					LOGGER.error("Error parsing channelId field: {}", field.getValue(), e);
				}
			}
		}
		return false;
	}
	
	/**
	 * Tests if an event element associated to a static time scope is within the time scope's time limits.
	 * The time scope's time limits are defined by :
	 * [now - timeScopeInf*unit <= eventTimestamp <= now + timeScopeSup*unit]
	 * where "unit" is minutes, hours, days or weeks depending on the time scope definition,
	 * and "now" is truncated to the start of the current unit.
	 * @param eventElement : the event to check against the time scope
	 * @param timeScope : the time scope delimiters
	 * @param currentTimestamp : timestamp corresponding to the time "now"
	 * @return true if the event timestamp is within the time scope, false otherwise
	 */
	public boolean elementIsInStaticTimeScope (Element eventElement, TimeScope timeScope, long currentTimestamp) {
		long timestamp = 0;
		// If several fields match, the last parsable one wins, and an unparsable one leaves the
		// earlier value in place. When no field matches, timestamp stays 0 and the method returns
		// false.
		for (Element field : eventElement.getChildren()) {
			if (field.getAttributeValue(ID).equals(timeScope.getTimeScopeFieldReference()) &&
					field.getAttributeValue(TYPE).equals(TIMESTAMP_TYPE)) {
				try {
					timestamp = Long.parseLong(field.getValue());
				} catch (NumberFormatException e) {
					LOGGER.error("Error parsing timestamp field: {}", field.getValue(), e);
				}
			}
		}
		if (timestamp > 0) {
			DateTime currentDateTime = new DateTime (currentTimestamp);
			DateTime minDateTime = null;
			DateTime maxDateTime = null;
			// The DateTime constructor uses the default time zone and zero seconds, so "now" is
			// truncated to the start of the unit. Example: now 13:40:25, unit hours, inf 2, sup 5
			// gives 11:00 to 18:00. Weeks are truncated only to the start of the day, not of the
			// week. Days and weeks are added on the calendar, so a daylight-saving change does not
			// shift the local time of day.
			switch (timeScope.getTimeScopeUnit()) {
				case TimeScope.TIME_SCOPE_UNIT_MINUTES : 
					minDateTime = (new DateTime (currentDateTime.getYear(), currentDateTime.getMonthOfYear(), currentDateTime.getDayOfMonth(), currentDateTime.getHourOfDay(), currentDateTime.getMinuteOfHour())).minusMinutes(timeScope.getTimeScopeInf());
					maxDateTime = (new DateTime (currentDateTime.getYear(), currentDateTime.getMonthOfYear(), currentDateTime.getDayOfMonth(), currentDateTime.getHourOfDay(), currentDateTime.getMinuteOfHour())).plusMinutes(timeScope.getTimeScopeSup());
					break;
				case TimeScope.TIME_SCOPE_UNIT_HOURS : 
					minDateTime = (new DateTime (currentDateTime.getYear(), currentDateTime.getMonthOfYear(), currentDateTime.getDayOfMonth(), currentDateTime.getHourOfDay(), 0)).minusHours(timeScope.getTimeScopeInf());
					maxDateTime = (new DateTime (currentDateTime.getYear(), currentDateTime.getMonthOfYear(), currentDateTime.getDayOfMonth(), currentDateTime.getHourOfDay(), 0)).plusHours(timeScope.getTimeScopeSup());				
					break;
				case TimeScope.TIME_SCOPE_UNIT_DAYS : 
					minDateTime = (new DateTime (currentDateTime.getYear(), currentDateTime.getMonthOfYear(), currentDateTime.getDayOfMonth(), 0, 0)).minusDays(timeScope.getTimeScopeInf());
					maxDateTime = (new DateTime (currentDateTime.getYear(), currentDateTime.getMonthOfYear(), currentDateTime.getDayOfMonth(), 0, 0)).plusDays(timeScope.getTimeScopeSup());
					break;
				case TimeScope.TIME_SCOPE_UNIT_WEEKS : 
					minDateTime = (new DateTime (currentDateTime.getYear(), currentDateTime.getMonthOfYear(), currentDateTime.getDayOfMonth(), 0, 0)).minusWeeks(timeScope.getTimeScopeInf());
					maxDateTime = (new DateTime (currentDateTime.getYear(), currentDateTime.getMonthOfYear(), currentDateTime.getDayOfMonth(), 0, 0)).plusWeeks(timeScope.getTimeScopeSup()); 
					break;
				default : 
					minDateTime = (new DateTime (currentDateTime.getYear(), currentDateTime.getMonthOfYear(), currentDateTime.getDayOfMonth(), currentDateTime.getHourOfDay(), 0)).minusHours(timeScope.getTimeScopeInf());
					maxDateTime = (new DateTime (currentDateTime.getYear(), currentDateTime.getMonthOfYear(), currentDateTime.getDayOfMonth(), currentDateTime.getHourOfDay(), 0)).plusHours(timeScope.getTimeScopeSup());
					break;
			}
			long timestampMin = minDateTime.getMillis();
			long timestampMax = maxDateTime.getMillis();
			// Both bounds are inclusive.
			return (timestamp >= timestampMin && timestamp <= timestampMax);
		}
		else {
			LOGGER.info("timestamp<0!!");
			return false;
		}
	}
	
	/**
	 * Tests if an event element associated to a sliding time scope is within the time scope's time limits.
	 * The sliding time scope has a movable time interval around the current timestamp.
	 * The time limits of a sliding time scope are :
	 * [currentTimestamp - timeScopeInf*unit <= eventTimestamp <= currentTimestamp + timeScopeSup*unit]
	 * where "unit" is minutes, hours, days or weeks depending on the time scope definition.
	 * @param eventElement : the event to check against the time scope
	 * @param timeScope : the time scope delimiters
	 * @param currentTimestamp : timestamp corresponding to the time "now"
	 * @return true if the event timestamp is within the time scope, false otherwise
	 */
	public boolean elementIsInSlidingTimeScope (Element eventElement, TimeScope timeScope, long currentTimestamp) {
		long timestamp = 0;
		for (Element field : eventElement.getChildren()) {
			if (field.getAttributeValue(ID).equals(timeScope.getTimeScopeFieldReference()) &&
					field.getAttributeValue(TYPE).equals(TIMESTAMP_TYPE)) {
				try {
					timestamp = Long.parseLong(field.getValue());
				} catch (NumberFormatException e) {
					LOGGER.error("Error parsing timestamp field: {}", field.getValue(), e);
				}
			}
		}
		if (timestamp > 0) {
			// Units have fixed lengths here, so a day is always 86,400,000 ms, even across a
			// daylight-saving change. The week value, 604,800,000, is computed in int and still
			// fits.
			long timeMultiplier = 60 * 1000; // 1 minute
			switch (timeScope.getTimeScopeUnit()) {
				case TimeScope.TIME_SCOPE_UNIT_MINUTES : timeMultiplier = 60 * 1000; break;
				case TimeScope.TIME_SCOPE_UNIT_HOURS : timeMultiplier = 60 * 60 * 1000; break;
				case TimeScope.TIME_SCOPE_UNIT_DAYS : timeMultiplier = 60 * 60 * 24 * 1000; break;
				case TimeScope.TIME_SCOPE_UNIT_WEEKS : timeMultiplier = 60 * 60 * 24 * 7 * 1000; break;
				default : timeMultiplier = 60 * 1000;
			}
			// Multiplying by the long multiplier widens the int count to long, so large counts
			// don't overflow int. Example: unit days, inf 1, sup 2 gives now - 86,400,000 to now +
			// 172,800,000, bounds inclusive.
			long timestampMin = currentTimestamp - timeScope.getTimeScopeInf()*timeMultiplier;
			long timestampMax = currentTimestamp + timeScope.getTimeScopeSup()*timeMultiplier;
			return (timestamp >= timestampMin && timestamp <= timestampMax);
		}
		else {
			LOGGER.info("timestamp<0!!");
			return false;
		}
	}
}
