/*
 * Serves routes under /notification that send Apple push notifications to device tokens read
 * through DbDevice, and SMS messages through FoxBoxSMS. Any SQLException from a token lookup is
 * rethrown as UnknownException. Pushes to all devices and pushes by supervised element run on a
 * new thread, so those routes answer true before delivery and failures are only logged. Per-device
 * pushes and SMS run on the request thread and answer false on failure. The element-to-tokens
 * relation is cached in instance fields and reloaded when more than 60 seconds old. That cache
 * lasts only as long as the endpoint instance, whose lifetime the JAX-RS runtime decides.
 */
package fr.pelsator.nds.nsas.WebServices.rest.server;

import fr.fenvavio.com.push.ApplePushNotificationService;
import fr.fenvavio.com.sms.FoxBoxSMS;
import fr.pelsator.nds.nsas.WebServices.rest.AbstractEndpoint;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nvs.Exception.ServerNotRunningException;
import fr.pelsator.nds.nvs.Exception.UnknownException;
import fr.pelsator.nds.nvs.Exception.UserNotLoggedException;
import fr.pelsator.nds.nvs.Exception.VersionNotCheckedException;
import fr.pelsator.nds.nvs.MySQL.DbDevice;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/notification")
public class EndpointNotification extends AbstractEndpoint{
	/**
	 * Hides the inherited _log, so messages from this class are logged under EndpointNotification.
	 */
	protected final static Logger	_log	= LoggerFactory.getLogger(EndpointNotification.class);
	/**
	 * Starting at 0 makes the first call reload, since the current time minus 0 is far above
	 * 60000.
	 */
	private long lastUpdateTime = 0;
	/**
	 * Maps a supervised element uuid to the device tokens that receive its pushes; it stays null
	 * until the first successful load.
	 */
	private HashMap<String, List<String>> deviceTokenSupervisedElementUuidsRelation;
		
	@Path("/sendPushToAll")
	@POST
	@Produces({"application/json"})
	public boolean sendPushToAll(@HeaderParam("message") String message) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException, UnknownException{
		DbDevice dbDevice = new DbDevice(ServerController.getInstance().sqlDataSourceManager);
		
		// Declared final so the anonymous Runnable below can capture it.
		final HashMap<String, String> tokens;
		try {
			tokens = dbDevice.getAllDeviceToken();
		} catch (SQLException e1) {
			throw new UnknownException(e1);
		}
		
		// The push runs on its own thread, so this route answers true even when the send later
		// fails.
		new Thread(new Runnable() {
			public void run() {
				try {
					List<String> tokenList = new ArrayList<String>();
					// Only the map's values are used as tokens; its keys are ignored.
					tokenList.addAll(tokens.values());
					// The title is fixed to "Alerte NDS", the subtitle is null and the badge is 1.
					ApplePushNotificationService.sendPush("Alerte NDS", null, message, 1, null, tokenList, null, null);
				} catch (Exception e) {
					_log.warn("PUSH fail",e);
				}
			}
		}).start();
		return true;
	}

	@Path("/sendSimplePushToDevice")
	@POST
	@Produces({"application/json"})
	public boolean sendSimplePushToDevice(@HeaderParam("uuid") String device_uuid, @HeaderParam("message") String message) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException, UnknownException{
		DbDevice dbDevice = new DbDevice(ServerController.getInstance().sqlDataSourceManager);
		
		String token;
		try {
			token = dbDevice.getDeviceToken(device_uuid);
		} catch (SQLException e1) {
			throw new UnknownException(e1);
		}
		// A missing or empty token answers false and nothing is sent.
		if(token == null || token.isEmpty())
			return false;
		
		// Sent on the request thread, unlike sendPushToAll. A failure is logged and false is
		// returned.
		try {
			// Uses the sendPush overload that takes a single token string instead of a list.
			ApplePushNotificationService.sendPush("Alerte NDS", null, message, 1, null, token, null, null);
		} catch (Exception e) {
			_log.warn("PUSH fail",e);
			return false;
		}
		return true;
	}

