package fr.pelsator.nds.lib.player.models;

import fr.pelsator.nds.lib.annotations.NDS;

/**
 * The whole LIST attribute is held as one raw string and is not parsed here.
 */
public class ListModel extends NdsModel {
    @NDS(name = "LIST")
    public String list;
}
