/*
 * Serves routes under /client that either read client state held in StatusSharedMemory or look up
 * a ClientController by id and send it a command. Every command route resolves the controller
 * first and stops early when the id is unknown, answering 304 in sendMacOsxUpdate and 404
 * elsewhere. An IOException while sending becomes 304 Not Modified with nothing else returned.
 * Four routes widen access beyond ADMIN: the two read-only wireless/BLE lookups also admit
 * AIRTRACK, and the view switch and blur routes also admit STREAMDECK.
 */
package fr.pelsator.nds.nsas.WebServices.rest.server;

import fr.pelsator.nds.lib.player.models.StatusModels.ClientStatusModel;
import fr.pelsator.nds.nsas.WebServices.rest.AbstractEndpoint;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nvs.Controllers.ClientController;
import fr.pelsator.nds.nvs.Data.SharedMemories.StatusSharedMemory;

import java.io.IOException;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/client")
public class EndpointClient extends AbstractEndpoint {
	
	@Path("/getClientsStatus")
	@GET
	public Response getClientsStatus() {
		// The status map is only returned when a ServerController exists and reports itself alive;
		// otherwise the caller gets an empty 500 response.
		if (ServerController.getInstance() != null && ServerController.getInstance().isAlive()){
			Map<String, ClientStatusModel> states = StatusSharedMemory.getInstance().getClientsStatus();
	        return Response.ok(states).build();
		}
		return Response.serverError().build();
	}
	
	@Path("/sendMacOsxUpdate/{id}/{filename}")
	@GET
	public Response sendMacOsxUpdate(@PathParam("id") String id, @PathParam("filename") String filename) {
		ClientController cc = StatusSharedMemory.getInstance().getClientController(id);
		if(cc == null){
			_log.warn("UUID Error");
			// An unknown id answers 304 here, whereas the other command routes answer 404 for the
			// same case.
			return Response.notModified().build();
		}
		_log.info("Update {} with {}",id,filename);
		try {
			cc.sendUpdate( filename);
		} catch (IOException e) {
			_log.error("Can't update",e);
			return Response.notModified().build();
		}
		return Response.ok().build();
	}

	@Path("/sendWhois/{id}")
	@GET
	public Response sendWhois(@PathParam("id") String id) {
		ClientController cc = StatusSharedMemory.getInstance().getClientController(id);

		if(cc == null){
			_log.warn("UUID Error");
			// Response.status(int, String) sets the reason phrase, so the 404 carries "UUID not
			// found" instead of the default text.
			return Response.status(404, "UUID not found").build();

		}
		try {
			cc.sendCommand("whois");
		} catch (IOException e) {
			_log.error("Whoi's failed",e);
			return Response.notModified().build();
		}
		return Response.ok().build();
	}
	
	@Path("/sendLogout/{id}")
	@GET
	public Response sendLogout(@PathParam("id") String id) {
		ClientController cc = StatusSharedMemory.getInstance().getClientController(id);
		if(cc == null){
			_log.warn("UUID Error");
			return Response.status(404, "UUID not found").build();
		}
		_log.warn("Force restart on {}",id);
		// forceQuit declares no IOException, so this route has no failure branch and answers 200
		// once the controller is found.
		cc.forceQuit();
		return Response.ok().build();
	}

	@RolesAllowed({"ADMIN","AIRTRACK"})
	@Path("/getClientsWirelessLAN")
	@GET
	@Produces({ "application/json" })
	public Response getClientsWirelessLAN() {
		return Response.ok(StatusSharedMemory.getInstance().getClientsWireless()).build();
	}

	@RolesAllowed({"ADMIN","AIRTRACK"})
	@Path("/getClientsBleDevice")
	@GET
	@Produces({ "application/json" })
	public Response getClientsBleDevice() {
		return Response.ok(StatusSharedMemory.getInstance().getClientsBleDevice()).build();
	}

	@RolesAllowed({"ADMIN","STREAMDECK"})
	@Path("/switchDeviceDisplayView/{id}/{display}/{view}")
	@GET
	public Response switchDeviceDisplayView(@PathParam("id") String id, @PathParam("display") int display, @PathParam("view") int view) {
		_log.info("Request switch view for device {} on display {} and View {}",id, display, view);
		ClientController cc = StatusSharedMemory.getInstance().getClientController(id);
		if(cc == null){
			_log.warn("UUID Error");
			return Response.status(404, "UUID not found").build();
		}
		// The arguments go in view-then-display order, the reverse of their order in the path.
		cc.rcSwitchView(view,display);
		return Response.ok().build();
	}

	@RolesAllowed({"ADMIN","STREAMDECK"})
	@Path("/blurViews/{id}/{active}")
	@GET
	public Response blurViews(@PathParam("id") String id, @PathParam("active") boolean active) {
		ClientController cc = StatusSharedMemory.getInstance().getClientController(id);
		if(cc == null){
			_log.warn("UUID Error");
			return Response.status(404, "UUID not found").build();
		}
		try {
			// The boolean path segment is parsed by Boolean.valueOf, so only "true" in any case
			// blurs; for example "/blurViews/x/yes" sends UNBLURVIEWS.
			if (active)
				cc.sendCommand("BLURVIEWS");
			else
				cc.sendCommand("UNBLURVIEWS");
		} catch (IOException e) {
			_log.error("Blur view failed",e);
			return Response.notModified().build();
		}
		return Response.ok().build();
	}
}
