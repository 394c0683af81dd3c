/*
 * Holds one event as public fields; start, end and size begin at -1 and keep that value unless
 * deserialization or a caller sets them.
 */
package fr.pelsator.nds.lib.rest.ncas;

import fr.pelsator.nds.lib.commons.SupElementUUID;

public class Event {

	public SupElementUUID uuid;

	public long start = -1;
	public long end = -1;
	public int size = -1;

	public long ctime;

	public int status;
	public String output;

	public String notification_cmd;
	public String notification_contact;
	public int type;
	public int retry;
	public int msg_type;

}
