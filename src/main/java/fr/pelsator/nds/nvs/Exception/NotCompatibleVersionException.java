/*
 * Checked exception with no behaviour beyond Exception; each of its four constructors forwards the
 * given message and cause unchanged.
 */
package fr.pelsator.nds.nvs.Exception;

public class NotCompatibleVersionException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public NotCompatibleVersionException() {
		super();
	}
	
	public NotCompatibleVersionException(String msg) {
		super(msg);
	}

	public NotCompatibleVersionException(Throwable e) {
		super(e);
	}

	public NotCompatibleVersionException(String msg, Throwable e) {
		super(msg, e);
	}
}
