/*
 * Checked exception adding no state; its constructors forward any message and cause directly to
 * the matching Exception constructor.
 */
package fr.pelsator.nds.nvs.Exception;

public class UnsupportedClientException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public UnsupportedClientException() {
		super();
	}
	
	public UnsupportedClientException(String msg) {
		super(msg);
	}

	public UnsupportedClientException(Throwable e) {
		super(e);
	}

	public UnsupportedClientException(String msg, Throwable e) {
		super(msg, e);
	}
}
