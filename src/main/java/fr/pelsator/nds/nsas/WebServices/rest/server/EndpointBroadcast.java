/*
 * Exposes four POST routes under /broadcast, and each one passes the raw request body string
 * unchanged to the BroadcastSharedMemory singleton. The boolean that the shared memory returns is
 * sent back as the JSON response. No parsing, validation or server-alive check happens here, so
 * whether a message is kept or rejected is decided entirely inside the shared memory.
 */
package fr.pelsator.nds.nsas.WebServices.rest.server;

import fr.pelsator.nds.nsas.WebServices.rest.AbstractEndpoint;
import fr.pelsator.nds.nvs.Data.SharedMemories.BroadcastSharedMemory;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/broadcast")
public class EndpointBroadcast extends AbstractEndpoint {

	@Path("/postNewsSignalMessage")
	@POST
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public boolean postNewsSignalMessage(String message) {
		return BroadcastSharedMemory.getInstance().addNewsConductorMessage(message);
	}

	@Path("/postAsrunMessage")
	@POST
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public boolean postAsrunMessage(String message) {
	return BroadcastSharedMemory.getInstance().addAsrunMessage(message);
}

	@Path("/postAirspeedFileSizeUpdateMessage")
	@POST
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Boolean postAirspeedFileSizeUpdateMessage(String message) {
		return BroadcastSharedMemory.getInstance().addAirspeedFileSizeUpdateMessage(message);
	}

	@Path("/postCurrentConductorData")
	@POST
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public boolean postCurrentConductorData(String message) {
		// Calls a setter on the shared memory, where the other routes call add methods.
		return BroadcastSharedMemory.getInstance().setNewsConductorJson(message);
	}

}
