package fr.fenvavio.com.centreon;

/**
 * A CLAPI command that could not run or that CLAPI refused; the message holds CLAPI's output.
 */
public class CentreonCLAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	public CentreonCLAPIException(String message) {
		super(message);
	}

	public CentreonCLAPIException(String message, Throwable cause) {
		super(message, cause);
	}
}
