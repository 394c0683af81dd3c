/*
 * Checked exception whose four constructors pass message and cause unchanged to Exception; it adds
 * no fields or behaviour of its own.
 */
package fr.pelsator.nds.nvs.Exception;

public class DeviceAddedException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public DeviceAddedException() {
		super();
	}
	
	public DeviceAddedException(String msg) {
		super(msg);
	}

	public DeviceAddedException(Throwable e) {
		super(e);
	}

	public DeviceAddedException(String msg, Throwable e) {
		super(msg, e);
	}
}
