/*
 * Carries an id and a downtime id, which NcasRestClient.deleteDowntime posts as JSON to the
 * deletedowntime endpoint.
 */
package fr.pelsator.nds.lib.rest.ncas;

public class DeleteDowntimeQuery {

    private String id;
    private String downtimeId;

    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDowntimeId() {
		return downtimeId;
	}

	public void setDowntimeId(String downtimeId) {
		this.downtimeId = downtimeId;
	}

}
