/*
 * Holds the details of a failure as plain data: message, localized message, cause, a stack trace
 * flattened into string pairs, an error flag and a code. Nothing here fills it from a Throwable;
 * callers set each part.
 */
package fr.pelsator.nds.lib.nas.models;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExceptionModel {

	protected String message;

	protected Throwable cause;

	protected String localizedMessage;

	/**
	 * LinkedHashMap keeps entries in insertion order; getStackTrace hands out this live map, and
	 * setStackTrace swaps in whatever is passed, null included.
	 */
	protected Map<String, String> stackTrace = new LinkedHashMap<>();

	/**
	 * false until setError(true) is called.
	 */
	private boolean error;

	private String code;

	public final String getMessage() {
		return message;
	}

	public final Throwable getCause() {
		return cause;
	}

	public final String getLocalizedMessage() {
		return localizedMessage;
	}

	public final Map<String, String> getStackTrace() {
		return stackTrace;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final void setCause(Throwable cause) {
		this.cause = cause;
	}

	public final void setLocalizedMessage(String localizedMessage) {
		this.localizedMessage = localizedMessage;
	}

	public final void setStackTrace(Map<String, String> stackTraceElements) {
		this.stackTrace = stackTraceElements;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
