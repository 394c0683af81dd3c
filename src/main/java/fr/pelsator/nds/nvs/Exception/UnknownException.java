package fr.pelsator.nds.nvs.Exception;

/**
 * Checked exception thrown to the web service callers.
 */
public class UnknownException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public UnknownException() {
		super();
	}
	
	public UnknownException(String msg) {
		super(msg);
	}

	public UnknownException(Throwable e) {
		super(e);
	}

	public UnknownException(String msg, Throwable e) {
		super(msg, e);
	}
}
