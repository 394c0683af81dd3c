/*
 * Checked exception whose constructors pass an optional message and cause to Exception without
 * adding any state.
 */
package fr.pelsator.nds.nvs.Exception;

public class InvalidLicenceException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public InvalidLicenceException() {
		super();
	}
	
	public InvalidLicenceException(String s) {
		super(s);
	}

	public InvalidLicenceException(Throwable e) {
		super(e);
	}

	public InvalidLicenceException(String s, Throwable e) {
		super(s, e);
	}
}
