/*
 * Accepts monitoring raw data records over SOAP and stores them through NDSCollectorUtils, against
 * the collector registered for the record's source. Both web methods check the inherited logged
 * flag and server liveness, then call one of the two static setRawDataInStore overloads. The
 * nine-argument overload derives an expiration five minutes after dateTime and delegates to the
 * ten-argument one. That overload looks up the CollectorModel in MonitoringSharedMemory and writes
 * the entry. Dates travel as strings and are parsed only when no expiration is supplied.
 */
package fr.fenvavio.nvs.WebServices;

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
	 * Returns true whenever the store call completes, so failures reach the caller only as
	 * exceptions, never as false.
	 */
	@WebMethod
	public boolean setRawData(@WebParam(name="sourceId") String SourceID,
						@WebParam(name="groupId") String GroupID,
						@WebParam(name="systemId") String SystemID,
						@WebParam(name="id") String ID,
						@WebParam(name="name") String name,
						@WebParam(name="state") int state,
						@WebParam(name="dateTime") String dateTime,
						@WebParam(name="output") String output,
						@WebParam(name="perfdata") String perfdata
	) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		if (ServerController.getInstance()!=null && ServerController.getInstance().isAlive())  {
			setRawDataInStore(
					SourceID,
					GroupID,
					SystemID,
					ID,
					name,
					state,
					dateTime,
					output,
					perfdata
			);

		}else{
			throw new ServerNotRunningException("Server not running");
		}
		return true;
	}


	/**
	 * The caller supplies expirationTime, so dateTime is never parsed on this path and both
	 * strings reach the store exactly as sent.
	 */
	@WebMethod
	public boolean setRawDataWithExpirationDate(@WebParam(name="sourceId") String SourceID,
						@WebParam(name="groupId") String GroupID,
						@WebParam(name="systemId") String SystemID,
						@WebParam(name="id") String ID,
						@WebParam(name="name") String name,
						@WebParam(name="state") int state,
						@WebParam(name="dateTime") String dateTime,
						@WebParam(name="expirationTime") String expirationTime,
						@WebParam(name="output") String output,
						@WebParam(name="perfdata") String perfdata
	) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException {
		if (!this.logged) {
			throw new UserNotLoggedException();
		}
		if (ServerController.getInstance()!=null && ServerController.getInstance().isAlive())  {
			setRawDataInStore(
					SourceID,
					GroupID,
					SystemID,
					ID,
					name,
					state,
					dateTime,
					expirationTime,
					output,
					perfdata
			);

		}else{
			throw new ServerNotRunningException("Server not running");
		}
		return true;
	}

	/**
	 * Ajoute une entrée dans le buffer de ressources, avec une expiration à dateTime + 5 minutes
	 */
	public static void setRawDataInStore(String sourceId, String groupId, String systemId, String id, String name, int state_, String dateTime, String output, String perfdata) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException{
		// One formatter both parses dateTime and formats the expiration, so the derived value
		// keeps the input's zone text. Input that does not match the pattern, such as a value
		// without a zone, makes ZonedDateTime.parse throw DateTimeParseException.
		DateTimeFormatter monFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
		ZonedDateTime ld = ZonedDateTime.parse(dateTime,monFormat);
		// Example: a dateTime of 23:58:00 in some zone gives an expiration of 00:03:00 on the next
		// day in that zone, because plusMinutes rolls the date over.
		setRawDataInStore(sourceId, groupId, systemId, id, name, state_, dateTime, ld.plusMinutes(5).format(monFormat), output, perfdata);
	}
	
	/**
	 * Ajoute une entrée dans le buffer de ressources
	 */
	public static void setRawDataInStore(String sourceId, String groupId, String systemId, String id, String name, int state_, String dateTime, String expirationDateTime, String output, String perfdata) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException{
		// Liveness is checked again here because these public static methods can be called
		// directly, without the web methods' checks.
		if (ServerController.getInstance()!=null && ServerController.getInstance().isAlive()) {
			// The collector is looked up by sourceId and passed on without a null check, so
			// NDSCollectorUtils decides what happens for an unknown source.
			final CollectorModel ncm = MonitoringSharedMemory.getInstance().getCollector(sourceId);
			NDSCollectorUtils.setRawDataInStore(
					ncm,
					sourceId,
					groupId,
					systemId,
					id,
					name,
					state_,
					dateTime,
					expirationDateTime,
					output,
					output,
					perfdata);
		} else {
			throw new ServerNotRunningException("Server not running");
		}		
	}
}
