/*
 * Model holding one string, tagged with the NDS key SERVERVERSION.
 */
package fr.pelsator.nds.lib.player.models;

import fr.pelsator.nds.lib.annotations.NDS;

public class IdentModel extends NdsModel {
	@NDS(name = "SERVERVERSION")
	public String type;
}
