package fr.pelsator.nds.lib.player.models;

import fr.pelsator.nds.lib.annotations.NDS;

/**
 * Holds a message type, empty by default, and a valid flag, false by default.
 */
public class SessionModel extends NdsModel {

    @NDS(name = "MESSAGETYPE")
    public String messageType = "";

    @NDS(name = "VALID")
    public boolean valid = false;

}
