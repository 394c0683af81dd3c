package fr.fenvavio.com.zimbra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of one Zimbra calendar: reads its appointments through the REST interface
 * (/home/user/calendar?fmt=xml) and edits an appointment through the SOAP interface
 * (/service/soap, AuthRequest then ModifyAppointmentRequest).
 */
public class ZimbraApiStub {

	private static final Logger _log = LoggerFactory.getLogger(ZimbraApiStub.class);

	private static final String ACCOUNT_NS = "urn:zimbraAccount";
	private static final String MAIL_NS = "urn:zimbraMail";
	private static final String ZIMBRA_NS = "urn:zimbra";

	private final String baseUrl;
	private final String calendarName;
	private final String userName;
	private String userPassword;
	private String startTime;
	private String endTime;

	/**
	 * @param startTime start of the period read, in the REST form ("-1day")
	 * @param endTime end of the period read, in the REST form ("5days")
	 */
	public ZimbraApiStub(String baseUrl, String calendarName, String userName, String userPassword, String startTime, String endTime) {
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		this.calendarName = calendarName;
		this.userName = userName;
		this.userPassword = userPassword;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * @return the appointments of the calendar over the period, as the XML the server gives
	 */
	public String importCalendarData() throws IOException {
		String url = baseUrl + "/home/" + URLEncoder.encode(userName, StandardCharsets.UTF_8) + "/"
				+ URLEncoder.encode(calendarName, StandardCharsets.UTF_8).replace("+", "%20")
				+ "?fmt=xml&start=" + URLEncoder.encode(startTime, StandardCharsets.UTF_8)
				+ "&end=" + URLEncoder.encode(endTime, StandardCharsets.UTF_8);

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			String credentials = userName + ":" + userPassword;
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("Zimbra answered " + code + " for calendar " + calendarName);
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Log in and change the object, description and times of an appointment
	 * @param apptId appointment id
	 * @param startTime start as yyyyMMdd'T'HHmmss
	 * @param endTime end as yyyyMMdd'T'HHmmss
	 */
	public void authenticateAndModifyAppointmentText(String apptId, String startTime, String endTime, String apptObject, String apptDescription) throws IOException, JDOMException, SOAPException {
		// Authentication
		SOAPMessage auth = MessageFactory.newInstance().createMessage();
		SOAPElement authRequest = auth.getSOAPBody().addChildElement(new QName(ACCOUNT_NS, "AuthRequest"));
		authRequest.addChildElement(new QName(ACCOUNT_NS, "account")).addAttribute(new QName("by"), "name").addTextNode(userName);
		authRequest.addChildElement(new QName(ACCOUNT_NS, "password")).addTextNode(userPassword);
		Document answer = call(auth);
		Element token = null;
		for (Element e : answer.getDescendants(Filters.element("authToken", Namespace.getNamespace(ACCOUNT_NS)))) {
			token = e;
		}
		if (token == null) {
			throw new IOException("Zimbra authentication failed for " + userName);
		}

		// Modification
		SOAPMessage modify = MessageFactory.newInstance().createMessage();
		modify.getSOAPHeader().addChildElement(new QName(ZIMBRA_NS, "context"))
			.addChildElement(new QName(ZIMBRA_NS, "authToken")).addTextNode(token.getTextTrim());
		SOAPBody body = modify.getSOAPBody();
		SOAPElement request = body.addChildElement(new QName(MAIL_NS, "ModifyAppointmentRequest"));
		request.addAttribute(new QName("id"), apptId).addAttribute(new QName("comp"), "0");
		SOAPElement m = request.addChildElement(new QName(MAIL_NS, "m"));
		SOAPElement comp = m.addChildElement(new QName(MAIL_NS, "inv")).addChildElement(new QName(MAIL_NS, "comp"));
		comp.addAttribute(new QName("name"), apptObject);
		comp.addChildElement(new QName(MAIL_NS, "s")).addAttribute(new QName("d"), startTime);
		comp.addChildElement(new QName(MAIL_NS, "e")).addAttribute(new QName("d"), endTime);
		comp.addChildElement(new QName(MAIL_NS, "desc")).addTextNode(apptDescription);
		m.addChildElement(new QName(MAIL_NS, "su")).addTextNode(apptObject);
		call(modify);
		_log.info("Appointment {} modified", apptId);
	}

	private Document call(SOAPMessage message) throws IOException, JDOMException, SOAPException {
		message.saveChanges();
		SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
		try {
			SOAPMessage reply = connection.call(message, new URL(baseUrl + "/service/soap"));
			if (reply.getSOAPBody().hasFault()) {
				throw new SOAPException(reply.getSOAPBody().getFault().getFaultString());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			reply.writeTo(out);
			return new SAXBuilder().build(new StringReader(out.toString(StandardCharsets.UTF_8)));
		} finally {
			connection.close();
		}
	}
}
