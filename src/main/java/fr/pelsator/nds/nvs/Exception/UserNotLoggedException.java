package fr.pelsator.nds.nvs.Exception;

/**
 * Checked exception thrown to the web service callers.
 */
public class UserNotLoggedException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public UserNotLoggedException() {
		super();
	}
	
	public UserNotLoggedException(String msg) {
		super(msg);
	}

	public UserNotLoggedException(Throwable e) {
		super(e);
	}

	public UserNotLoggedException(String msg, Throwable e) {
		super(msg, e);
	}
}
