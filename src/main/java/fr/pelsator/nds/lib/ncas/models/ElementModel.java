/*
 * Holds the monitoring state of one checked element (status, outputs, check and notification
 * schedule, feature flags, coordinates) together with keyed maps of downtimes, acknowledgements,
 * parsed performance metrics and on-demand macros. Raw perfdata text is broken into per-metric
 * MetricModel entries by parsePerfdata, which relies on getNumbers and the shared pattern to pull
 * numbers out of the value, threshold, minimum and maximum fields. parseXml fills an existing
 * instance from a JDOM element's attributes and child elements, and addToXml writes the same
 * attribute names back. Both use the shared formatter for dates, so a change to an attribute name
 * or date format must be made in both. updateStatusAndOuput lets subclasses force an element whose
 * status has expired into state 3.
 */
package fr.pelsator.nds.lib.ncas.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import fr.pelsator.nds.lib.annotations.NDS;

import java.io.Serializable;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Element;

/**
 * Subclasses such as ServiceModel supply the concrete element. The three model maps and the macro
 * map are final ConcurrentHashMap instances, so callers change their contents in place rather than
 * replacing them.
 */
public abstract class ElementModel extends AbstractElementModel implements Serializable {

	/**
	 * ID for Serialized definition
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * List of all downtime for this Element
	 *
	 */
	private final ConcurrentMap<ZonedDateTime, DowntimeModel> downtime = new ConcurrentHashMap<>();
	
	/**
	 * List of all acknowledge for this Element
	 * 
	 */
	private final ConcurrentMap<ZonedDateTime, AcknowledgeModel> acknowledge = new ConcurrentHashMap<>();

	/**
	 * List of all perfdata
	 */
	private final ConcurrentMap<String, MetricModel> perfdata = new ConcurrentHashMap<>();
	
	/**
	 * List of on demand macros
	 */
	private final ConcurrentMap<String, String> onDemandMacros = new ConcurrentHashMap<>(1);

	/** Is the alert HARD or SOFT ? */
	@XStreamAsAttribute
	@NDS(name = "isHard")
	protected boolean hard = false;

	/** Current Alert status (UNKNOWN, UP/OK, DOWN) */
	@XStreamAsAttribute
	@NDS(name = "current_state")
	protected int currentState = 0;

	/** Output message */
	@XStreamAsAttribute
	@NDS(name = "output")
	protected String output = "";

	/** Long output message */
	@XStreamAsAttribute
	@NDS(name = "long_output")
	protected String longOutput = "";

	/** Last alert Date */
	@XStreamAsAttribute
	@NDS(name = "last_check")
	protected ZonedDateTime lastCheck = ZonedDateTime.now();

	/** Date of last state change */
	@XStreamAsAttribute
	@NDS(name = "last_state_change")
	protected ZonedDateTime lastStateChange = ZonedDateTime.now();

	/** Does this element has been acknowledged ? */
	@XStreamAsAttribute
	@NDS(name = "problem_has_been_acknowledged")
	protected boolean problemHasBeenAcknowledged = false;

	/** Number of sent notifications for this element */
	@XStreamAsAttribute
	@NDS(name = "current_notification_number")
	protected int currentNotificationNumber = 0;

	/** Is the element currently downtimed ? */
	@XStreamAsAttribute
	@NDS(name = "scheduled_downtime_depth")
	protected boolean scheduledDowntimeDepth = false;

	/** Date of the last HARD state change */
	@XStreamAsAttribute
	@NDS(name = "last_hard_state_change")
	protected ZonedDateTime lastHardStateChange = ZonedDateTime.now();

	/** Date of last alert status update */
	@XStreamAsAttribute
	@NDS(name = "status_update_time")
	protected ZonedDateTime statusUpdateTime = ZonedDateTime.now();

	/** Perfdata */
	@XStreamAsAttribute
	@NDS(name = "perfdata")
	@JsonIgnore
	protected String perfdataString = "";

	/** Expiration time of the element status (null means no expiration) */
	@XStreamAsAttribute
	@NDS(name = "statusExpirationTime")
	protected ZonedDateTime statusExpirationTime = null;

	/** Output used when the element status expires */
	@XStreamAsAttribute
	@NDS(name = "statusExpiredOutput")
	protected String statusExpiredOutput = null;
	
	/** Has the object been checked already */
	 @XStreamAsAttribute
	 @NDS(name = "has_been_checked")
	 protected boolean hasBeenChecked = false;
	
	/** Indicates if the object is being rescheduled for checking */
	 @XStreamAsAttribute
	 @NDS(name = "should_be_scheduled")
	 protected boolean shouldBeScheduled = false;
	
	/** Current attempt number */
	 @XStreamAsAttribute
	 @NDS(name = "current_check_attempt")
	 protected int currentCheckAttempt = 0;
	
	/** Max check attempts */
	 @XStreamAsAttribute
	 @NDS(name = "max_check_attempts")
	 protected int maxCheckAttempts = 0;
	
