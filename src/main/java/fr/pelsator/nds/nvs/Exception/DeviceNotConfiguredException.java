/*
 * Checked exception that adds no behaviour; the four constructors hand any message and cause
 * straight to Exception.
 */
package fr.pelsator.nds.nvs.Exception;

public class DeviceNotConfiguredException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public DeviceNotConfiguredException() {
		super();
	}
	
	public DeviceNotConfiguredException(String msg) {
		super(msg);
	}

	public DeviceNotConfiguredException(Throwable e) {
		super(e);
	}

	public DeviceNotConfiguredException(String msg, Throwable e) {
		super(msg, e);
	}
}
