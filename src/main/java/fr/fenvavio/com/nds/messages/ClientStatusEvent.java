package fr.fenvavio.com.nds.messages;

import java.io.Serializable;
import java.util.Map;

/**
 * Object sent to a status client (NAS) when the status of the players changes.
 */
public class ClientStatusEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<?, ?> clientsStatus;

	public void setClientsStatus(Map<?, ?> clientsStatus) {
		this.clientsStatus = clientsStatus;
	}
}