	/** Next check time */	
	 @XStreamAsAttribute
	 @NDS(name = "next_check")
	 protected ZonedDateTime nextCheck = ZonedDateTime.of(1990, 1, 1, 0, 0, 0, 0, ZoneId.of("GMT"));
	
	/** Check type */
	 @XStreamAsAttribute
	 @NDS(name = "check_type")
	 protected int checkType = 0;
	
	/** last hard state */
	 @XStreamAsAttribute
	 @NDS(name = "last_hard_state")
	 protected int lastHardState = 4;
	
	/** last time notification was sent out */	
	 @XStreamAsAttribute
	 @NDS(name = "last_notification")
	 protected ZonedDateTime lastNotification = ZonedDateTime.of(1990, 1, 1, 0, 0, 0, 0, ZoneId.of("GMT"));
	
	/** next scheduled notification time */
	 @XStreamAsAttribute
	 @NDS(name = "next_notification")
	 protected ZonedDateTime nextNotification = ZonedDateTime.of(1990, 1, 1, 0, 0, 0, 0, ZoneId.of("GMT"));
	
	/** Do we still send notifications ? */
	 @XStreamAsAttribute
	 @NDS(name = "no_more_notifications")
	 protected boolean noMoreNotifications = false;
	
	/** Are notifications enabled ? */
	 @XStreamAsAttribute
	 @NDS(name = "notifications_enabled")
	 protected boolean notificationsEnabled = false;
	
	/** Type of acknowledgement made */
	 @XStreamAsAttribute
	 @NDS(name = "acknowledgement_type")
	 protected int acknowledgementType = 0;
	
	/** Are passive checks enabled */
	 @XStreamAsAttribute
	 @NDS(name = "passive_checks_enabled")
	 protected boolean passiveChecksEnabled = false;
	
	/** Are active checks enabled ? */
	 @XStreamAsAttribute
	 @NDS(name = "active_checks_enabled")
	 protected boolean activeChecksEnabled = false;
	
	/** Is event handler handling enabled ? */
	 @XStreamAsAttribute
	 @NDS(name = "event_handler_enabled")
	 protected boolean eventHandlerEnabled = false;
	
	/** Is flap detection handling enabled ? */
	 @XStreamAsAttribute
	 @NDS(name = "flap_detection_enabled")
	 protected boolean flapDetectionEnabled = false;
	
	/** Is the element flapping ? */
	 @XStreamAsAttribute
	 @NDS(name = "is_flapping")
	 protected boolean isFlapping = false;
	
	/** Percentage of state change */
	 @XStreamAsAttribute
	 @NDS(name = "percent_state_change")
	 protected float percentStateChange = -1;
	
	/** Check latency */
	 @XStreamAsAttribute
	 @NDS(name = "latency")
	 protected float latency = -1;
	
	/** Check execution time */
	 @XStreamAsAttribute
	 @NDS(name = "execution_time")
	 protected float executionTime = -1;
	
	/** Is failure prediction enabled ? */
	 @XStreamAsAttribute
	 @NDS(name = "failure_prediction_enabled")
	 protected boolean failurePredictionEnabled = false;
	
	/** Is performance data processed ? */
	 @XStreamAsAttribute
	 @NDS(name = "process_performance_data")
	 protected boolean processPerformanceData = false;
	
	/** Command used */
	 @XStreamAsAttribute
	 @NDS(name = "check_command")
	 protected String checkCommand = "";
	
	/** Frequency of check when working properly */
	 @XStreamAsAttribute
	 @NDS(name = "normal_check_interval")
	 protected int normalCheckInterval = 0;
	
	/** Retry frequency */
	 @XStreamAsAttribute
	 @NDS(name = "retry_check_interval")
	 protected int retryCheckInterval = 0;
	
	/** State type */
	 @XStreamAsAttribute
	 @NDS(name = "state_type")
	 protected int stateType = 1;

	 /**
	  * Free-text notes for the element; getNotes returns the value exactly as stored, including
	  * null if a caller set null.
	  */
	 @XStreamAsAttribute
	 @NDS(name = "notes")
	 protected String notes = "";

	 /** longitude */
	 @XStreamAsAttribute
	 @NDS(name = "longitude")
	 protected Double longitude = -1.0;
	 
	 /** latitude */
	 @XStreamAsAttribute
	 @NDS(name = "latitude")
	 protected Double latitude = -1.0;
	 
	 /** elevation */
	 @XStreamAsAttribute
	 @NDS(name = "elevation")
	 protected Double elevation = -1.0;
	
	 /**
	  * Captures an optional minus sign, the first run of digits and any following commas, dots and digits; find() skips
	  * text before it. "12.5MB" gives "12.5", "1,5s" gives "1,5", and "U" gives no match.
	  */
	 @XStreamOmitField
	 private static final Pattern p = Pattern.compile("(-?\\d+((,|\\.)*\\d*))\\D*");

	/**
	 * Relies on AbstractElementModel's no-argument constructor; every field here takes the
	 * initializer declared above.
	 */
	public ElementModel() {
	}

	public ElementModel(String uuid) {
		// Fixes the collector type to NAGIOS and passes the given uuid to the parent.
		super(CollectorModelType.NAGIOS, uuid);
	}

