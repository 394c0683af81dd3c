/*
 * Checked exception with the four standard constructors, each passing its message and cause
 * directly to Exception.
 */
package fr.pelsator.nds.nvs.Exception;

public class DeviceRestartException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public DeviceRestartException() {
		super();
	}
	
	public DeviceRestartException(String msg) {
		super(msg);
	}

	public DeviceRestartException(Throwable e) {
		super(e);
	}

	public DeviceRestartException(String msg, Throwable e) {
		super(msg, e);
	}
}
