/*
 * Checked exception carrying only an optional message and cause, each of its four constructors
 * forwarding directly to the matching Exception constructor.
 */
package fr.pelsator.nds.nvs.Exception;

public class DeviceAlreadyConnectedException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public DeviceAlreadyConnectedException() {
		super();
	}
	
	public DeviceAlreadyConnectedException(String msg) {
		super(msg);
	}

	public DeviceAlreadyConnectedException(Throwable e) {
		super(e);
	}

	public DeviceAlreadyConnectedException(String msg, Throwable e) {
		super(msg, e);
	}
}
