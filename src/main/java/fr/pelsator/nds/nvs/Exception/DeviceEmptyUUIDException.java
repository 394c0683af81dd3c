/*
 * Checked exception with no state beyond Exception; its four constructors forward an optional
 * message and cause to the superclass.
 */
package fr.pelsator.nds.nvs.Exception;

public class DeviceEmptyUUIDException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public DeviceEmptyUUIDException() {
		super();
	}
	
	public DeviceEmptyUUIDException(String msg) {
		super(msg);
	}

	public DeviceEmptyUUIDException(Throwable e) {
		super(e);
	}

	public DeviceEmptyUUIDException(String msg, Throwable e) {
		super(msg, e);
	}
}
