/*
 * Sends push and SMS notifications for an authenticated SOAP client. Push methods read device
 * tokens through a DbDevice that newDbDevice builds from the server's SQL data source, wrap SQL
 * errors in UnknownException, and call ApplePushNotificationService. Two of them send on a new
 * thread, so they return true before sending finishes. The element-to-tokens relation is cached in
 * instance fields and reloaded at most once a minute. SMS methods hand the number or the on-call
 * calendar data to FoxBoxSMS and return false on IOException.
 */
package fr.fenvavio.nvs.WebServices;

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

@WebService
// indique un WEBSERVICE
@SOAPBinding(style = SOAPBinding.Style.RPC)
// style RPC
public class WSNotification extends AbstractWebService {

    // LOGGER
    private static final Logger _log = LoggerFactory.getLogger(WSNotification.class);

    /**
     * Time of the last relation load in milliseconds; starting at 0 makes the first
     * sendPushForSupervisedElementUuid call load, because the clock minus 0 exceeds 60000.
     */
    private long lastUpdateTime = 0L;
    /**
     * Maps an element uuid to its device token list; it stays null until the first load.
     */
    private HashMap<String, List<String>> deviceTokenSupervisedElementUuidsRelation;

    private static DbDevice newDbDevice() throws ServerNotRunningException {
        final ServerController serverController = ServerController.getInstance();
        // Both the singleton and its data source are checked, so a missing data source also yields
        // ServerNotRunningException.
        if (serverController == null || serverController.sqlDataSourceManager == null) {
            throw new ServerNotRunningException();
        }
        return new DbDevice(serverController.sqlDataSourceManager);
    }


    // Demande une notification PUSH
    @WebMethod
    public boolean sendPushToAll(final String message) throws UserNotLoggedException, ServerNotRunningException,
            VersionNotCheckedException, UnknownException {
        // Doit etre autorise
        if (!isAuthenticated()) {
            throw new UserNotLoggedException();
        }

        final DbDevice dbDevice = newDbDevice();
        final HashMap<String, String> tokens;
        try {
            // Tokens are read before the thread starts, so database errors reach the caller and
            // only the push itself runs in the background.
            tokens = dbDevice.getAllDeviceToken();
        } catch (final SQLException e1) {
            throw new UnknownException(e1);
        }

        // Envoie dans 1 thread
        new Thread(new Runnable() {
            public void run() {
                try {
                    final List<String> tokenList = new ArrayList<String>();
                    // The map's values are the tokens, and its keys are not used.
                    tokenList.addAll(tokens.values());

                    ApplePushNotificationService.sendPush("NDS", null, message, 1, null, tokenList, null, null);
                } catch (final Exception e) {
                    _log.warn("PUSH fail", e);
                }
            }
        }).start();

        // true means the send was started, not delivered; failures inside the thread are only
        // logged.
        return true;
    }

    // Demande une notification PUSH
    @WebMethod
    public boolean sendPushToDevice(final String device_uuid, final String message) throws UserNotLoggedException,
            ServerNotRunningException, VersionNotCheckedException, UnknownException {
        // Doit etre autorise
        if (!isAuthenticated()) {
            throw new UserNotLoggedException();
        }

        final DbDevice dbDevice = newDbDevice();
        final String token;
        try {
            token = dbDevice.getDeviceToken(device_uuid);
        } catch (final SQLException e1) {
            throw new UnknownException(e1);
        }
        // A device with no stored token, null or empty, gets false without any push attempt.
        if (token == null || token.isEmpty()) {
            return false;
        }

        try {
            // This push runs on the calling thread, so the result reflects whether sendPush threw.
            ApplePushNotificationService.sendPush("NDS", null, message, 1, null, token, null, null);
        } catch (final Exception e) {
            _log.warn("PUSH fail", e);
            return false;
        }

        return true;
    }

    // Demande une notification PUSH
    @WebMethod
    public boolean sendPushForSupervisedElementUuid(final String elementUuid, final String message) throws UserNotLoggedException,
            ServerNotRunningException, VersionNotCheckedException, UnknownException {
        // Doit etre autorise
        if (!isAuthenticated()) {
            throw new UserNotLoggedException();
        }

        final DbDevice dbDevice = newDbDevice();

        // Relation rechargee au plus une fois par minute
        if (System.currentTimeMillis() - lastUpdateTime > 60000) {
            // For example, a call 90 s after the last load reloads, while one after 30 s reuses
            // the cached map; a failed reload leaves lastUpdateTime unchanged, so the next call
            // retries.
            try {
                deviceTokenSupervisedElementUuidsRelation = dbDevice.getDeviceTokenSupervisedElementUuidsRelation();
                lastUpdateTime = System.currentTimeMillis();
            } catch (final SQLException e1) {
                throw new UnknownException(e1);
            }
        }

        // An element with no entry in the cached relation gives false; a newly added element is
        // found only after the next reload.
        if (deviceTokenSupervisedElementUuidsRelation.get(elementUuid) == null) {
            _log.warn("PUSH fail - Unknown element {}", elementUuid);
            return false;
        }
        // Envoie dans 1 thread
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The token list is looked up again from the field when the thread runs, not
                    // taken from a copy made before it started.
                    ApplePushNotificationService.sendPush("NDS", null, message, 1, null, deviceTokenSupervisedElementUuidsRelation.get(elementUuid), null, null);
                } catch (final Exception e) {
                    _log.warn("PUSH fail", e);
                }
            }
        }).start();

        return true;
    }


    // Demande une notification SMS
    @WebMethod
    public boolean sendSMS(final String telephoneNumber, final String message) throws UserNotLoggedException,
            ServerNotRunningException, VersionNotCheckedException {
        // Doit etre autorise
        if (!isAuthenticated()) {
            throw new UserNotLoggedException();
        }

        // Appel au agent SMS
        try {
            // Only the telephone number and the message come from the caller; the endpoint and the
            // sender are fixed here.
            FoxBoxSMS.sendSMS("http://sms.example/source/send_sms.php", "SMS_USER", "SMS_PASSWORD", "NDS", telephoneNumber,
                    message);
            // This is logged only after sendSMS returns without an IOException.
            _log.info("Send SMS to " + telephoneNumber + " (" + message + ")");
        } catch (final IOException e) {
            _log.warn("SMS fail", e);
            return false;
        }
        return true;
    }

    // Demande une notification SMS
    @WebMethod
    public boolean sendOnCallSMS(final String calendar, final String calendarAddress1, final String calendarAddress2, final String message) throws UserNotLoggedException,
            ServerNotRunningException, VersionNotCheckedException {
        // Doit etre autorise
        if (!isAuthenticated()) {
            throw new UserNotLoggedException();
        }

        // Appel au agent SMS
        try {
            // The argument order differs from this method's parameters: the message comes before
            // the two addresses, and the calendar is passed last.
            FoxBoxSMS.sendOnCallSMS("http://sms.example/source/send_OnCallSms.php", "SMS_USER", "SMS_PASSWORD", "NDS", message, calendarAddress1, calendarAddress2, calendar);
            _log.info("Send SMS to OnCall " + calendar + " (" + message + ")");
        } catch (final IOException e) {
            _log.warn("SMS fail", e);
            return false;
        }
        return true;
    }


}
