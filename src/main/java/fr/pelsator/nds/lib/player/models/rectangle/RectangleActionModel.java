/*
 * Describes one action offered on a rectangle by label, type and argument. For the types
 * remote_snmpset and remote_telnet it also builds the matching ActionModel from the argument; any
 * other type leaves actionModel null and relies on the raw arg.
 */
package fr.pelsator.nds.lib.player.models.rectangle;

import fr.pelsator.nds.lib.player.models.ActionsModels.ActionModel;
import fr.pelsator.nds.lib.player.models.ActionsModels.ActionRemoteSnmpSetModel;
import fr.pelsator.nds.lib.player.models.ActionsModels.ActionRemoteTelnetModel;

public class RectangleActionModel {
    private final String type;
    private final String name;
    private final String arg;
    private ActionModel actionModel = null;

    public RectangleActionModel(String name, String type, String arg) {
        this.name = name;
        this.type = type;
        this.arg = arg;
        // Switching on a null type throws NullPointerException. RectangleModel catches and logs
        // failures from this constructor.
        switch (type) {
            case "remote_snmpset":
                actionModel = new ActionRemoteSnmpSetModel(arg);
                break;
            case "remote_telnet":
                actionModel = new ActionRemoteTelnetModel(arg);
                break;
            default:
                break;
        }
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getArg() {
        return arg;
    }

    public ActionModel getActionModel() {
        return actionModel;
    }
}
