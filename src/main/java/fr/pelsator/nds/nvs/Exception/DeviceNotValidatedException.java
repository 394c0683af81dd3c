/*
 * Checked exception with no extra state; every constructor forwards its message and cause
 * arguments unchanged to Exception.
 */
package fr.pelsator.nds.nvs.Exception;

public class DeviceNotValidatedException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public DeviceNotValidatedException() {
		super();
	}
	
	public DeviceNotValidatedException(String msg) {
		super(msg);
	}

	public DeviceNotValidatedException(Throwable e) {
		super(e);
	}

	public DeviceNotValidatedException(String msg, Throwable e) {
		super(msg, e);
	}
}
