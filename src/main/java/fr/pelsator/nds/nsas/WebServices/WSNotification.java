/*
 * Sends Apple push notifications and SMS messages for logged-in SOAP clients. Push methods build a
 * `DbDevice` per call from the `ServerController`'s SQL data source, read device tokens with it,
 * and hand them to `ApplePushNotificationService`. `sendPushToAll` and
 * `sendPushForSupervisedElementUuid` send on a new thread and return true once it starts.
 * `sendPushToDevice` sends inline and reports the outcome. SMS methods call `FoxBoxSMS` directly
 * and turn an `IOException` into false.
 */
package fr.pelsator.nds.nsas.WebServices;

import fr.fenvavio.com.push.ApplePushNotificationService;
import fr.fenvavio.com.sms.FoxBoxSMS;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nvs.Exception.ServerNotRunningException;
import fr.pelsator.nds.nvs.Exception.UnknownException;
import fr.pelsator.nds.nvs.Exception.UserNotLoggedException;
import fr.pelsator.nds.nvs.Exception.VersionNotCheckedException;
import fr.pelsator.nds.nvs.MySQL.DbDevice;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WSNotification
 * <p>
 * WebServices d'envoi de notifications push et de SMS.
 * 
 * @see AbstractWebService
 */
@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class WSNotification extends AbstractWebService
{

	//-------------------------------------------------------------------------------------------
	//Members
	//-------------------------------------------------------------------------------------------
	 private static final Logger _log =  LoggerFactory.getLogger(WSNotification.class);

	/**
	 * Temps de la dernière update de la liste des tokens push
	 */
	private long lastUpdateTime = 0;
	/**
	 * Maps a supervised element uuid to the list of device tokens to notify for it. It stays null
	 * until the first `sendPushForSupervisedElementUuid` call loads it from the database.
	 */
	private HashMap<String, List<String>> deviceTokenSupervisedElementUuidsRelation;

	/**
	 * Throws `ServerNotRunningException` when the controller or its SQL data source is missing, so
	 * the push methods fail before any database access.
	 */
	private static DbDevice newDbDevice() throws ServerNotRunningException
	{
		ServerController serverController = ServerController.getInstance();
		if( serverController == null || serverController.sqlDataSourceManager == null )
		{
			throw new ServerNotRunningException();
		}
		return new DbDevice(serverController.sqlDataSourceManager);
	}
	//-------------------------------------------------------------------------------------------
	//Public Methods
	//-------------------------------------------------------------------------------------------
	//
    @WebMethod
    public boolean sendPushToAll(final String message) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException, UnknownException
    {
	    if( !isAuthenticated() ) 
	    {
	        throw new UserNotLoggedException();
	    }
	    
	    DbDevice dbDevice = newDbDevice();
	    HashMap<String, String> tokens;
		try {
			// Tokens are read before the thread starts, so a `SQLException` reaches the caller as
			// `UnknownException`, while a push failure is only logged.
			tokens = dbDevice.getAllDeviceToken();
		} catch (SQLException e1) {
			throw new UnknownException(e1);
		}
	    
	    new Thread(new Runnable() 
	    {
			
			public void run() 
			{
				try {
					// Only the map's values are sent, as one list; with no stored devices an empty
					// list is passed.
					List<String> tokenList = new ArrayList<String>();
					tokenList.addAll(tokens.values());
					ApplePushNotificationService.sendPush("NDS", null, message, 1, null, tokenList, null, null);
				} catch (Exception e) {
					_log.warn( "PUSH fail", e );
				}	
			}
		}).start();
		
	    // True means the push thread was started, not that delivery succeeded.
	    return true;
    }
  
    @WebMethod
    public boolean sendPushToDevice(String device_uuid, String message) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException, UnknownException
    {
	    if( !isAuthenticated() ) 
	    {
	        throw new UserNotLoggedException();
	    }
	    
	    DbDevice dbDevice = newDbDevice();	    	    
	    
	    String token;
		try {
			token = dbDevice.getDeviceToken(device_uuid);
		} catch (SQLException e1) {
			throw new UnknownException(e1);
		}

	    // A device with no stored token, or an empty one, returns false without any push attempt.
	    if (token == null || token.isEmpty())
	    {
	    	return false;
	    }
	    
	    try {
			// Sent on the calling thread, so a push failure is reported to the caller as false,
			// unlike in `sendPushToAll`.
			ApplePushNotificationService.sendPush("NDS", null, message, 1, null, token, null, null);
		} catch (Exception e) {
			_log.warn( "PUSH fail", e );
			return false;
		}	
	    	    
	    return true;
    }  
    
    @WebMethod
    public boolean sendPushForSupervisedElementUuid(final String elementUuid, final String message) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException, UnknownException
    {
	    if( !isAuthenticated() ) 
	    {
	        throw new UserNotLoggedException();
	    }
	    
	    DbDevice dbDevice = newDbDevice();
	    
	    // Update de la liste des tokens push si plus d'une minute
	    if(System.currentTimeMillis() - lastUpdateTime > 60000)
	    {
		    try {
		    	deviceTokenSupervisedElementUuidsRelation = dbDevice.getDeviceTokenSupervisedElementUuidsRelation();
			} catch (SQLException e1) {
				throw new UnknownException(e1);
			}
	    }

	    // An element uuid with no entry in the relation map returns false with a warning, and no
	    // thread is started.
	    if(deviceTokenSupervisedElementUuidsRelation.get(elementUuid) == null)
	    {
	    	_log.warn( "PUSH fail - Unknown element {}", elementUuid );
	    	return false;
	    }
	    
	    new Thread(new Runnable() 
	    {
			
			public void run() 
			{
				try {
					ApplePushNotificationService.sendPush("NDS", null, message, 1, null, deviceTokenSupervisedElementUuidsRelation.get(elementUuid), null, null);
				} catch (Exception e) {
					_log.warn( "PUSH fail", e );
				}	
			}
		}).start();
		
	    return true;
    }  

    @WebMethod()
    public boolean sendSMS(String telephoneNumber, String message) 
    		throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException
    {
	    if( !isAuthenticated() ) 
	    {
	        throw new UserNotLoggedException();
	    }
	    
	    try 
	    {
			FoxBoxSMS.sendSMS("http://sms.example/source/send_sms.php", "<SMS_USERNAME>", "<SMS_PASSWORD>", "NDS", telephoneNumber, message);
			// Reached only when `sendSMS` returned without an `IOException`. The log line records
			// both the number and the message text.
			_log.info( "Send SMS to " + telephoneNumber + " (" + message + ")" );
		} catch (IOException e1) {
			_log.warn( "SMS fail", e1 );
			return false;
		}
	    
	    return true;
    }

    @WebMethod()
    public boolean sendOnCallSMS(String calendar, String calendarAddress1, String calendarAddress2, String message) 
    		throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException
    {
	    if( !isAuthenticated() ) 
	    {
	        throw new UserNotLoggedException();
	    }
	    
	    try 
	    {
			// The argument order differs from `sendSMS`: the message comes before the two
			// addresses, and the calendar is passed last.
			FoxBoxSMS.sendOnCallSMS("http://sms.example/source/send_OnCallSms.php", "<SMS_USERNAME>", "<SMS_PASSWORD>", "NDS", message, calendarAddress1, calendarAddress2, calendar);
			_log.info( "Send SMS to OnCall " + calendar + " (" + message + ")" );
		} catch (IOException e1) {
			_log.warn( "SMS fail", e1 );
			return false;
		}
	    
	    return true;
    }
}
