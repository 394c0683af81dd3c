/*
 * Plain holder tying a display screen id and a configuration id to a screen zone.
 */
package fr.pelsator.nds.nvs.Data;

import java.awt.Rectangle;

public class DisplayViewRelation {


	public int displayScreenId = -1;

	public int configId = -1;

	public Rectangle zone = null;
	public int configIdOffset=0;

}
