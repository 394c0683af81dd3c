/*
 * Builds and parses text identifiers for monitored elements, shaped collector-instance-kind-name
 * with optional -Svc- and -Metric- parts. The part constructors work in one direction: they join
 * the pieces into uuid and choose the type from which optional pieces are non-null. The String
 * constructor works in the other: it tries four regular expressions in a fixed order and fills the
 * fields from the first that matches. Only that constructor sets valid to true. compareTo and
 * toString use nothing but the uuid text.
 */
package fr.pelsator.nds.lib.commons;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class utilisée pour représenter un UUID d'une donnée externe dans ED-NDS.
 * <BR>
 * Format : {collectorName}-{collectorInstance}-{type}-{name}[-Svc-{serviceName}[-Metric-{metricName}]]
 * <BR>
 * Exemple:
 * <BR>
 * Hostgroup[0] : Centreon-23-Hostgroup-hg_win
 *
 *
 */
public class SupElementUUID implements Comparable<SupElementUUID> {
	/**
	 * UNKNOWN remains the type for the no-argument and two-argument constructors and for any text
	 * that no pattern matches.
	 */
	public enum SupType {
		UNKNOWN,
		SERVICE,
		HOST,
		HOSTGROUP,
		METRIC
	};

	private String collectorName = null;
	private String collectorInstance = null;
	private String name = null;
	private String serviceName = null;
	private String metricName = null;	//Contient la dernière chaine du uuid
	private SupType type = SupType.UNKNOWN;

	private String uuid;
	
	private boolean valid = false;
	@JsonIgnore
	public boolean isHost() {
		// Only name and serviceName are read, so a hostgroup also counts as a host:
		// "Centreon-23-Hostgroup-hg_win" has name hg_win and no service, which gives true.
		return name != null && (serviceName == null || serviceName.isEmpty());
	}
	@JsonIgnore
	public boolean isService() {
		return name != null && serviceName != null && !serviceName.isEmpty();
	}
	
	public SupElementUUID(String collectorName, String collectorInstance) {
		super();
		this.collectorName = collectorName;
		this.collectorInstance = collectorInstance;
		this.name = null;
		this.serviceName = null;
		this.uuid = collectorName + "-" + collectorInstance;
	}

	public SupElementUUID(String collectorName, String collectorInstance, String hostgroup) {
		super();
		this.collectorName = collectorName;
		this.collectorInstance = collectorInstance;
		this.name = hostgroup;
		this.serviceName = null;
		uuid = collectorName + "-" + collectorInstance + "-Hostgroup-" + hostgroup;
		type = SupType.HOSTGROUP;
	}

	public SupElementUUID(String collectorName, String collectorInstance, String name, String serviceName) {
		super();
		this.collectorName = collectorName;
		this.collectorInstance = collectorInstance;
		this.name = name;
		this.serviceName = serviceName;
		// A null serviceName gives a host. An empty one still gives a SERVICE uuid ending in
		// "-Svc-", and isService returns false for it.
		if(serviceName != null) { //SUPPOSE QU'ON EST SUR UN SERVICE
			uuid = collectorName + "-" + collectorInstance + "-Host-" + name + "-Svc-" + serviceName;
			type = SupType.SERVICE;
		} else {
			uuid = collectorName + "-" + collectorInstance + "-Host-" + name;
			type = SupType.HOST;
		}
	}
	
	public SupElementUUID(String collectorName, String collectorInstance, String name, String serviceName, String metricName) {
		super();
		this.collectorName = collectorName;
		this.collectorInstance = collectorInstance;
		this.name = name;
		this.serviceName = serviceName;
		this.metricName = metricName;
		if(metricName != null) { //SUPPOSE QU'ON EST SUR une metrique
			uuid = collectorName + "-" + collectorInstance + "-Host-" + name + "-Svc-" + serviceName + "-Metric-" + metricName;
			type = SupType.METRIC;
		} else if(serviceName != null) { //SUPPOSE QU'ON EST SUR UN SERVICE
			uuid = collectorName + "-" + collectorInstance + "-Host-" + name + "-Svc-" + serviceName;
			type = SupType.SERVICE;
		} else {
			uuid = collectorName + "-" + collectorInstance + "-Host-" + name;
			type = SupType.HOST;
		}
	}
	
