package fr.fenvavio.com.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Mails delivered to a GreenMail SMTP sink on loopback.
 */
class SendMailTest {

	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@Test
	void aReportGoesToEachRecipientWithItsFileAndANotificationAlone(@TempDir Path tmp) throws Exception {
		String port = Integer.toString(smtp.getSmtp().getPort());
		Path report = tmp.resolve("2024.05.xlsx");
		Files.writeString(report, "cells");

		// as the reporting jobs call it: the report file third of the four last arguments
		assertTrue(SendMail.sendMail("ncas@nds.test", "a@nds.test; b@nds.test", "Report", "<html>Availability</html>",
				"127.0.0.1", port, null, null, null, null, report.toString(), null));
		// as the servers' notifications call it
		assertTrue(SendMail.sendMail("nsas@nds.test", "a@nds.test", "[ALERT] stop", "NDS service stopped.",
				"127.0.0.1", port, null, null, null, null, null, null));

		assertEquals(2, smtp.getReceivedMessagesForDomain("a@nds.test").length);
		MimeMessage[] reports = smtp.getReceivedMessagesForDomain("b@nds.test");
		assertEquals(1, reports.length);
		MimeMultipart parts = (MimeMultipart) reports[0].getContent();
		assertEquals("<html>Availability</html>", parts.getBodyPart(0).getContent());
		assertEquals("2024.05.xlsx", parts.getBodyPart(1).getFileName());
		assertEquals("cells", GreenMailUtil.getBody(parts.getBodyPart(1)));
		assertEquals("NDS service stopped.", GreenMailUtil.getBody(smtp.getReceivedMessagesForDomain("a@nds.test")[1]));
	}
}
