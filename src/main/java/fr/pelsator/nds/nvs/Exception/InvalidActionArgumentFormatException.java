/*
 * Checked exception built by its four constructors from an optional message and cause, both
 * forwarded as-is to Exception; it adds no fields.
 */
package fr.pelsator.nds.nvs.Exception;

public class InvalidActionArgumentFormatException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;

	public InvalidActionArgumentFormatException() {
		super();
	}
	
	public InvalidActionArgumentFormatException(String msg) {
		super(msg);
	}

	public InvalidActionArgumentFormatException(Throwable e) {
		super(e);
	}

	public InvalidActionArgumentFormatException(String msg, Throwable e) {
		super(msg, e);
	}
}
