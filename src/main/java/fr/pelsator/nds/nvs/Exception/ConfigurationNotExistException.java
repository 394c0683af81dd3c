/*
 * Checked exception with the four standard Exception constructors, each delegating straight to the
 * superclass, so callers must catch or declare it.
 */
package fr.pelsator.nds.nvs.Exception;

public class ConfigurationNotExistException extends Exception {

	private static final long serialVersionUID = -8400387144107607497L;
	
	public ConfigurationNotExistException() {
		super();
	}
	
	public ConfigurationNotExistException(String msg) {
		super(msg);
	}

	public ConfigurationNotExistException(Throwable e) {
		super(e);
	}

	public ConfigurationNotExistException(String msg, Throwable e) {
		super(msg, e);
	}
}
