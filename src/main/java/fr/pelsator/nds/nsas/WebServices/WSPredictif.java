/*
 * Exposes lookups of playlist channels, event categories, indicator ids, positioning rule keys,
 * output stacks and non-linear channel data as RPC-style SOAP operations, each forwarded to the
 * PredictifServiceClient singleton. Every operation runs the same two guards in the same order:
 * first the session's logged flag, then whether the ServerController singleton exists and is
 * alive. The client is called only when both guards pass. Its array result, or a RemoteException,
 * goes back to the SOAP caller with no change made here.
 */
package fr.pelsator.nds.nsas.WebServices;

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

@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class WSPredictif extends AbstractWebService {

    @WebMethod
    public String[] getExistingPlaylistChannels() throws UserNotLoggedException, ServerNotRunningException, RemoteException, VersionNotCheckedException
    {
        // Login is checked before server state, so a caller without a session gets
        // UserNotLoggedException even while the server is down.
        if ( !logged ) throw new UserNotLoggedException();

        // The null test comes first and || short-circuits, so isAlive() is only called on an
        // existing controller; a missing controller and a stopped one both give
        // ServerNotRunningException.
        if ( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() )
            throw new ServerNotRunningException("Server not running");

        // Whatever array the client gives back, including an empty one, is returned as is.
        return PredictifServiceClient.getInstance().getExistingPlaylistChannels();
    }

    @WebMethod
    public String[] getExistingPlaylistEventCategories() throws UserNotLoggedException, ServerNotRunningException, RemoteException, VersionNotCheckedException
    {
        if ( !logged ) throw new UserNotLoggedException();

        if ( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() )
            throw new ServerNotRunningException("Server not running");

        return PredictifServiceClient.getInstance().getExistingPlaylistEventCategories();
    }

    @WebMethod
    public String[] getExistingIndicatorIds() throws UserNotLoggedException, ServerNotRunningException, RemoteException, VersionNotCheckedException
    {
        if ( !logged ) throw new UserNotLoggedException();

        if ( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() )
            throw new ServerNotRunningException("Server not running");

        return PredictifServiceClient.getInstance().getExistingIndicatorIds();
    }

    @WebMethod
    public String[] getElementPositioningRuleListKeys() throws UserNotLoggedException, ServerNotRunningException, RemoteException, VersionNotCheckedException
    {
        if ( !logged ) throw new UserNotLoggedException();

        if ( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() )
            throw new ServerNotRunningException("Server not running");

        return PredictifServiceClient.getInstance().getElementPositioningRuleListKeys();
    }

    /**
     * The only lookup here that takes an argument; ruleListId is forwarded to the client without
     * any check, so a null or unknown id reaches it unchanged.
     */
    @WebMethod
    public String[] getExistingOutputStackIds(String ruleListId) throws UserNotLoggedException, ServerNotRunningException, RemoteException, VersionNotCheckedException
    {
        if ( !logged ) throw new UserNotLoggedException();

        if ( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() )
            throw new ServerNotRunningException("Server not running");

        return PredictifServiceClient.getInstance().getExistingOutputStackIds(ruleListId);
    }

    /**
     * This method and the two non-linear lookups after it declare no VersionNotCheckedException,
     * unlike the playlist lookups above. Their guard sequence is otherwise identical.
     */
    @WebMethod
    public ChannelBean[] getExistingNonLinearChannels() throws UserNotLoggedException, ServerNotRunningException, RemoteException
    {
        if ( !logged ) throw new UserNotLoggedException();

        if ( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() )
            throw new ServerNotRunningException("Server not running");

        return PredictifServiceClient.getInstance().getExistingNonLinearChannels();
    }

    @WebMethod
    public NonLinearProgramFieldTypeBean[] getExistingNonLinearProgramFieldTypes() throws UserNotLoggedException, ServerNotRunningException, RemoteException
    {
        if ( !logged ) throw new UserNotLoggedException();

        if ( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() )
            throw new ServerNotRunningException("Server not running");

        return PredictifServiceClient.getInstance().getExistingNonLinearProgramFieldTypes();
    }

    @WebMethod
    public String[] getExistingNonLinearChannelCounters() throws UserNotLoggedException, ServerNotRunningException, RemoteException
    {
        if ( !logged ) throw new UserNotLoggedException();

        if ( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() )
            throw new ServerNotRunningException("Server not running");

        // Counter names come back as plain strings, while channels and field types above come back
        // as bean arrays serialised by the SOAP binding.
        return PredictifServiceClient.getInstance().getExistingNonLinearChannelCounters();
    }
}
