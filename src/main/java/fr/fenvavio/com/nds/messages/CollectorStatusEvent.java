package fr.fenvavio.com.nds.messages;

import java.io.Serializable;
import java.util.Map;

/**
 * Object sent to a status client (NAS) when the status of the collectors changes.
 */
public class CollectorStatusEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<?, ?> collectorsStatus;

	public void setCollectorsStatus(Map<?, ?> collectorsStatus) {
		this.collectorsStatus = collectorsStatus;
	}
}
