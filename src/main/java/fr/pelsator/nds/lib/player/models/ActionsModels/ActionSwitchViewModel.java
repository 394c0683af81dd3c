/*
 * Action that switches view, carrying a display id under the @NDS name DISPLAY; the constructor
 * sets its type to SWITCHVIEW.
 */
package fr.pelsator.nds.lib.player.models.ActionsModels;

import fr.pelsator.nds.lib.annotations.NDS;

public class ActionSwitchViewModel extends ActionModel{
    @NDS(name = "DISPLAY")
    public int displayId = 0;

    public ActionSwitchViewModel() {
        this.setType(ActionModel.TYPE.SWITCHVIEW);
    }

    public int getDisplayId() {
        return this.displayId;
    }

    public void setDisplayId(int id) {
        this.displayId = id;
    }
}
