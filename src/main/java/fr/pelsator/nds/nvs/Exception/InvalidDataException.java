package fr.pelsator.nds.nvs.Exception;

/**
 * Checked exception thrown to the web service callers.
 */
public class InvalidDataException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public InvalidDataException() {
		super();
	}
	
	public InvalidDataException(String msg) {
		super(msg);
	}

	public InvalidDataException(Throwable e) {
		super(e);
	}

	public InvalidDataException(String msg, Throwable e) {
		super(msg, e);
	}
}
