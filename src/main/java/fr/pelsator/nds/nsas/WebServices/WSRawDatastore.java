/*
 * Stores raw status records made of source, group, system, id, name, state, time, output and
 * perfdata. Each record is keyed to the collector model for its source. The two web methods check
 * login and server liveness, then call the static setRawDataInStore overloads. The nine-field
 * overload derives an expiration time and delegates to the ten-field one. That one re-checks the
 * server, fetches the collector for SourceID from MonitoringSharedMemory and hands everything to
 * NDSCollectorUtils. The static overloads do not check login.
 */
package fr.pelsator.nds.nsas.WebServices;

import fr.pelsator.nds.lib.commons.NDSCollectorUtils;
import fr.pelsator.nds.lib.ncas.models.CollectorModel;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nvs.Data.SharedMemories.MonitoringSharedMemory;
import fr.pelsator.nds.nvs.Exception.ServerNotRunningException;
import fr.pelsator.nds.nvs.Exception.UserNotLoggedException;
import fr.pelsator.nds.nvs.Exception.VersionNotCheckedException;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class WSRawDatastore extends AbstractWebService {

	 /**
	  * Returns true whenever the store call returns normally. Failures reach the caller as
	  * exceptions instead, for example a DateTimeParseException from a malformed dateTime.
	  */
	 @WebMethod
    public boolean setRawData( @WebParam(name="sourceId")String SourceID , @WebParam(name="groupId") String GroupID , @WebParam(name="systemId")String SystemID , @WebParam(name="id") String ID , @WebParam(name="name") String name , 
                                @WebParam(name="state") int state , @WebParam(name="dateTime") String dateTime , @WebParam(name="output") String output , @WebParam(name="perfdata") String perfdata ) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
        
        if ( !logged ) throw new UserNotLoggedException();    
    
        if ( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() )
           throw new ServerNotRunningException("Server not running");
    
        setRawDataInStore(SourceID, GroupID, SystemID, ID, name, state, dateTime, output, perfdata);
        return true;
    }


    /**
     * expirationTime is not parsed in this class; the text goes straight through to the ten-field
     * overload.
     */
    @WebMethod
    public boolean setRawDataWithExpirationDate( @WebParam(name="sourceId")String SourceID , @WebParam(name="groupId") String GroupID ,
                                     @WebParam(name="systemId")String SystemID , @WebParam(name="id") String ID , @WebParam(name="name") String name ,
                                     @WebParam(name="state") int state , @WebParam(name="dateTime") String dateTime,
                                     @WebParam(name="expirationTime") String expirationTime ,
                                     @WebParam(name="output") String output , @WebParam(name="perfdata") String perfdata ) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {

        if ( !logged ) throw new UserNotLoggedException();    

        if ( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() )
            throw new ServerNotRunningException("Server not running");

        setRawDataInStore(SourceID, GroupID, SystemID, ID, name, state, dateTime, expirationTime, output, perfdata);
        return true;
    }

    // Expiration defaults to five minutes after the given date
    public static void setRawDataInStore( String SourceID , String GroupID , String SystemID , String ID , String name ,
                                           int state , String dateTime , String output , String perfdata ) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
        // The pattern needs a zone after the seconds, as in "10:15:00 UTC" after the date. The
        // derived expiration is written back with this same pattern, so both strings share one
        // format.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
        // A string that does not match throws DateTimeParseException here, before anything reaches
        // the store.
        ZonedDateTime ld = ZonedDateTime.parse(dateTime, formatter);
        // plusMinutes works on the zoned value, so the time can roll into the next day: 23:58:00
        // becomes 00:03:00. The caller's original dateTime string is stored as given, not
        // reformatted.
        setRawDataInStore(SourceID, GroupID, SystemID, ID, name, state, dateTime, ld.plusMinutes(5L).format(formatter), output, perfdata);
    }

    public static void setRawDataInStore( String SourceID , String GroupID , String SystemID , String ID , String name ,
                                          int state , String dateTime , String expirationDateTime , String output , String perfdata ) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
        
        // The liveness check is repeated because this public static method can be reached without
        // going through the web methods' guards.
        if ( ServerController.getInstance() == null || !ServerController.getInstance().isAlive() ) 
            throw new ServerNotRunningException("Server not running");
        
        // The collector is looked up only by SourceID. Whatever comes back is passed on without a
        // check.
        CollectorModel ncm = MonitoringSharedMemory.getInstance().getCollector(SourceID);

        NDSCollectorUtils.setRawDataInStore(ncm, SourceID, GroupID, SystemID, ID, name, state, dateTime, expirationDateTime, output, output, perfdata);
    }
    
}
