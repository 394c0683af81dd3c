package fr.pelsator.nds.nvs.XML.predictif;

import java.util.Set;

/**
 * TimeScope containing criteria defining a time scope (mainly for event board)
 * 
 * TimeScope
 *
 */
public class TimeScope {
	
	/**
	 * Unit codes matched by the switches in TimeScopeEventFilter. Any other value falls back to
	 * hours for static scopes and to minutes for sliding ones.
	 */
	public static final int TIME_SCOPE_UNIT_MINUTES = 10;
	public static final int TIME_SCOPE_UNIT_HOURS = 11;
	public static final int TIME_SCOPE_UNIT_DAYS = 12;
	public static final int TIME_SCOPE_UNIT_WEEKS = 13;
	
	/*
	 * Relative time interval delimiters, counted in time scope units before (inf) and after (sup) the current time.
	 * Example : if the unit is hour (timescopeunit is 11), the inf delimiter is 2 and the sup delimiter is 5, 
	 * and the current time is 13:40, a sliding time scope covers the interval 11:40 - 18:40.
	 */
	private int timeScopeInf;
	private int timeScopeSup;
	/*
	 * Unit used to measure relative time interval delimiters (see the TIME_SCOPE_UNIT_* constants).
	 */
	private int timeScopeUnit;
	/*
	 * Id of the event field (of timestamp type) whose value is checked against the time scope interval.
	 */
	private String timeScopeFieldReference;
	/*
	 * if true : the time scope interval is computed directly from the current time.
	 * if false : the current time is first truncated to the start of the time scope unit before computing the interval.
	 */
	private boolean slidingTimeScope;
	/*
	 * Event groups IDs where this time scope is applied.
	 */
	private Set<Integer> eventGroups;
	
	/**
	 * equals and hashCode are not overridden, so two scopes with identical values stay distinct
	 * entries in a Set<TimeScope>.
	 */
	public TimeScope(int timeScopeInf, int timeScopeSup, int timeScopeUnit, String timeScopeFieldReference,
			boolean slidingTimeScope, Set<Integer> eventGroups) {
		super();
		this.timeScopeInf = timeScopeInf;
		this.timeScopeSup = timeScopeSup;
		this.timeScopeUnit = timeScopeUnit;
		this.timeScopeFieldReference = timeScopeFieldReference;
		this.slidingTimeScope = slidingTimeScope;
		this.eventGroups = eventGroups;
	}

	public int getTimeScopeInf() {
		return timeScopeInf;
	}

	public void setTimeScopeInf(int timeScopeInf) {
		this.timeScopeInf = timeScopeInf;
	}

	public int getTimeScopeSup() {
		return timeScopeSup;
	}

	public void setTimeScopeSup(int timeScopeSup) {
		this.timeScopeSup = timeScopeSup;
	}

	public int getTimeScopeUnit() {
		return timeScopeUnit;
	}

	public void setTimeScopeUnit(int timeScopeUnit) {
		this.timeScopeUnit = timeScopeUnit;
	}

	public String getTimeScopeFieldReference() {
		return timeScopeFieldReference;
	}

	public void setTimeScopeFieldReference(String timeScopeFieldReference) {
		this.timeScopeFieldReference = timeScopeFieldReference;
	}

	public boolean isSlidingTimeScope() {
		return slidingTimeScope;
	}

	public void setSlidingTimeScope(boolean slidingTimeScope) {
		this.slidingTimeScope = slidingTimeScope;
	}

	public Set<Integer> getEventGroups() {
		return eventGroups;
	}

	public void setEventGroups(Set<Integer> eventGroups) {
		this.eventGroups = eventGroups;
	}
	
	@Override
	public String toString() {
		StringBuilder sb= new StringBuilder();
		// The unit code is appended right after the number, with no separator. Inf 2, unit 11,
		// field "start" and sup 5 give "-211<=start<=511" when static and "-211<start<511" when
		// sliding. Event groups are not included.
		sb.append("-").append(getTimeScopeInf()).append(getTimeScopeUnit()).append("<");
		if (!isSlidingTimeScope()) sb.append("=");
		sb.append(getTimeScopeFieldReference()).append("<");
		if (!isSlidingTimeScope()) sb.append("=");
		sb.append(getTimeScopeSup()).append(getTimeScopeUnit());
		return sb.toString();
	}

}
