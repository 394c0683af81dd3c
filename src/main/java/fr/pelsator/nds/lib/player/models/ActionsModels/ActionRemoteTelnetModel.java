package fr.pelsator.nds.lib.player.models.ActionsModels;

/**
 * Telnet action of a rectangle ("remote_telnet"). The server does not run it yet.
 */
public class ActionRemoteTelnetModel extends ActionModel {

    public ActionRemoteTelnetModel(String arg) {
        this.setType(ActionModel.TYPE.REMOTE_TELNET);
    }
}