	@Path("/sendPushToDevice")
	@POST
	@Produces({"application/json"})
	public boolean sendPushToDevice(@HeaderParam("uuid") String device_uuid, @HeaderParam("title") String title, @HeaderParam("subtitle") String subtitle, @HeaderParam("message") String message, @HeaderParam("badge") int badge) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException, UnknownException{
		DbDevice dbDevice = new DbDevice(ServerController.getInstance().sqlDataSourceManager);
		
		String token;
		try {
			token = dbDevice.getDeviceToken(device_uuid);
		} catch (SQLException e1) {
			throw new UnknownException(e1);
		}
		if(token == null || token.isEmpty())
			return false;
		
		try {
			ApplePushNotificationService.sendPush(title, subtitle, message, badge, null, token, null, null);
		} catch (Exception e) {
			_log.warn("PUSH fail",e);
			return false;
		}
		return true;
	}

	@Path("/sendSimplePushForSupervisedElementUuid")
	@POST
	@Produces({"application/json"})
	public boolean sendSimplePushForSupervisedElementUuid(@HeaderParam("uuid") final String elementUuid, @HeaderParam("message") String message) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException, UnknownException{
		// Delegates with an empty title and a null subtitle, and so shares the cached relation and
		// the background send.
		return sendPushForSupervisedElementUuid(elementUuid, "", null, message);
	}
	
	@Path("/sendPushForSupervisedElementUuid")
	@POST
	@Produces({"application/json"})
	public boolean sendPushForSupervisedElementUuid(@HeaderParam("elementUuid") final String elementUuid, @HeaderParam("title") final String title, @HeaderParam("subtitle") final String subtitle, @HeaderParam("message") final String message) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException, UnknownException{
		final DbDevice dbDevice = new DbDevice(ServerController.getInstance().sqlDataSourceManager);
		
		// Reload the token relation at most once per minute
		if(System.currentTimeMillis()-lastUpdateTime > 60000){
			try {
				deviceTokenSupervisedElementUuidsRelation = dbDevice.getDeviceTokenSupervisedElementUuidsRelation();
				// The timestamp is only updated after a successful load, so a failed load is
				// retried on the next call.
				lastUpdateTime = System.currentTimeMillis();
			} catch (SQLException e1) {
				throw new UnknownException(e1);
			}
		}
		
		// Only a missing entry is rejected; an element mapped to an empty token list passes and is
		// handed to sendPush.
		if(deviceTokenSupervisedElementUuidsRelation.get(elementUuid)==null){
			_log.warn("PUSH fail - Unknown element {}",elementUuid);
			return false;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					// The field is read again when the thread runs, so a refresh made in between
					// replaces the token list checked above.
					ApplePushNotificationService.sendPush(title, subtitle, message, 1, null, deviceTokenSupervisedElementUuidsRelation.get(elementUuid), null, null);
				} catch (Exception e) {
					_log.warn("PUSH fail",e);
				}
			}
		}).start();
		return true;
	}
	
	@Path("/sendSMS")
	@POST
	@Produces({"application/json"})
	public boolean sendSMS(@HeaderParam("telephoneNumber") final String telephoneNumber, @HeaderParam("message") final String message) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException{
				try {
					// Sent synchronously. An IOException is logged and the call answers
					// false.
					FoxBoxSMS.sendSMS("http://sms.example/source/send_sms.php", "nvs", "PASSWORD_PLACEHOLDER", "NDS", telephoneNumber, message);
					// The log line records both the telephone number and the message text.
					_log.info("Send SMS to "+telephoneNumber+" ("+message+")");
				} catch (IOException e) {
					_log.warn("SMS fail",e);
					return false;
				}
		return true;
	}
	
	@Path("/sendOnCallSMS")
	@POST
	@Produces({"application/json"})
	public boolean sendOnCallSMS(@HeaderParam("calendar") final String calendar, @HeaderParam("calendarAddress1") final String calendarAddress1, @HeaderParam("calendarAddress2") final String calendarAddress2, @HeaderParam("message") final String message) throws UserNotLoggedException, ServerNotRunningException, VersionNotCheckedException{
				try {
					// Like sendSMS, this is synchronous: an IOException is logged and the call
					// answers false.
					FoxBoxSMS.sendOnCallSMS("http://sms.example/source/send_OnCallSms.php", "nvs", "PASSWORD_PLACEHOLDER", "NDS", message, calendarAddress1, calendarAddress2, calendar);
					// Logs the calendar name instead of a telephone number, since the recipients
					// are taken from the calendar addresses.
					_log.info("Send SMS to OnCall "+calendar+" ("+message+")");
				} catch (IOException e) {
					_log.warn("SMS fail",e);
					return false;
				}
		return true;
	}
}
