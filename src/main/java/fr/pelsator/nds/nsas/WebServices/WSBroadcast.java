package fr.pelsator.nds.nsas.WebServices;

import fr.pelsator.nds.nvs.Data.SharedMemories.BroadcastSharedMemory;
import fr.pelsator.nds.nvs.Exception.UserNotLoggedException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class WSBroadcast extends AbstractWebService
{
	//-------------------------------------------------------------------------------------------
	//Members
	//-------------------------------------------------------------------------------------------
	 /**
	   * Set New String Json
	   * <p>
	   * Is used to set a new Json of conductor
	   * @param jsonMessage 
	   * @return	true if is posted into the broadcast memory, otherwise false if not
	   */
 @WebMethod()
	public boolean postNewsSignalMessage(@WebParam(name = "jsonMessage") String jsonMessage) throws UserNotLoggedException
	{
		if (!logged)
			throw new UserNotLoggedException();
		return BroadcastSharedMemory.getInstance().addNewsConductorMessage( jsonMessage);
	}
	/**
	   * Send Asrun message
	   * <p>
	   * Is used to set a new Json od Asrun
	   * @param jsonMessage 
	   * @return	true if is posted into the broadcast memory, otherwise false if not
	   */
 @WebMethod()
	public boolean postAsrunMessage(@WebParam(name = "jsonMessage") String jsonMessage) throws UserNotLoggedException
	{
		if (!logged)
			throw new UserNotLoggedException();
		return BroadcastSharedMemory.getInstance().addAsrunMessage( jsonMessage);
	}
 	@WebMethod()
	public Boolean postAirspeedFileSizeUpdateMessage(@WebParam(name = "jsonMessage") String jsonMessage) throws UserNotLoggedException
	{
		if (!logged)
			throw new UserNotLoggedException();
		return BroadcastSharedMemory.getInstance().addAirspeedFileSizeUpdateMessage( jsonMessage);
	}
	
	/**
	   * Send New String Json
	   * <p>
	   * Is used to set a New Json of conductor
	   * @param jsonMessage 
	   * @return	true if is posted into the broadcast memory, otherwise false if not
	   */
	@WebMethod()
	public boolean postCurrentConductorData(@WebParam(name = "jsonMessage") String jsonMessage) throws UserNotLoggedException
	{
		if (!logged)
			throw new UserNotLoggedException();
		return BroadcastSharedMemory.getInstance().setNewsConductorJson( jsonMessage);
	}

}
