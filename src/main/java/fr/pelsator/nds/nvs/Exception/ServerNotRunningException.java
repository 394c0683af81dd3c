/*
 * Checked exception whose four constructors hand an optional message and cause straight to the
 * Exception superclass.
 */
package fr.pelsator.nds.nvs.Exception;

public class ServerNotRunningException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public ServerNotRunningException() {
		super();
	}
	
	public ServerNotRunningException(String msg) {
		super(msg);
	}

	public ServerNotRunningException(Throwable e) {
		super(e);
	}

	public ServerNotRunningException(String msg, Throwable e) {
		super(msg, e);
	}
}