	/**
	 * The greedy first group leaves group 2 as the last -digits- run before the kind, so dashes
	 * inside a collector name survive. The tempered tokens ((?!-Svc-).)* and ((?!-Metric-).)* stop
	 * the host and service patterns from matching longer forms. For example,
	 * "C-23-Host-srv-Svc-cpu" fails regexHost and matches regexService with name srv and service
	 * cpu. Adding "-Metric-load" makes regexService fail and regexMetric match.
	 */
	static final Pattern regexHostGroup = Pattern.compile("^(.*)-([0-9]*)-Hostgroup-(.*)$");
	static final Pattern regexHost = Pattern.compile("^(.*)-([0-9]*)-Host-(((?!-Svc-).)*)$");
	static final Pattern regexService = Pattern.compile("^(.*)-([0-9]*)-Host-(.*)-Svc-(((?!-Metric-).)*)$");
	static final Pattern regexMetric = Pattern.compile("^(.*)-([0-9]*)-Host-(.*)-Svc-(.*)-Metric-(.*)$");

	public SupElementUUID() {}
	
	/**
	 * A null argument makes matcher throw NullPointerException. When no pattern matches, uuid is
	 * kept, type stays UNKNOWN, valid stays false and the parts stay null.
	 */
	public SupElementUUID(String uuid) {
		this.uuid = uuid;
		Matcher m = regexHostGroup.matcher(uuid);
		if(m.find()) {
			type = SupType.HOSTGROUP;
			collectorName = m.group(1);
			collectorInstance = m.group(2);
			name = m.group(3);
			valid = true;
			return;
		}
		m = regexHost.matcher(uuid);
		if(m.find()) {
			type = SupType.HOST;
			collectorName = m.group(1);
			collectorInstance = m.group(2);
			name = m.group(3);
			valid = true;
			return;
		}
		m = regexService.matcher(uuid);
		if(m.find()) {
			type = SupType.SERVICE;
			collectorName = m.group(1);
			collectorInstance = m.group(2);
			name = m.group(3);
			serviceName = m.group(4);
			valid = true;
			return;
		}
		m = regexMetric.matcher(uuid);
		if(m.find()) {
			type = SupType.METRIC;
			collectorName = m.group(1);
			collectorInstance = m.group(2);
			name = m.group(3);
			serviceName = m.group(4);
			metricName = m.group(5);
			valid = true;
			return;
		}
	}
	public String getCollectorName() {
		return collectorName;
	}
	public String getCollectorInstance() {
		return collectorInstance;
	}
	public String getName() {
		return name;
	}
	public String getServiceName() {
		return serviceName;
	}
	public SupType getType() {
		return type;
	}
	public String getUuid() {
		return uuid;
	}
	@JsonIgnore
	public String getHostUuid() {
		// Rebuilt from the fields whatever the type. For a service or metric this drops the
		// suffixes, and for a hostgroup it gives a -Host- form of the group's name.
		return collectorName + "-" + collectorInstance + "-Host-" + name;
	}
	@JsonIgnore
	public String getInstanceUuid() {
		return  collectorName + "-" + collectorInstance;
	}
	@Override
	public int compareTo(SupElementUUID o) {
		// Uses plain String ordering of uuid, so the collector name sorts first. An instance from
		// the no-argument constructor has a null uuid and makes this throw.
		return this.getUuid().compareTo(o.getUuid());
	}
	@Override
	public String toString() {
		return uuid;
	}
	public boolean isValid() {
		return valid;
	}
	public String getMetricName() {
		return metricName;
	}
	
	
}
