package fr.fenvavio.com.nds.messages;

import java.io.Serializable;

/**
 * Object sent each second to a status client (NAS) to keep its session alive.
 */
public class HeartBeatEvent implements Serializable {

	private static final long serialVersionUID = 1L;
}
