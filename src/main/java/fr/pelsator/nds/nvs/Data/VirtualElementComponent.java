package fr.pelsator.nds.nvs.Data;

/**
 * One element of a virtual element equation: the uuid of a supervised element, or of another
 * virtual element.
 */
public class VirtualElementComponent {

	private String uuid = "";
	private boolean virtualElement = false;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isVirtualElement() {
		return virtualElement;
	}

	public void setVirtualElement(boolean virtualElement) {
		this.virtualElement = virtualElement;
	}
}
