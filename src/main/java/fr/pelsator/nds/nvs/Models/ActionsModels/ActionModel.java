package fr.pelsator.nds.nvs.Models.ActionsModels;

import java.util.UUID;

// Class witch describe actions.
// Goal is to have a generic model for every possible action on NVS (turn view a view, run a snmp set to another device, etc).

public abstract class ActionModel {
	public enum TYPE {
		NONE, SWITCHVIEW, REMOTE_SNMPSET, REMOTE_TELNET
	}
    /**
     * Stays NONE until a subclass constructor calls setType.
     */
    private TYPE type = TYPE.NONE;
    /**
     * Generated once per instance with no setter, so actions with identical settings still get
     * distinct ids.
     */
    private final UUID uuid = UUID.randomUUID();
    
    protected TYPE getType() {
        return type;
    }
    protected void setType(TYPE _type) {
        type = _type;
    }
    public UUID getUuid() {
        return uuid;
    }
}
