/*
 * Exposes read-only lookups of the predictive service over SOAP. Each web method follows the same
 * sequence: it checks the inherited logged flag, then requires a live ServerController, then
 * forwards to the PredictifServiceClient singleton and returns that array as is. No state is held
 * here, because each call reads the login flag and both singletons afresh. Callers get
 * UserNotLoggedException before any server check, ServerNotRunningException when the controller is
 * absent or not alive, and RemoteException from the client call itself.
 */
package fr.fenvavio.nvs.WebServices;

import fr.fenvavio.predictif.data.nonlinear.xsd.ChannelBean;
import fr.fenvavio.predictif.data.nonlinear.xsd.NonLinearProgramFieldTypeBean;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nvs.Data.predictif.PredictifServiceClient;
import fr.pelsator.nds.nvs.Exception.ServerNotRunningException;
import fr.pelsator.nds.nvs.Exception.UserNotLoggedException;
import fr.pelsator.nds.nvs.Exception.VersionNotCheckedException;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import java.rmi.RemoteException;

/**
 * RPC style makes each web method one SOAP operation whose parameters and return arrays are
 * carried as message parts.
 */
@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class WSPredictif extends AbstractWebService {

	@WebMethod
	public String[] getExistingPlaylistChannels() throws UserNotLoggedException, ServerNotRunningException, RemoteException, VersionNotCheckedException {
		// The login check runs first, so a caller who is not logged in gets UserNotLoggedException
		// whatever the server state is.
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		// getInstance() is null-checked before isAlive(), so a controller that was never created
		// gives ServerNotRunningException instead of a NullPointerException.
		if (ServerController.getInstance() != null && ServerController.getInstance().isAlive()) {
			return PredictifServiceClient.getInstance().getExistingPlaylistChannels();
		} else {
			throw new ServerNotRunningException("Server not running");
		}
	}

	@WebMethod
	public String[] getExistingPlaylistEventCategories() throws UserNotLoggedException, ServerNotRunningException, RemoteException, VersionNotCheckedException {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		if (ServerController.getInstance() != null && ServerController.getInstance().isAlive()) {
			return PredictifServiceClient.getInstance().getExistingPlaylistEventCategories();
		} else {
			throw new ServerNotRunningException("Server not running");
		}
	}

	@WebMethod
	public String[] getExistingIndicatorIds() throws UserNotLoggedException, ServerNotRunningException, RemoteException, VersionNotCheckedException {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		if (ServerController.getInstance() != null && ServerController.getInstance().isAlive()) {
			return PredictifServiceClient.getInstance().getExistingIndicatorIds();
		} else {
			throw new ServerNotRunningException("Server not running");
		}
	}

	@WebMethod
	public String[] getElementPositioningRuleListKeys() throws UserNotLoggedException, ServerNotRunningException, RemoteException, VersionNotCheckedException {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		if (ServerController.getInstance() != null && ServerController.getInstance().isAlive()) {
			return PredictifServiceClient.getInstance().getElementPositioningRuleListKeys();
		} else {
			throw new ServerNotRunningException("Server not running");
		}
	}

	@WebMethod
	public String[] getExistingOutputStackIds(String ruleListId) throws UserNotLoggedException, ServerNotRunningException, RemoteException, VersionNotCheckedException {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		if (ServerController.getInstance() != null && ServerController.getInstance().isAlive()) {
			return PredictifServiceClient.getInstance().getExistingOutputStackIds(ruleListId);
		} else {
			throw new ServerNotRunningException("Server not running");
		}
	}

	/**
	 * The non-linear lookups keep the same login-then-liveness order and the same client, but
	 * their signatures do not declare VersionNotCheckedException.
	 */
	@WebMethod
	public ChannelBean[] getExistingNonLinearChannels() throws UserNotLoggedException, ServerNotRunningException, RemoteException {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		if (ServerController.getInstance() != null && ServerController.getInstance().isAlive()) {
			return PredictifServiceClient.getInstance().getExistingNonLinearChannels();
		} else {
			throw new ServerNotRunningException("Server not running");
		}
	}

	@WebMethod
	public NonLinearProgramFieldTypeBean[] getExistingNonLinearProgramFieldTypes() throws UserNotLoggedException, ServerNotRunningException, RemoteException {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		if (ServerController.getInstance() != null && ServerController.getInstance().isAlive()) {
			return PredictifServiceClient.getInstance().getExistingNonLinearProgramFieldTypes();
		} else {
			throw new ServerNotRunningException("Server not running");
		}
	}

	@WebMethod
	public String[] getExistingNonLinearChannelCounters() throws UserNotLoggedException, ServerNotRunningException, RemoteException {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		if (ServerController.getInstance() != null && ServerController.getInstance().isAlive()) {
			return PredictifServiceClient.getInstance().getExistingNonLinearChannelCounters();
		} else {
			throw new ServerNotRunningException("Server not running");
		}
	}
}
