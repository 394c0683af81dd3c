/*
 * Carries one log entry's level, controller, message, user and version as plain strings, each
 * tagged with its key for MyAnnotation and for Jackson. Unlike LogsModel it has no id and no time,
 * and it does no parsing: every setter stores its argument as given, and every field starts null.
 */
package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LogModel {
	
	public static final String LOG_LEVEL = "level";
	public static final String LOG_CONTROLLER = "controller";
	public static final String LOG_MESSAGE = "message";
	public static final String LOG_USER = "user";
	public static final String LOG_VERSION = "version";
	
	
	/**
	 * These five key constants have the same values LogsModel uses for the same fields, so both
	 * classes write them under identical names.
	 */
	@MyAnnotation(name = LOG_LEVEL)
	protected String level;
	
	@MyAnnotation(name = LOG_CONTROLLER)
	protected String controller;
	
	@MyAnnotation(name = LOG_MESSAGE)
	protected String message;
	
	@MyAnnotation(name = LOG_USER)
	protected String user;
	
	@MyAnnotation(name = LOG_VERSION)
	protected String version;
	
	
	@JsonProperty(LOG_LEVEL)
	public final String getLevel() {
		return level;
	}
	
	@JsonProperty(LOG_CONTROLLER)
	public final String getController() {
		return controller;
	}
	
	@JsonProperty(LOG_MESSAGE)
	public final String getMessage() {
		return message;
	}
	
	@JsonProperty(LOG_USER)
	public final String getUser() {
		return user;
	}
	
	@JsonProperty(LOG_VERSION)
	public final String getVersion() {
		return version;
	}
	
    public final void setLevel(String sLevel) {
        level = sLevel;
    }

    public final void setController(String sController) {
         controller = sController;
    }
	
    public final void setMessage(String sMessage) {
        message = sMessage;
    }
    
    public final void setUser(String sUser) {
         user = sUser;
    }
    
    public final void setVersion(String sVersion) {
        version = sVersion;
    }

}
