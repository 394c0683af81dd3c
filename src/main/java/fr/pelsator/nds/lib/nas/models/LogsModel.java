/*
 * Holds one stored log row, including an id and a time, with every text field starting empty
 * rather than null. The time setter turns the incoming text into a Timestamp kept in mdate and a
 * display string kept in time, so both change together when parsing succeeds. The getter and
 * setter for mdate copy the Timestamp, so callers never share the instance held here.
 */
package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public class LogsModel {
	
	public static final String LOG_ID = "log_id";
	public static final String LOG_USER = "user";
	public static final String LOG_LEVEL = "level";
	public static final String LOG_MESSAGE = "message";
	public static final String LOG_CONTROLLER = "controller";
	public static final String LOG_VERSION = "version";
	public static final String LOG_TIME = "time";
	
	
	@MyAnnotation(name = LOG_ID)
	protected String logId = "";
	
	@MyAnnotation(name = LOG_LEVEL)
	protected String level = "";
	
	@MyAnnotation(name = LOG_MESSAGE)
	protected String message = "";
	
	@MyAnnotation(name = LOG_TIME)
	protected String time = "";
	
	@MyAnnotation(name = LOG_USER)
	protected String user = "";
	
	@MyAnnotation(name = LOG_CONTROLLER)
	protected String controller = "";
	
	@MyAnnotation(name = LOG_VERSION)
	protected String version = "";
	
	/**
	 * Parsed form of time; it stays null until setTime succeeds or setMdate is called.
	 */
	private Timestamp mdate;
	
	
	@JsonProperty(LOG_ID)
	public final String  getLogId() {
		return logId;
	}
	
	@JsonProperty(LOG_LEVEL)
	public final String getLevel() {
		return level;
	}
	
	@JsonProperty(LOG_MESSAGE)
	public final String getMessage() {
		return message;
	}
	
	@JsonProperty(LOG_TIME)
	public final String getTime() {
		return time;
	}
	
	@JsonProperty(LOG_USER)
	public final String getUser() {
		return user;
	}
	
	@JsonProperty(LOG_CONTROLLER)
	public final String getController() {
		return controller;
	}
	
	@JsonProperty(LOG_VERSION)
	public final String getVersion() {
		return version;
	}
	
    public final void setLogId(String sLogId) {
        logId = sLogId;
    }
	
    public final void setLevel(String sLevel) {
        level = sLevel;
    }

    public final void setMessage(String sMessage) {
        message = sMessage;
    }
    
    public final void setTime(String sTime) {
    	// Timestamp.valueOf needs the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...]. Other text
    	// or null gives no date and the "???" text.
    	Timestamp time = DeviceModel.parseTimestamp(sTime);
    	if(null != time)
    	{
	        this.setMdate((Timestamp)time.clone());
	        // The millisecond instant is converted to the JVM's default zone before formatting, so
	        // the same row can render differently on hosts set to other zones.
	        this.time = LocalDateTime.ofInstant(Instant.ofEpochMilli(time.getTime()), ZoneId.systemDefault()).format(Global.getDatetimeformatter()); 
    	}
    	else
    	{
    		// On failure only the display text changes; mdate keeps whatever value it held before.
    		this.time = "???";
    	}
    }

    public final void setUser(String sUser) {
         user = sUser;
    }
	
    public final void setController(String sController) {
    	controller = sController;
    }

    public final void setVersion(String sVersion) {
        version = sVersion;
   }
    
    public Timestamp getMdate() {
		return (Timestamp)mdate.clone();
	}

	public void setMdate(Timestamp mdate) {
		// Copying on the way in keeps a later change to the caller's Timestamp from altering this
		// model.
		this.mdate = (Timestamp)mdate.clone();
	}

}
