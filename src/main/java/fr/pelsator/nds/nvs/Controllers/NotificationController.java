/*
 * Sends notifications by email and by SMS, taking server details and credentials from the shared
 * configuration. Callers reach it through a lazily created shared instance, which setInstance can
 * replace. Each send starts its own background thread, so callers return before delivery. Failures
 * are logged, not thrown.
 */
package fr.pelsator.nds.nvs.Controllers;

import fr.fenvavio.com.mail.SendMail;
import fr.fenvavio.com.sms.FoxBoxSMS;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nsas.session.SharedMemory;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationController {
	private static final Logger _log = LoggerFactory.getLogger(NotificationController.class);
	private static NotificationController instance = null;

	/**
	 * Replaces the shared instance, so later getInstance calls return this one.
	 */
	public static void setInstance(NotificationController sm) {
		instance = sm;
	}

	public static NotificationController getInstance() {
		if (instance == null) {
			instance = new NotificationController();
		}
		return instance;

	}

	/**
	 * Send an email to the configured SMTP destination
	 * 
	 * @param mail    - must not be null
	 * @param title
	 * @param message
	 */
	public void sendMail(String mail, String title, String message) {
		ConfigurationModel configuration = SharedMemory.getInstance().getConfiguration();
		// All three arguments and the SMTP server and port must be non-null; otherwise nothing is
		// sent and the arguments are logged as an error.
		if (mail != null && title != null && message != null
				&& configuration.getSmtpServer() != null && configuration.getSmtpPort() != null) {
			// A new thread is started per call, and the configuration read above is captured for
			// it, so the email uses the settings current at call time.
			new Thread(new Runnable() {
				// ******************* Thread to send a email ********************
				@Override
				public void run() {
					// Send the email
					SendMail.sendMail(configuration.getSmtpFrom(), configuration.getSmtpDestination(),
							configuration.getSmtpSubject() + "[" + configuration.serverName + "]" + title,
							message,
							configuration.getSmtpServer(), configuration.getSmtpPort(),
							configuration.getSmtpUsername(),
							configuration.getSmtpPassword(), null, null, null, null);
				}
				// ***************************************************************
			}).start();
		} else {
			_log.error(
					"SendMail fail - mail = " + mail + " - title = " + title + " - message = " + message);
		}
	}

	public void sendSms(String phoneNumber, String title, String message) {
		new Thread(new Runnable() {
			// ******************* Thread to send a sms ********************
			@Override
			public void run() {
				ConfigurationModel configuration = SharedMemory.getInstance().getConfiguration();
				// With SMS disabled in the configuration, the thread ends without sending or
				// logging anything.
				if (!configuration.sms) {
					return;
				}
				// Send a sms, retrying once on failure
				try {
					FoxBoxSMS.sendSMS(configuration.smsUrl, configuration.smsUser, configuration.smsPass, title,
							phoneNumber, message);
				} catch (IOException e) {
					// The send is retried once with the same arguments. Only a second IOException
					// is logged, so a single failure leaves no trace.
					try {
						FoxBoxSMS.sendSMS(configuration.smsUrl, configuration.smsUser, configuration.smsPass, title,
								phoneNumber, message);
					} catch (IOException e2) {
						_log.error("SMS", e2);
					}
				}
			}
			// *************************************************************
		}).start();
	}
}
