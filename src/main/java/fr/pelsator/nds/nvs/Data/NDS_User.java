package fr.pelsator.nds.nvs.Data;

/**
 * User logged on a player; validated once the login and md5 password match a row of the user
 * table.
 */
public class NDS_User {

	private String username = "";
	private String password = "";
	private boolean validated = false;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	public boolean isValidated() {
		return validated;
	}
}
