package fr.pelsator.nds.nvs.Exception;

/**
 * Checked exception thrown to the web service callers.
 */
public class FileNotExistException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public FileNotExistException() {
		super();
	}
	
	public FileNotExistException(String msg) {
		super(msg);
	}

	public FileNotExistException(Throwable e) {
		super(e);
	}

	public FileNotExistException(String msg, Throwable e) {
		super(msg, e);
	}
}
