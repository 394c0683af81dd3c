package fr.pelsator.nds.player.data;

/**
 * The serial port of a display can't be opened.
 */
public class InactiveSerialDisplayControllerException extends Exception {
	private static final long serialVersionUID = 1L;

	public InactiveSerialDisplayControllerException(String message, Throwable cause) {
		super(message, cause);
	}
}
