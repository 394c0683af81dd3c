/*
 * Checked exception with the four standard constructors, each delegating its message and cause
 * unchanged to Exception.
 */
package fr.pelsator.nds.nvs.Exception;

public class VersionNotCheckedException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public VersionNotCheckedException() {
		super();
	}
	
	public VersionNotCheckedException(String msg) {
		super(msg);
	}

	public VersionNotCheckedException(Throwable e) {
		super(e);
	}

	public VersionNotCheckedException(String msg, Throwable e) {
		super(msg, e);
	}
}
