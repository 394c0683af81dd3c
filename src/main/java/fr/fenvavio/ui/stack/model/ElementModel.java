package fr.fenvavio.ui.stack.model;

/**
 * An element shown in a stack: its title, its progress (percent) and the stack holding it. When
 * the element changes stack, the one it leaves is kept as the previous parent.
 */
public class ElementModel {

	private final String id;
	private final String title;
	private volatile String parentStackId;
	private volatile String prevParentStackId;
	private volatile int progressValue;

	public ElementModel(String id, String title, String parentStackId) {
		this.id = id;
		this.title = title;
		this.parentStackId = parentStackId;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getParentStackId() {
		return parentStackId;
	}

	public String getPrevParentStackId() {
		return prevParentStackId;
	}

	public synchronized void setParentStackId(String parentStackId) {
		prevParentStackId = this.parentStackId;
		this.parentStackId = parentStackId;
	}

	public int getProgressValue() {
		return progressValue;
	}

	public void setProgressValue(int progressValue) {
		this.progressValue = progressValue;
	}
}
