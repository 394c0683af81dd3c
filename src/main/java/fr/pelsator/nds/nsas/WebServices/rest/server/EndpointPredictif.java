/*
 * Exposes read-only JSON lookups under /predictif that forward to the shared
 * PredictifServiceClient singleton. Every lookup except hasPredictif and getNonLinearProgramFields
 * first checks that the ServerController singleton exists and that isAlive() reports true. If
 * either check fails it throws ServerNotRunningException, so the client is only queried while the
 * server runs. Results are returned exactly as the client produces them, with no filtering or
 * conversion. The JAX-RS provider serializes the arrays and beans to JSON because of the @Produces
 * annotation.
 */
package fr.pelsator.nds.nsas.WebServices.rest.server;

import fr.fenvavio.predictif.data.nonlinear.xsd.ChannelBean;
import fr.fenvavio.predictif.data.nonlinear.xsd.NonLinearProgramFieldTypeBean;
import fr.pelsator.nds.nsas.WebServices.rest.AbstractEndpoint;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nvs.Data.predictif.PredictifServiceClient;
import fr.pelsator.nds.nvs.Exception.ServerNotRunningException;
import fr.pelsator.nds.nvs.Exception.UserNotLoggedException;
import fr.pelsator.nds.nvs.Exception.VersionNotCheckedException;

import java.rmi.RemoteException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/predictif")
public class EndpointPredictif extends AbstractEndpoint {
	
	@Path("/hasPredictif")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
    public boolean hasPredictif() {
		// Reports the client's initialization flag without the running-server check, so this
		// endpoint still answers while the server is stopped.
		return PredictifServiceClient.getInstance().isInitialized();
    }
	
	@Path("/getNonLinearProgramFields")
	 @GET
	 @Produces(MediaType.APPLICATION_JSON)
	   public String getNonLinearProgramFields() {
		// Answers with a constant text and contacts neither the server controller nor the
		// predictif client.
		return "Not implemented method, please contact PELSATOR";
	  }
	
	@Path("/getExistingPlaylistChannels")
	 @GET
	 @Produces(MediaType.APPLICATION_JSON)
	   public String[] getExistingPlaylistChannels() throws UserNotLoggedException, ServerNotRunningException, RemoteException, VersionNotCheckedException {
		// The null test comes first, so isAlive() is never called on a controller that has not
		// been created. Either failure gives the caller the same ServerNotRunningException.
		if(ServerController.getInstance()==null || !ServerController.getInstance().isAlive()) {
			throw new ServerNotRunningException("Server not running");
		}
		// The client's own checked exceptions propagate to the JAX-RS layer unchanged. These are a
		// user not logged in, an unchecked version and RMI RemoteException.
		return PredictifServiceClient.getInstance().getExistingPlaylistChannels();
	  }
	
	@Path("/getExistingPlaylistEventCategories")
	 @GET
	 @Produces(MediaType.APPLICATION_JSON)
	   public String[] getExistingPlaylistEventCategories() throws UserNotLoggedException, ServerNotRunningException, RemoteException, VersionNotCheckedException {
		if(ServerController.getInstance()==null || !ServerController.getInstance().isAlive()) {
			throw new ServerNotRunningException("Server not running");
		}
		return PredictifServiceClient.getInstance().getExistingPlaylistEventCategories();
	  }
	
	
	@Path("/getExistingIndicatorIds")
	 @GET
	 @Produces(MediaType.APPLICATION_JSON)
	 	public String[] getExistingIndicatorIds() throws UserNotLoggedException, ServerNotRunningException, RemoteException, VersionNotCheckedException {
		if(ServerController.getInstance()==null || !ServerController.getInstance().isAlive()) {
			throw new ServerNotRunningException("Server not running");
		}
		return PredictifServiceClient.getInstance().getExistingIndicatorIds();
	}

	
	@Path("/getElementPositioningRuleListKeys")
	 @GET
	 @Produces(MediaType.APPLICATION_JSON)
	 	public String[] getElementPositioningRuleListKeys() throws UserNotLoggedException, ServerNotRunningException, RemoteException, VersionNotCheckedException {
		if(ServerController.getInstance()==null || !ServerController.getInstance().isAlive()) {
			throw new ServerNotRunningException("Server not running");
		}
		return PredictifServiceClient.getInstance().getElementPositioningRuleListKeys();
	} 	

	/**
	 * The {id} path segment is passed through as the rule-list identifier. For example, GET
	 * /predictif/getExistingOutputStackIds/main asks the client for the output stack ids of rule
	 * list "main".
	 */
	@Path("/getExistingOutputStackIds/{id}")
	 @GET
	 @Produces(MediaType.APPLICATION_JSON)
	   public String[] getExistingOutputStackIds(@PathParam("id") String ruleListId ) throws UserNotLoggedException, ServerNotRunningException, RemoteException, VersionNotCheckedException {
		if(ServerController.getInstance()==null || !ServerController.getInstance().isAlive()) {
			throw new ServerNotRunningException("Server not running");
		}
		return PredictifServiceClient.getInstance().getExistingOutputStackIds(ruleListId);
	  }
	
	@Path("/getExistingNonLinearChannels")
	 @GET
	 @Produces(MediaType.APPLICATION_JSON)
	 	public ChannelBean[] getExistingNonLinearChannels() throws UserNotLoggedException, ServerNotRunningException, RemoteException {
		// This lookup and the two below it do not declare VersionNotCheckedException. The client
		// calls they wrap can only surface user, server or RMI problems as checked exceptions.
		if(ServerController.getInstance()==null || !ServerController.getInstance().isAlive()) {
			throw new ServerNotRunningException("Server not running");
		}
		return PredictifServiceClient.getInstance().getExistingNonLinearChannels();
	}
	
	
	@Path("/getExistingNonLinearProgramFieldTypes")
	 @GET
	 @Produces(MediaType.APPLICATION_JSON)
	 	public NonLinearProgramFieldTypeBean[] getExistingNonLinearProgramFieldTypes() throws UserNotLoggedException, ServerNotRunningException, RemoteException {
		if(ServerController.getInstance()==null || !ServerController.getInstance().isAlive()) {
			throw new ServerNotRunningException("Server not running");
		}
		return PredictifServiceClient.getInstance().getExistingNonLinearProgramFieldTypes();
	}
	
	
	
	@Path("/getExistingNonLinearChannelCounters")
	 @GET
	 @Produces(MediaType.APPLICATION_JSON)
	 	public String[] getExistingNonLinearChannelCounters() throws UserNotLoggedException, ServerNotRunningException, RemoteException {
		if(ServerController.getInstance()==null || !ServerController.getInstance().isAlive()) {
			throw new ServerNotRunningException("Server not running");
		}
		return PredictifServiceClient.getInstance().getExistingNonLinearChannelCounters();
	}

}
