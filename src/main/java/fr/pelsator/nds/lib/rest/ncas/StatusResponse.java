package fr.pelsator.nds.lib.rest.ncas;

public class StatusResponse {

	private boolean active;
	private String prefix;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
}
