/*
 * Lets an authenticated SOAP client push JSON text into the BroadcastSharedMemory singleton. Each
 * web method first checks the logged flag set by the inherited login, then hands the raw string to
 * one shared-memory method and returns that method's result.
 */
package fr.fenvavio.nvs.WebServices;

import fr.pelsator.nds.nvs.Data.SharedMemories.BroadcastSharedMemory;
import fr.pelsator.nds.nvs.Exception.UserNotLoggedException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)

// style RPC
public class WSBroadcast extends AbstractWebService {

    @WebMethod
    public boolean postNewsSignalMessage(@WebParam(name = "jsonMessage") String jsonMessage) throws UserNotLoggedException {
        // Every method in this class uses the same guard: without a prior login on this object the
        // call throws and nothing is stored.
        if (!this.logged) {
            throw new UserNotLoggedException();
        }
        return BroadcastSharedMemory.getInstance().addNewsConductorMessage(jsonMessage);
    }

    @WebMethod
    public boolean postAsrunMessage(@WebParam(name = "jsonMessage") String jsonMessage) throws UserNotLoggedException {
        if (!this.logged) {
            throw new UserNotLoggedException();
        }
        return BroadcastSharedMemory.getInstance().addAsrunMessage(jsonMessage);
    }

    @WebMethod
    public Boolean postAirspeedFileSizeUpdateMessage(@WebParam(name = "jsonMessage") String jsonMessage) throws UserNotLoggedException {
        if (!this.logged) {
            throw new UserNotLoggedException();
        }
        return BroadcastSharedMemory.getInstance().addAirspeedFileSizeUpdateMessage(jsonMessage);
    }

    @WebMethod
    public boolean postCurrentConductorData(@WebParam(name = "jsonMessage") String jsonMessage) throws UserNotLoggedException {
        if (!this.logged) {
            throw new UserNotLoggedException();
        }
        // Unlike the three methods above, which call add methods, this one calls a setter on the
        // shared memory.
        return BroadcastSharedMemory.getInstance().setNewsConductorJson(jsonMessage);
    }

}
