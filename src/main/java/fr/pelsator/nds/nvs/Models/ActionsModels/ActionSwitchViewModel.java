/*
 * Holds the target view and display identifiers of a switch-view action, both starting at 0, and
 * tags the action with the parent's SWITCHVIEW type on construction.
 */
package fr.pelsator.nds.nvs.Models.ActionsModels;

// Class witch describe a switch view action.

public class ActionSwitchViewModel extends fr.pelsator.nds.lib.player.models.ActionsModels.ActionModel {

	private int viewId = 0;
	private int displayId = 0;
	
	public ActionSwitchViewModel() {
		super();
		setType(TYPE.SWITCHVIEW);
	}
	
	// Getters & Setters
	
	public int getViewId() {
		return viewId;
	}
	public void setViewId(int uid) {
		this.viewId = uid;
	}
	public int getDisplayId() {
		return displayId;
	}
	public void setDisplayId(int did) {
		this.displayId = did;
	}
}
