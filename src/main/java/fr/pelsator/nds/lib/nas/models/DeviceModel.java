/*
 * Device record whose stored fields carry MyAnnotation column names and whose getters carry JSON
 * keys, both taken from the same constant strings, with change tracking inherited from
 * ChangeModel. The setters only store values and never touch the inherited change flag, so callers
 * must set it themselves. The two date setters parse JDBC timestamp text and keep only a display
 * string made with the shared formatter from Global, or "???" when parsing fails. deviceValid and
 * deviceHidden are integers, read as booleans through isDeviceValid and isDeviceHidden.
 */
package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public class DeviceModel extends ChangeModel {
	
	/**
	 * A constant used both in MyAnnotation and in JsonProperty ties the stored column name to the
	 * JSON key, so changing it renames both.
	 */
	public static final String DEVICE_NAME = "device_name";
	public static final String DEVICE_UUID = "device_uuid";
	public static final String DEVICE_TOKEN = "device_token";
	public static final String DEVICE_TYPE = "device_type";
	public static final String DEVICE_COMMENT = "device_comment";
	public static final String DEVICE_INFO = "device_info";
	public static final String DEVICE_WEEK_PROGRAM = "device_display_week_program";
	public static final String DEVICE_CREATION_DATE = "device_creation_date";
	public static final String DEVICE_CONNECTION_DATE = "device_connection_date";
	public static final String DEVICE_VALIDATE = "device_valid";
	public static final String DEVICE_HIDDEN = "device_hidden";
	
	@MyAnnotation(name=DeviceModel.DEVICE_NAME)
	protected String deviceName;
	@MyAnnotation(name=DeviceModel.DEVICE_HIDDEN)
	protected int deviceHidden;
	@MyAnnotation(name=DeviceModel.DEVICE_TOKEN)
	protected String deviceToken;
	@MyAnnotation(name=DeviceModel.DEVICE_COMMENT)
	protected String deviceComment="";
	@MyAnnotation(name=DeviceModel.DEVICE_INFO)
	protected String deviceInfo="";
	@MyAnnotation(name=DeviceModel.DEVICE_UUID)
	protected String deviceUUID="";
	@MyAnnotation(name=DeviceModel.DEVICE_TYPE)
	protected String deviceType="";
	/**
	 * Starts at -1, not 0, until setDeviceDisplayWeekProgram stores a value.
	 */
	@MyAnnotation(name=DeviceModel.DEVICE_WEEK_PROGRAM)
	protected int deviceDisplayWeekProgram=-1;
	@MyAnnotation(name=DeviceModel.DEVICE_VALIDATE)
	protected int deviceValid;
	
	
	/**
	 * These fields carry no MyAnnotation, unlike those above. The two date strings hold display
	 * text already formatted by the date setters, and each stays null until its setter runs.
	 */
	protected boolean deviceOnline;
	protected String deviceCreationDateFormat;
	protected String deviceConnexionDateFormat;

	protected boolean isMac;

	@JsonProperty(DEVICE_NAME)
	public String getDeviceName() {
		return deviceName;
	}

	@JsonProperty(DEVICE_HIDDEN)
	public int getDeviceHidden() {
		return deviceHidden;
	}

	@JsonProperty(DEVICE_VALIDATE)
	public int getDeviceValid() {
		return deviceValid;
	}

	@JsonProperty(DEVICE_COMMENT)
	public String getDeviceComment() {
		return deviceComment;
	}

	@JsonProperty(DEVICE_INFO)
	public String getDeviceInfo() {
		return deviceInfo;
	}

	@JsonProperty(DEVICE_UUID)
	public String getDeviceUUID() {
		return deviceUUID;
	}


	@JsonProperty(DEVICE_TYPE)
	public String getDeviceType() {
		return deviceType;
	}

	@JsonProperty(DEVICE_WEEK_PROGRAM)
	public int getDeviceDisplayWeekProgram() {
		return deviceDisplayWeekProgram;
	}

	public String getDeviceCreationDate() {
		return deviceCreationDateFormat;
	}

	public String getDeviceConnexionDate() {
		return deviceConnexionDateFormat;
	}
	public String getDeviceToken() {
		return deviceToken;
	}

	public boolean isDeviceOnLine() {
		return deviceOnline;
	}

	public final void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}

	public final void setDeviceHidden(int deviceHidden)
	{
		this.deviceHidden = deviceHidden;
	}

	public final void setDeviceValid(int deviceValid)
	{
		this.deviceValid = deviceValid;
	}

	public final void setDeviceComment(String deviceComment)
	{
		this.deviceComment = deviceComment;
	}

	public final void setDeviceInfo(String deviceInfo)
	{
		this.deviceInfo = deviceInfo;
	}

	public final void setDeviceUUID(String deviceUUID)
	{
		this.deviceUUID = deviceUUID;
	}

	public final void setDeviceType(String deviceType)
	{
		this.deviceType = deviceType;
	}

	public final void setDeviceDisplayWeekProgram(int deviceDisplayWeekProgram)
	{
		this.deviceDisplayWeekProgram = deviceDisplayWeekProgram;
	}

	/**
	 * Timestamp.valueOf reads the text in the system time zone, and ofInstant converts back with
	 * ZoneId.systemDefault, so the formatted wall-clock fields match the input text.
	 */
	public final void setDeviceCreationDate(String time )
	{
		// Timestamp.valueOf expects the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...]. Other text
		// or null gives no date and the "???" text.
		Timestamp date = parseTimestamp(time);
		if (null!=date)
		{
			this.deviceCreationDateFormat = LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault()).format(Global.getDatetimeformatter());
		}
		else
			this.deviceCreationDateFormat="???";
	}

	/**
	 * Turns null or malformed text into null by catching the IllegalArgumentException from
	 * valueOf, so neither date setter can throw on bad input.
	 */
	static Timestamp parseTimestamp(String time)
	{
		if (null==time)
			return null;
		try
		{
			return Timestamp.valueOf(time);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	/**
	 * Works like setDeviceCreationDate and uses the same formatter, so both date strings share one
	 * display format.
	 */
	public final void setDeviceConnexionDate(String time )
	{
		Timestamp date = parseTimestamp(time);
		if (null!=date)
		{
			this.deviceConnexionDateFormat = LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault()).format(Global.getDatetimeformatter());
		}
		else
			this.deviceConnexionDateFormat="???";
	}

	public final void setDeviceToken(String deviceToken)
	{
		this.deviceToken = deviceToken;
	}

	public final void setDeviceOnline(boolean deviceOnline)
	{
		this.deviceOnline = deviceOnline;
	}

	public final boolean isDeviceValid()
	{
		// Only exactly 1 counts as valid; 0, -1 and 2 all give false.
		return ((this.getDeviceValid()==1)?true:false);
	}

	public final boolean isDeviceHidden()
	{
		// Only exactly 1 counts as hidden; any other integer gives false.
		return ((this.getDeviceHidden()==1)?true:false);
	}
	

	public boolean isMac() {
		return isMac;
	}

	public void setMac(boolean isMac) {
		this.isMac = isMac;
	}
	

	
}
