/*
 * Abstract base for actions: each instance starts as type NONE with a random UUID fixed at
 * construction, and subclasses set their own TYPE in their constructors.
 */
package fr.pelsator.nds.lib.player.models.ActionsModels;

import fr.pelsator.nds.lib.player.models.NdsModel;

import java.util.UUID;

public abstract class ActionModel extends NdsModel {
    public enum TYPE {
        NONE,
        SWITCHVIEW,
        REMOTE_SNMPSET,
        REMOTE_TELNET
    }

    private TYPE type;
    final private UUID uuid;

    public ActionModel() {
        this.type = TYPE.NONE;
        this.uuid = UUID.randomUUID();
    }

    public ActionModel.TYPE getType() {
        return type;
    }

    public void setType(ActionModel.TYPE type) {
        this.type = type;
    }

    public UUID getUuid() {
        return this.uuid;
    }
}
