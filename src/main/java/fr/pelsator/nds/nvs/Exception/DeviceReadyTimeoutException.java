/*
 * Checked exception whose four constructors delegate to Exception, so it holds only an optional
 * message and cause.
 */
package fr.pelsator.nds.nvs.Exception;

public class DeviceReadyTimeoutException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public DeviceReadyTimeoutException() {
		super();
	}
	
	public DeviceReadyTimeoutException(String msg) {
		super(msg);
	}

	public DeviceReadyTimeoutException(Throwable e) {
		super(e);
	}

	public DeviceReadyTimeoutException(String msg, Throwable e) {
		super(msg, e);
	}
}