	/**
	 * Small manual run of the parser on a metric with empty thresholds. ";;;;".split(";") drops
	 * all trailing empty strings and returns an empty array, so only a bare MetricModel is stored
	 * under "cpu_prct_used".
	 */
	public static void main(String[] args) {
		ElementModel em = new ServiceModel();
		em.parsePerfdata("cpu_prct_used=;;;;");

	}

	/**
	 * Used by service and host in order to parse and treat perfdata
	 * 
	 * @param perfdata
	 */
	public void parsePerfdata(String perfdata) {
		// Tokens are separated by single spaces. A doubled space yields an empty token, which has
		// no "=" and is dropped by the length check below.
		for (String data : perfdata.split(" ")) {
			try {
				// Only name=value pairs pass. "a=b=c" splits into three parts and "name=" into one
				// part (the trailing empty string is dropped), so both are ignored.
				String[] metric = data.split("=");
				if (metric.length==2) {
					// Single quotes are removed from the label, so 'load' and load end up under
					// the same map key.
					String name  = metric[0].replaceAll("'", "");
					String values = metric[1];
					String[] metricsArray = values.split(";");
					// An existing MetricModel is reused and updated in place. Thresholds, minimum
					// and maximum that are absent from this token therefore keep values from an
					// earlier parse or from XML metric children.
					MetricModel nmm = this.perfdata.get(name);
					if (nmm == null) {
						nmm = new MetricModel();
						this.perfdata.put(name, nmm);
					}
					// The array is empty when the value part holds only semicolons, as in the main
					// example. In that case the entry stays with whatever it held before.
					if (metricsArray.length != 0) {
						// The unit is the first field with the extracted number text removed.
						// "12.5MB" gives value "12.5" and unit "MB". For "U" the value is "" and
						// the unit stays "U".
						String value = getNumbers(metricsArray[0]);
						nmm.setName(name);
						nmm.setUnit(metricsArray[0].replace(value,""));
						
						// A non-numeric reading such as "U" is stored as 0.0 instead of being
						// skipped.
						if (value.isEmpty())
							value = "0.0";
						
						try {
							// Comma decimals are converted first, so "1,5" becomes 1.5. "5..ms"
							// extracts "5..", which makes parseDouble throw. The inner catch then
							// leaves the metric with only its name and unit updated.
							nmm.setValue(Double.parseDouble(value.replace(",", ".")));
							// Thresholds need at least value;warn;crit. Because split drops
							// trailing empty fields, "5;;10" has three fields and reads crit,
							// while "5;10;" has only two and reads no thresholds at all.
							if (metricsArray.length >= 3) {
								String warn = metricsArray[1];
								String crit = metricsArray[2];
								// For a range, the upper bound is kept. "10:20" gives 20 and ":20"
								// splits into ["", "20"], giving 20. "10:" splits into only
								// ["10"], giving 10.
								if (!warn.isEmpty() && warn.contains(":")) {
									String[] warnSplit = warn.split(":");
									if (warnSplit.length == 2) {
										warn = warnSplit[1];
									} else {
										warn = warnSplit[0];
									}
								}

								if (!crit.isEmpty() && crit.contains(":")) {
									String[] critSplit = crit.split(":");
									if (critSplit.length == 2) {
										crit = critSplit[1];
									} else {
										crit = critSplit[0];
									}
								}

								String warnNumber;
								// A threshold with no digits, such as "~", leaves the warning
								// unset. The assignment inside the condition only runs when warn
								// is non-empty.
								if (!warn.isEmpty() && !(warnNumber = getNumbers(warn).replace(",", ".")).isEmpty()) { //--NOSONAR
									nmm.setWarning(Double.valueOf(warnNumber));
								}

								String critNumber;
								// Critical follows the same rule as warning: "@5:9" gives 9, and a
								// field without digits sets nothing.
								if (!crit.isEmpty() && !(critNumber = getNumbers(crit).replace(",", ".")).isEmpty()) { //--NOSONAR
									nmm.setCritical(Double.valueOf(critNumber));
								}
							}

							// Minimum and maximum are read only when all five fields are present.
							// "5;1;2;0" has four fields, so no minimum is set.
							if (metricsArray.length == 5) {
								String minNumber;
								if (!metricsArray[3].isEmpty() && !(minNumber = getNumbers(metricsArray[3]).replace(",", ".")).isEmpty()) { //--NOSONAR
									nmm.setMinimum(Double.valueOf(minNumber));
								}

								String maxNumber;
								if (!metricsArray[4].isEmpty() && !(maxNumber = getNumbers(metricsArray[4]).replace(",", ".")).isEmpty()) { //--NOSONAR
									nmm.setMaximum(Double.valueOf(maxNumber));
								}
							}

						} catch (NumberFormatException e) {
							// Number errors stop the rest of this token only. Fields set before
							// the failure stay on the metric, and the loop moves to the next
							// token.
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				// Any other failure in a token is reported with the element id, and parsing
				// continues with the following token.
				System.err.println("Error in perfdata "+data+" for element "+getId());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the first numeric run found by the pattern, or "" when there is none. The pattern's
	 * group takes one block of separators followed by digits, so "-3.5%" gives "-3.5" and "1.2.3"
	 * gives "1.2".
	 */
	private String getNumbers(String value) {
		// Declared outside the try so the error message can print it. It prints null if matcher()
		// itself threw, for example on a null value.
		Matcher m = null;
		try {
			m = p.matcher(value);
			if (m.find()) {
				// Group 1 excludes the trailing non-digit part matched by \D*, so units never
				// appear in the result.
				return m.group(1);
			}
			
			return "";
		} catch (Exception e) {
			System.err.println("Error in perfdata "+m+" "+value);
			e.printStackTrace();
			// Errors are treated like no match, so callers see "" and fall back to their
			// empty-value handling.
			return "";
		}
		
	}

	/*
	 * Getters
	 */

	public String getOutput() {
		// Null becomes "", and every 0x01 character is removed. addToXml writes output through
		// this getter, so the stored field may still hold the raw text.
		return output==null?"":output.replaceAll(String.valueOf((char) 0x01),"");
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public String getLongOutput() {
		// Same null and 0x01 handling as getOutput, applied to the long output.
		return longOutput==null?"":longOutput.replaceAll(String.valueOf((char) 0x01),"");
	}

	public void setLongOutput(String longOutput) {
		this.longOutput = longOutput;
	}


	public ZonedDateTime getLastCheck() {
		return lastCheck;
	}

	public void setLastCheck(ZonedDateTime lastCheck) {
		this.lastCheck = lastCheck;
	}

	public ZonedDateTime getLastStateChange() {
		return lastStateChange;
	}

	public void setLastStateChange(ZonedDateTime lastStateChange) {
		this.lastStateChange = lastStateChange;
	}

	public boolean isHard() {
		return hard;
	}

	public void setHard(boolean isHard) {
		this.hard = isHard;
	}

	public boolean isProblemHasBeenAcknowledged() {
		return problemHasBeenAcknowledged;
	}

	public void setProblemHasBeenAcknowledged(boolean problemHasBeenAcknowledged) {
		this.problemHasBeenAcknowledged = problemHasBeenAcknowledged;
	}

	/**
	 * @return the currentNotificationNumber
	 */
	public int getCurrentNotificationNumber() {
		return currentNotificationNumber;
	}

	/**
	 * @param currentNotificationNumber
	 *            the currentNotificationNumber to set
	 */
	public void setCurrentNotificationNumber(int currentNotificationNumber) {
		this.currentNotificationNumber = currentNotificationNumber;
	}

	/**
	 * @return the scheduledDowntimeDepth
	 */
	public boolean isScheduledDowntimeDepth() {
		return scheduledDowntimeDepth;
	}

	/**
	 * @param scheduledDowntimeDepth
	 *            the scheduledDowntimeDepth to set
	 */
	public void setScheduledDowntimeDepth(boolean scheduledDowntimeDepth) {
		this.scheduledDowntimeDepth = scheduledDowntimeDepth;
	}

	/**
	 * @return the downtime
	 */
	@JsonIgnore
	public Collection<DowntimeModel> getDowntimeValues() {
		return downtime.values();
	}

	/**
	 * @param values
	 *            Downtime Collection
	 */
	@JsonIgnore
	public void setDowntimeValues(Collection<DowntimeModel> values) {
		// Adds entries without clearing the map. Two downtimes with the same date share one key,
		// and the later one replaces the earlier.
		for (DowntimeModel value : values)
			downtime.put(value.getDate(), value);
	}

	/**
	 * Returns the live map, not a copy, so changes made by a caller are seen by this element and
	 * by addToXml.
	 */
	public ConcurrentMap<ZonedDateTime, DowntimeModel> getDowntime() {
		return downtime;
	}

	/**
	 * @return the acknowledge Collection
	 */
	@JsonIgnore
	public Collection<AcknowledgeModel> getAcknowledgeValues() {
		return acknowledge.values();
	}

	/**
	 * @param values
	 *            Acknowledge collection
	 */
	@JsonIgnore
	public void setAcknowledgeValues(Collection<AcknowledgeModel> values) {
		// Same merge rule as for downtimes: existing entries stay, and entries with the same date
		// overwrite each other.
		for (AcknowledgeModel value : values)
			acknowledge.put(value.getDate(), value);
	}

	/**
	 * Live map keyed by acknowledgement date.
	 */
	public ConcurrentMap<ZonedDateTime, AcknowledgeModel> getAcknowledge() {
		return acknowledge;
	}

	/**
	 * @return the perfdata collection
	 */
	@JsonIgnore
	public Collection<MetricModel> getPerfdataValues() {
		// A live view of the map's values. The iteration order is not the insertion order.
		return perfdata.values();
	}

	/**
	 * @param values
	 *            Perfdata collection
	 */
	@JsonIgnore
	public void setPerfdataValues(Collection<MetricModel> values) {
		// Keyed by metric name, so these entries replace any entry of the same name built by
		// parsePerfdata.
		for (MetricModel value : values)
			perfdata.put(value.getName(), value);
	}

	/**
	 * Live map shared with parsePerfdata, parseXml and addToXml.
	 */
	public ConcurrentMap<String, MetricModel> getPerfdata() {
		return perfdata;
	}

	/**
	 * @return the lastHardStateChange
	 */
	public ZonedDateTime getLastHardStateChange() {
		return lastHardStateChange;
	}

	/**
	 * @param lastHardStateChange
	 *            the lastHardStateChange to set
	 */
	public void setLastHardStateChange(ZonedDateTime lastHardStateChange) {
		this.lastHardStateChange = lastHardStateChange;
	}

	/**
	 * @return the currentState
	 */
	public int getCurrentState() {
		return currentState;
	}

	
	/**
	 * Update the element status and output if it's time to
	 */
	protected void updateStatusAndOuput() {
		// Acts only when expiration, last check and status update times are all set. lastCheck is
		// not used beyond this null test.
		if ((statusExpirationTime != null) && (lastCheck != null) && (statusUpdateTime != null)) {
			// Skipped for passive-check elements, for an expiration at or before the epoch
			// (toEpochSecond of zero or less), before the expiration instant, and once the state
			// is already 3. The last test stops repeated calls from refreshing the timestamps on
			// every pass.
			if (!passiveChecksEnabled && statusExpirationTime.toEpochSecond() > 0 && statusExpirationTime.isBefore(ZonedDateTime.now()) && currentState != 3) {
				// Each timestamp gets its own now() call, so the four values can differ slightly.
				setLastHardStateChange(ZonedDateTime.now());
				setLastCheck(ZonedDateTime.now());
				setLastStateChange(ZonedDateTime.now());
				setStatusUpdateTime(ZonedDateTime.now());
				// Without a configured expired output, the previous output and long output are
				// kept unchanged.
				if (statusExpiredOutput != null) {
					setOutput(statusExpiredOutput);
					setLongOutput("");
				}
				// The state is changed last, so the guard above sees the old state on this pass
				// and state 3 on later calls.
				setCurrentState(3);
			}
		}
	}

	/**
	 * @param currentState
	 *            the currentState to set
	 */
	public void setCurrentState(int currentState) {
		this.currentState = currentState;
	}

	public boolean isHasBeenChecked() {
		return hasBeenChecked;
	}

	public boolean isShouldBeScheduled() {
		return shouldBeScheduled;
	}

	public int getCurrentCheckAttempt() {
		return currentCheckAttempt;
	}

	public int getMaxCheckAttempts() {
		return maxCheckAttempts;
	}

	public ZonedDateTime getNextCheck() {
		return nextCheck;
	}

	public int getCheckType() {
		return checkType;
	}

	public int getLastHardState() {
		return lastHardState;
	}

	public ZonedDateTime getLastNotification() {
		return lastNotification;
	}

	public ZonedDateTime getNextNotification() {
		return nextNotification;
	}

	public boolean isNoMoreNotifications() {
		return noMoreNotifications;
	}

	public boolean isNotificationsEnabled() {
		return notificationsEnabled;
	}

	public int getAcknowledgementType() {
		return acknowledgementType;
	}

	public boolean isPassiveChecksEnabled() {
		return passiveChecksEnabled;
	}

	public boolean isActiveChecksEnabled() {
		return activeChecksEnabled;
	}

	public boolean isEventHandlerEnabled() {
		return eventHandlerEnabled;
	}

	public boolean isFlapDetectionEnabled() {
		return flapDetectionEnabled;
	}

	public boolean isFlapping() {
		return isFlapping;
	}

	public float getPercentStateChange() {
		return percentStateChange;
	}

	public float getLatency() {
		return latency;
	}

	public float getExecutionTime() {
		return executionTime;
	}

	public boolean isFailurePredictionEnabled() {
		return failurePredictionEnabled;
	}

	public boolean isProcessPerformanceData() {
		return processPerformanceData;
	}

	public String getCheckCommand() {
		return checkCommand;
	}

	public int getNormalCheckInterval() {
		return normalCheckInterval;
	}

	public int getRetryCheckInterval() {
		return retryCheckInterval;
	}

	public void setHasBeenChecked(boolean hasBeenChecked) {
		this.hasBeenChecked = hasBeenChecked;
	}

	public void setShouldBeScheduled(boolean shouldBeScheduled) {
		this.shouldBeScheduled = shouldBeScheduled;
	}

	public void setCurrentCheckAttempt(int currentCheckAttempt) {
		this.currentCheckAttempt = currentCheckAttempt;
	}

	public void setMaxCheckAttempts(int maxCheckAttempts) {
		this.maxCheckAttempts = maxCheckAttempts;
	}

	public void setNextCheck(ZonedDateTime nextCheck) {
		this.nextCheck = nextCheck;
	}

	public void setCheckType(int checkType) {
		this.checkType = checkType;
	}

	public void setLastHardState(int lastHardState) {
		this.lastHardState = lastHardState;
	}

	public void setLastNotification(ZonedDateTime lastNotification) {
		this.lastNotification = lastNotification;
	}

	public void setNextNotification(ZonedDateTime nextNotification) {
		this.nextNotification = nextNotification;
	}

	public void setNoMoreNotifications(boolean noMoreNotifications) {
		this.noMoreNotifications = noMoreNotifications;
	}

	public void setNotificationsEnabled(boolean notificationsEnabled) {
		this.notificationsEnabled = notificationsEnabled;
	}

	public void setAcknowledgementType(int acknowledgementType) {
		this.acknowledgementType = acknowledgementType;
	}

	public void setPassiveChecksEnabled(boolean passiveChecksEnabled) {
		this.passiveChecksEnabled = passiveChecksEnabled;
	}

	public void setActiveChecksEnabled(boolean activeChecksEnabled) {
		this.activeChecksEnabled = activeChecksEnabled;
	}

	public void setEventHandlerEnabled(boolean eventHandlerEnabled) {
		this.eventHandlerEnabled = eventHandlerEnabled;
	}

	public void setFlapDetectionEnabled(boolean flapDetectionEnabled) {
		this.flapDetectionEnabled = flapDetectionEnabled;
	}

	public void setFlapping(boolean isFlapping) {
		this.isFlapping = isFlapping;
	}

	public void setPercentStateChange(float percentStateChange) {
		this.percentStateChange = percentStateChange;
	}

	public void setLatency(float latency) {
		this.latency = latency;
	}

	public void setExecutionTime(float executionTime) {
		this.executionTime = executionTime;
	}

	public void setFailurePredictionEnabled(boolean failurePredictionEnabled) {
		this.failurePredictionEnabled = failurePredictionEnabled;
	}

	public void setProcessPerformanceData(boolean processPerformanceData) {
		this.processPerformanceData = processPerformanceData;
	}

	public void setCheckCommand(String checkCommand) {
		this.checkCommand = checkCommand;
	}

	public void setNormalCheckInterval(int normalCheckInterval) {
		this.normalCheckInterval = normalCheckInterval;
	}

	public void setRetryCheckInterval(int retryCheckInterval) {
		this.retryCheckInterval = retryCheckInterval;
	}

	public ZonedDateTime getStatusUpdateTime() {
		return statusUpdateTime;
	}

	public void setStatusUpdateTime(ZonedDateTime statusUpdateTime) {
		this.statusUpdateTime = statusUpdateTime;
	}

	public int getStateType() {
		return stateType;
	}

	public void setStateType(int stateType) {
		this.stateType = stateType;
	}

	/**
	 * @return the perfdataString
	 */
	@JsonIgnore
	public String getPerfdataString() {
		// Never returns null; addToXml relies on this to write the perfdata attribute.
		return perfdataString == null ? "" : perfdataString;
	}

	/**
	 * @param perfdataString
	 *            the perfdataString to set
	 */
	@JsonIgnore
	public void setPerfdataString(String perfdataString) {
		// Null is stored as "", keeping getPerfdataString and addToXml free of null cases.
		this.perfdataString = perfdataString == null ? "" : perfdataString;
	}

	/**
	 * @return the notes
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * @param notes
	 *            the notes to set
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * Fills em field by field from attributes. Boolean attributes that are missing read as false.
	 * Missing numeric or date attributes make Integer.parseInt, Double.parseDouble,
	 * Float.parseFloat or ZonedDateTime.parse throw, and the exception leaves em partly filled.
	 */
	public static void parseXml(ElementModel em, Element element) {
		em.setId(element.getAttributeValue("id"));
		em.setName(element.getAttributeValue("display_name"));
		em.setAlias(element.getAttributeValue("alias"));
		em.setHard(Boolean.parseBoolean(element.getAttributeValue("isHard")));
		
		em.setHasBeenChecked(Boolean.parseBoolean(element.getAttributeValue("has_been_checked")));
		em.setProblemHasBeenAcknowledged(Boolean.parseBoolean(element.getAttributeValue("problem_has_been_acknowledged")));
		em.setScheduledDowntimeDepth(Boolean.parseBoolean(element.getAttributeValue("scheduled_downtime_depth")));
		em.setShouldBeScheduled(Boolean.parseBoolean(element.getAttributeValue("should_be_scheduled")));
		em.setNoMoreNotifications(Boolean.parseBoolean(element.getAttributeValue("no_more_notifications")));
		em.setNotificationsEnabled(Boolean.parseBoolean(element.getAttributeValue("notifications_enabled")));
		em.setPassiveChecksEnabled(Boolean.parseBoolean(element.getAttributeValue("passive_checks_enabled")));
		em.setActiveChecksEnabled(Boolean.parseBoolean(element.getAttributeValue("active_checks_enabled")));
		em.setEventHandlerEnabled(Boolean.parseBoolean(element.getAttributeValue("event_handler_enabled")));
		em.setFlapDetectionEnabled(Boolean.parseBoolean(element.getAttributeValue("flap_detection_enabled")));
		em.setFlapping(Boolean.parseBoolean(element.getAttributeValue("is_flapping")));
		em.setFailurePredictionEnabled(Boolean.parseBoolean(element.getAttributeValue("failure_prediction_enabled")));
		em.setProcessPerformanceData(Boolean.parseBoolean(element.getAttributeValue("process_performance_data")));
		
		em.setCheckCommand(element.getAttributeValue("check_command"));
		
		// Dates must match the formatter pattern, including a numeric offset such as +0100, or
		// DateTimeParseException propagates.
		em.setLastCheck(ZonedDateTime.parse(element.getAttributeValue("last_check"), formatter));
		em.setLastStateChange(ZonedDateTime.parse(element.getAttributeValue("last_state_change"), formatter));
		em.setLastHardStateChange(ZonedDateTime.parse(element.getAttributeValue("last_hard_state_change"), formatter));
		em.setStatusUpdateTime(ZonedDateTime.parse(element.getAttributeValue("status_update_time"), formatter));
		em.setNextCheck(ZonedDateTime.parse(element.getAttributeValue("next_check"), formatter));
		em.setLastNotification(ZonedDateTime.parse(element.getAttributeValue("last_notification"), formatter));
		em.setNextNotification(ZonedDateTime.parse(element.getAttributeValue("next_notification"), formatter));
		
		em.setCurrentNotificationNumber(Integer.parseInt(element.getAttributeValue("current_notification_number")));
		em.setCurrentCheckAttempt(Integer.parseInt(element.getAttributeValue("current_check_attempt")));
		em.setMaxCheckAttempts(Integer.parseInt(element.getAttributeValue("max_check_attempts")));
		em.setCheckType(Integer.parseInt(element.getAttributeValue("check_type")));
		em.setLastHardState(Integer.parseInt(element.getAttributeValue("last_hard_state")));
		em.setAcknowledgementType(Integer.parseInt(element.getAttributeValue("acknowledgement_type")));
		em.setNormalCheckInterval(Integer.parseInt(element.getAttributeValue("normal_check_interval")));
		em.setRetryCheckInterval(Integer.parseInt(element.getAttributeValue("retry_check_interval")));
		em.setStateType(Integer.parseInt(element.getAttributeValue("state_type")));
		// Coordinates are required here, although addToXml writes -1.0 for unset ones.
		em.setLongitude(Double.parseDouble(element.getAttributeValue("longitude")));
		em.setLatitude(Double.parseDouble(element.getAttributeValue("latitude")));
		em.setElevation(Double.parseDouble(element.getAttributeValue("elevation")));

		em.setPercentStateChange(Float.parseFloat(element.getAttributeValue("percent_state_change")));
		em.setLatency(Float.parseFloat(element.getAttributeValue("latency")));
		em.setExecutionTime(Float.parseFloat(element.getAttributeValue("execution_time")));

		// Output is stored raw; the 0x01 stripping happens only when it is read through getOutput.
		em.setOutput(element.getAttributeValue("output"));
		em.setLongOutput(element.getAttributeValue("long_output"));
		em.setCurrentState(Integer.parseInt(element.getAttributeValue("current_state")));

		// Storing the raw string and parsing it are separate steps. A missing perfdata attribute
		// makes parsePerfdata throw, because its split runs outside its try block.
		em.setPerfdataString(element.getAttributeValue("perfdata"));
		em.parsePerfdata(element.getAttributeValue("perfdata"));
		// Acknowledgements go straight into the map by date, so two with equal dates keep only the
		// last one read.
		for (Element ack : element.getChildren("ndsAcknowledgement")) {
			AcknowledgeModel am = AcknowledgeModel.parseXml(ack);
			em.acknowledge.put(am.getDate(), am);
		}
		for (Element dwt : element.getChildren("ndsDowntime")) {
			DowntimeModel dm = DowntimeModel.parseXml(dwt);
			em.downtime.put(dm.getDate(), dm);
		}
		// Metric children are applied after the perfdata string. An entry with the same name
		// replaces the MetricModel just built from the string.
		for (Element metric : element.getChildren("metric")) {
			MetricModel mm = MetricModel.parseXml(metric);
			em.perfdata.put(mm.getName(), mm);
		}
	}
	
	/**
	 * Shared by parseXml and addToXml so written dates can be read back. "Z" writes offsets such
	 * as +0000, which the same pattern parses.
	 */
	static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");
	
	public void addToXml(Element xml) { 
		// Null coordinates are reset on the element itself, not only in the output, because
		// Double.toString below would fail unboxing null.
		if (longitude == null)
			longitude = -1.0;

		if (latitude == null)
			latitude = -1.0;

		if (elevation == null)
			elevation = -1.0;
		// Identity attributes come from the parent's getters; alias alone is replaced by "" when
		// null.
		xml.setAttribute("id", getId());
		xml.setAttribute("display_name", getName());
		xml.setAttribute("alias", getAlias()==null?"":getAlias());
		xml.setAttribute("isHard", Boolean.toString(hard));
		
		xml.setAttribute("has_been_checked", Boolean.toString(hasBeenChecked));
		xml.setAttribute("problem_has_been_acknowledged", Boolean.toString(problemHasBeenAcknowledged));
		xml.setAttribute("scheduled_downtime_depth", Boolean.toString(scheduledDowntimeDepth));
		xml.setAttribute("should_be_scheduled", Boolean.toString(shouldBeScheduled));
		xml.setAttribute("no_more_notifications", Boolean.toString(noMoreNotifications));
		xml.setAttribute("notifications_enabled", Boolean.toString(notificationsEnabled));
		xml.setAttribute("passive_checks_enabled", Boolean.toString(passiveChecksEnabled));
		xml.setAttribute("active_checks_enabled", Boolean.toString(activeChecksEnabled));
		xml.setAttribute("event_handler_enabled", Boolean.toString(eventHandlerEnabled));
		xml.setAttribute("flap_detection_enabled", Boolean.toString(flapDetectionEnabled));
		xml.setAttribute("is_flapping", Boolean.toString(isFlapping));
		xml.setAttribute("failure_prediction_enabled", Boolean.toString(failurePredictionEnabled));
		xml.setAttribute("process_performance_data", Boolean.toString(processPerformanceData));
		
		xml.setAttribute("check_command", checkCommand);
		
		// Each date is formatted directly, so a null date field would throw a NullPointerException
		// here.
		xml.setAttribute("last_check", lastCheck.format(formatter));
		xml.setAttribute("last_state_change", lastStateChange.format(formatter));
		xml.setAttribute("last_hard_state_change", lastHardStateChange.format(formatter));
		xml.setAttribute("status_update_time", statusUpdateTime.format(formatter));
		xml.setAttribute("next_check", nextCheck.format(formatter));
		xml.setAttribute("last_notification", lastNotification.format(formatter));
		xml.setAttribute("next_notification", nextNotification.format(formatter));
		
		xml.setAttribute("current_notification_number", Integer.toString(currentNotificationNumber));
		xml.setAttribute("current_check_attempt", Integer.toString(currentCheckAttempt));
		xml.setAttribute("max_check_attempts", Integer.toString(maxCheckAttempts));
		xml.setAttribute("check_type", Integer.toString(checkType));
		xml.setAttribute("last_hard_state", Integer.toString(lastHardState));
		xml.setAttribute("acknowledgement_type", Integer.toString(acknowledgementType));
		xml.setAttribute("normal_check_interval", Integer.toString(normalCheckInterval));
		xml.setAttribute("retry_check_interval", Integer.toString(retryCheckInterval));
		xml.setAttribute("state_type", Integer.toString(stateType));
		
		// With the resets above, these always write a number; -1.0 is written when no coordinate
		// was known.
		xml.setAttribute("longitude", Double.toString(longitude));
		xml.setAttribute("latitude", Double.toString(latitude));
		xml.setAttribute("elevation", Double.toString(elevation));
		
		xml.setAttribute("percent_state_change", Float.toString(percentStateChange));
		xml.setAttribute("latency", Float.toString(latency));
		xml.setAttribute("execution_time", Float.toString(executionTime));
		
		// Outputs are written through their getters, so null becomes "" and 0x01 characters are
		// removed.
		xml.setAttribute("output", getOutput());
		xml.setAttribute("long_output", getLongOutput());
		// State is written after the outputs; parseXml reads these three attributes in the same
		// order.
		xml.setAttribute("current_state", Integer.toString(getCurrentState()));

		// Written as the raw string; the parsed metrics follow as child elements.
		xml.setAttribute("perfdata", getPerfdataString());
		
		// Children are appended in this order: acknowledgements, downtimes, then metrics. Within
		// each group the order follows the map. A child whose toXml throws is left out with no
		// report.
		for (AcknowledgeModel nam: acknowledge.values())
			try {
				xml.addContent(nam.toXml());
			} catch (Exception e) {
			}
		for (DowntimeModel ndm: downtime.values())
			try {
				xml.addContent(ndm.toXml());
			} catch (Exception e) {
			}
		for (MetricModel nmm: perfdata.values())
			try {
				xml.addContent(nmm.toXml());
			} catch (Exception e) {
			}
	}

	public ZonedDateTime getStatusExpirationTime() {
		return statusExpirationTime;
	}

	public void setStatusExpirationTime(ZonedDateTime statusExpirationTime) {
		this.statusExpirationTime = statusExpirationTime;
	}

	public String getStatusExpiredOutput() {
		return statusExpiredOutput;
	}

	public void setStatusExpiredOutput(String statusExpiredOutput) {
		this.statusExpiredOutput = statusExpiredOutput;
	}

	/**
	 * Can return null when a caller set null; addToXml replaces null with -1.0 on its next run.
	 */
	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;		
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getElevation() {
		return elevation;
	}

	public void setElevation(Double elevation) {
		this.elevation = elevation;
	}

	/**
	 * Live map and the only access to the macros; callers add or remove entries on it directly.
	 */
	public ConcurrentMap<String, String> getOnDemandMacros() {
		return onDemandMacros;
	}
}
