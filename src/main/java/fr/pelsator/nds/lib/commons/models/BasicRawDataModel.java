package fr.pelsator.nds.lib.commons.models;

/**
 * One pushed result of a service, as read by the raw-data ingest (NDSCollectorUtils.setRawDataInStore).
 * Dates are written "yyyy-MM-dd HH:mm:ss z".
 */
public class BasicRawDataModel {
	private String sourceId;
	private String groupId;
	private String systemId;
	private String serviceId;
	private String serviceName;
	private int state;
	private String dateTime;
	private String expirationTime;
	private String expirationOutput;
	private String output;
	private String perfdata;

	public String getSourceId() {
		return sourceId;
	}
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getSystemId() {
		return systemId;
	}
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	public String getServiceId() {
		return serviceId;
	}
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getDateTime() {
		return dateTime;
	}
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
	public String getExpirationTime() {
		return expirationTime;
	}
	public void setExpirationTime(String expirationTime) {
		this.expirationTime = expirationTime;
	}
	public String getExpirationOutput() {
		return expirationOutput;
	}
	public void setExpirationOutput(String expirationOutput) {
		this.expirationOutput = expirationOutput;
	}
	public String getOutput() {
		return output;
	}
	public void setOutput(String output) {
		this.output = output;
	}
	public String getPerfdata() {
		return perfdata;
	}
	public void setPerfdata(String perfdata) {
		this.perfdata = perfdata;
	}
}
