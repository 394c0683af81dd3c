/*
 * Sends e-mail over SMTP through a chain of static sendMail overloads: the shorter ones fill the
 * missing settings with null and delegate, so every overload but the twelve-argument one ends in
 * the eleven-argument builder. The twelve-argument variant builds report messages with a list of
 * attachments, and falls back to the eleven-argument builder when it has no files. Both builders
 * share newSession, which turns on authentication and STARTTLS only when a non-empty user and
 * password are both given. The destination string is split on ';' after spaces are removed. Each
 * address gets its own message and its own send, so a failing address does not stop the others.
 */
package fr.fenvavio.com.mail;

import com.sun.mail.util.MailSSLSocketFactory;

import fr.fenvavio.common.FileUtils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that send one message per recipient over SMTP. Every overload ends in the
 * eleven-argument sendMail, except the twelve-argument one, which sends a report with its files.
 */
public final class SendMail {

    /**
     * Receives one info line for each delivered recipient and one error line, with the exception,
     * for each failed recipient.
     */
    private final static Logger log = LoggerFactory.getLogger(SendMail.class);

    /**
     * Manual check that sends an HTML mail with an inline image and one attachment through the
     * ten-argument overload; any missing command-line argument keeps its built-in default.
     */
    public static void main(final String[] args) {

        final StringBuilder sb = new StringBuilder();
        // The img tag points to cid:image, which matches the Content-ID "<image>" given to the
        // inline part in the eleven-argument builder, so the picture shows inside the HTML.
        sb.append("<html><h1>sending html mail check</h1>")
                .append("<div id=\"titre\">titre fixe</div>")
                .append("See pic : <img src=\"cid:image\" />").append("<table with=100%>")
                .append("<tr bgcolor=#65C2FF><td>Daily report - [REPORT_NAME]</td></tr>")
                .append("<tr bgcolor=red><td>TEST2</td></tr>").append("</table>").append("</html>");

        // arguments : [serveur smtp] [port] [image] [pièce jointe]
        SendMail.sendMail("no-reply@relay.example",
                "alice@relay.example;bob@relay.example", "Test html",
                sb.toString(), args.length > 0 ? args[0] : "mail.relay.example", args.length > 1 ? args[1] : "587", "no-reply","<password>",
                args.length > 2 ? args[2] : "/Users/user/Desktop/images.png",
                args.length > 3 ? args[3] : "/Users/user/Desktop/fichier_de_collecte_aero_V2.xlsx");
    }


    /**
     * Fonction de secours : envoi via des serveurs smtp fixes
     */
    public static boolean sendMail(final String from, final String destination, final String subject, final String message) {
        // Tries the first fixed server on port 25 and tries the second only when the first call
        // returns false, so the result is that of the last attempt; neither attempt authenticates,
        // because no user or password is passed on.
        System.out.println("Mail - ATTENTION UTILISATION DE LA FONCTION DE SECOURS");
        if (!SendMail.sendMail(from, destination, subject, message, "smtp.fallback.example", "25")) {
            return SendMail.sendMail(from, destination, subject, message, "10.1.1.11", "25");
        }
        return true;
    }

    /**
     * Personnalisation avec server smtp
     */
    public static boolean sendMail(final String from, final String destination, final String subject, final String message,
                                   final String smtpServer, final String smtpPort) {
        // Null user and password leave the session unauthenticated, and a null image path makes
        // HTML go out as a single text/html body.
        return SendMail.sendMail(from, destination, subject, message, smtpServer, smtpPort, null, null, null);
    }

    /**
     * Personnalisation avec authentification utilisateur
     */
    public static boolean sendMail(final String from, final String destination, final String subject, final String message,
                                   final String smtpServer, final String smtpPort, final String user,
                                   final String password) {

        return SendMail.sendMail(from, destination, subject, message, smtpServer, smtpPort, user, password, null);

    }

    /**
     * Personalisation avec une image jointe
     */
    public static boolean sendMail(final String from, final String destination, final String subject, final String message,
                                   final String smtpServer, final String smtpPort, final String user,
                                   final String password, final String imagePath) {

        return SendMail.sendMail(from, destination, subject, message, smtpServer, smtpPort, user, password, imagePath, null);

    }

    /**
     * Personalisation avec une image et une pièce jointe
     */
    public static boolean sendMail(final String from, final String destination, final String subject, final String message,
                                   final String smtpServer, final String smtpPort, final String user,
                                   final String password, final String imagePath, final String attachFiles) {

        return SendMail.sendMail(from, destination, subject, message, smtpServer, smtpPort, user, password, imagePath, attachFiles, null);
    }
    /**
     * Personalisation avec une image et deux pièces jointes ; les pièces jointes ne sont ajoutées
     * qu'avec un message html accompagné d'une image existante
     */
    public static boolean sendMail(final String from, String destination, String subject, final String message,
                                   final String smtpServer, final String smtpPort, final String user,
                                   final String password, final String imagePath, final String attachFiles, final String attachFiles2) {

        boolean retour = false;
        String[] to;

        // A null subject becomes empty so that setSubject always receives a string.
        if (subject == null) {
            subject = "";
        }

        // One session is built before the loop and reused for every recipient's message.
        Session session = SendMail.newSession(smtpServer, smtpPort, user, password);

        // Spaces are removed first, so "a@x; b@y" splits into "a@x" and "b@y"; a trailing ';' adds
        // no empty entry because String.split drops trailing empty strings.
        destination = destination.replaceAll(" ", "");
        to = destination.split(";");

        for (final String to1 : to) {

            try {

                // A new message is built for each recipient, so each address sees only itself in
                // To.
                final Message msg = new MimeMessage(session);
                // The Date header is written by hand in RFC 822 style; Locale.US keeps day and
                // month names in English whatever the JVM locale.
                final String pattern = "EEE, dd MMM yyyy HH:mm:ss Z";
                final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                msg.addHeader("Date", format.format(new Date()));
                msg.setFrom(new InternetAddress(from));

                msg.addRecipient(Message.RecipientType.TO, new InternetAddress(to1));
                msg.setSubject(subject);

                // There are three cases. HTML with no image is sent as one text/html body. HTML
                // with an existing image file becomes a mixed multipart. Anything else goes to
                // setText as plain text, including HTML whose image path points to a missing file,
                // and then the tags show as text.
                if ((message.contains("<html>")) && (imagePath == null)) {

                    msg.setContent(message, "text/html; charset=utf-8");

                } else if (message.contains("<html>") && (imagePath != null) && FileUtils.fileExist(imagePath)) {

                    // newChild attaches the related multipart as the first part of the mixed one,
                    // so it comes before any file added below.
                    final Multipart mpMixed = new MimeMultipart("mixed");
                    final Multipart mpRelated = SendMail.newChild(mpMixed, "related");
                    // MULTIPART_MIXED ->
                    // [MULTIPART_RELATED -> [part HTML, part Image]
                    // , part Fichier],
                    BodyPart htmlPart = new MimeBodyPart();
                    htmlPart.setContent(message, "text/html; charset=utf-8");
                    mpRelated.addBodyPart(htmlPart);

                    // IMAGE
                    BodyPart imagePart = new MimeBodyPart();
                    final DataSource fds = new FileDataSource(imagePath);
                    imagePart.setDataHandler(new DataHandler(fds));
                    // The angle brackets belong to the Content-ID value; the HTML refers to the
                    // same part as cid:image without them.
                    imagePart.setHeader("Content-ID", "<image>");
                    // The image is marked inline so that mail clients show it within the HTML
                    // rather than as a separate download.
                    imagePart.setDisposition(MimeBodyPart.INLINE);
                    imagePart.setFileName(new File(imagePath).getName());
                    mpRelated.addBodyPart(imagePart);

                    // FICHIER
                    if (attachFiles != null && FileUtils.fileExist(attachFiles)) {
                        try {

                            MimeBodyPart filePart = new MimeBodyPart();

                            DataSource fds2 = new ByteArrayDataSource(FileUtils.readFile(attachFiles), "application/vnd.ms-excel");
                            filePart.setDataHandler(new DataHandler(fds2));
                            filePart.setFileName(new File(attachFiles).getName());
                            filePart.setDisposition(MimeBodyPart.ATTACHMENT);
                            mpMixed.addBodyPart(filePart);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The second file gets the same handling; both files sit after the related
                    // part, in this order.
                    if (attachFiles2 != null && FileUtils.fileExist(attachFiles2)) {
                        try {

                            MimeBodyPart filePart = new MimeBodyPart();

                            DataSource fds2 = new ByteArrayDataSource(FileUtils.readFile(attachFiles2), "application/vnd.ms-excel");
                            filePart.setDataHandler(new DataHandler(fds2));
                            filePart.setFileName(new File(attachFiles2).getName());
                            filePart.setDisposition(MimeBodyPart.ATTACHMENT);
                            mpMixed.addBodyPart(filePart);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }


                    msg.setContent(mpMixed);

                } else {
                    msg.setText(message);
                }

                // saveChanges updates the message headers to match the content just set before the
                // send.
                msg.saveChanges();
                Transport.send(msg);


                retour = true;
                SendMail.log.info("Mail sent to " + to1 + " via " + smtpServer);
            } catch (final AddressException e) {
                retour = false;
                SendMail.log.error("Mail " + smtpServer + ":" + smtpPort + " fail to " + to1, e);
            } catch (final MessagingException e) {
                retour = false;
                SendMail.log.error("Mail " + smtpServer + ":" + smtpPort + " fail to " + to1, e);
            }
        }

        return retour;
    }

    /**
     * Envoi d'un rapport : le message (html ou texte) avec en pièces jointes les fichiers de
     * attachements (séparés par ';', nommés par attachementsNames) puis reportFile (nommé
     * reportFileName) ; les noms absents sont ceux des fichiers, les fichiers absents sont ignorés
     */
    public static boolean sendMail(final String from, final String destination, final String subject, final String message,
                                   final String smtpServer, final String smtpPort, final String user, final String password,
                                   final String attachements, final String attachementsNames, final String reportFile,
                                   final String reportFileName) {
        // With no attachment list and no report, the message goes through the eleven-argument
        // builder with no image: HTML becomes one text/html body and other text is sent as plain
        // text.
        if (attachements == null && reportFile == null) {
            return SendMail.sendMail(from, destination, subject, message, smtpServer, smtpPort, user, password, null, null, null);
        }
        // Copying into a new ArrayList makes the list growable, since the list from Arrays.asList
        // cannot take the add calls below.
        final List<String> files = new ArrayList<>(attachements == null ? new ArrayList<>() : Arrays.asList(attachements.split(";")));
        final List<String> names = new ArrayList<>(attachementsNames == null ? new ArrayList<>() : Arrays.asList(attachementsNames.split(";")));
        // Names are padded with null so that names.get(i) belongs to files.get(i); for example,
        // files "a.xls;b.xls" with names "A" gives names [A, null], and then the report is
        // appended to both lists at index 2.
        while (names.size() < files.size()) {
            names.add(null);
        }
        // The report entry is appended even when only attachements was given; at send time only
        // the entries for which FileUtils.fileExist is true become parts.
        files.add(reportFile);
        names.add(reportFileName);

        final Session session = SendMail.newSession(smtpServer, smtpPort, user, password);
        boolean retour = false;
        for (final String to1 : destination.replaceAll(" ", "").split(";")) {
            try {
                final Message msg = new MimeMessage(session);
                // Unlike the other builder, this one sets the Date header through setSentDate.
                msg.setSentDate(new Date());
                msg.setFrom(new InternetAddress(from));
                msg.addRecipient(Message.RecipientType.TO, new InternetAddress(to1));
                msg.setSubject(subject == null ? "" : subject);

                final Multipart mpMixed = new MimeMultipart("mixed");
                final MimeBodyPart body = new MimeBodyPart();
                // The body is always the first part of the mixed multipart; HTML is detected only
                // by the literal "<html>" substring.
                if (message.contains("<html>")) {
                    body.setContent(message, "text/html; charset=utf-8");
                } else {
                    body.setText(message, "utf-8");
                }
                mpMixed.addBodyPart(body);
                // A file that does not exist is skipped without error. attachFile reads from disk
                // here, and its IOException is caught below together with the messaging errors, so
                // that recipient counts as failed.
                for (int i = 0; i < files.size(); i++) {
                    if (FileUtils.fileExist(files.get(i))) {
                        final MimeBodyPart filePart = new MimeBodyPart();
                        filePart.attachFile(files.get(i));
                        // A null name falls back to the file's own name; in the example above,
                        // index 1 is attached as "b.xls".
                        filePart.setFileName(names.get(i) != null ? names.get(i) : new File(files.get(i)).getName());
                        mpMixed.addBodyPart(filePart);
                    }
                }
                msg.setContent(mpMixed);

                msg.saveChanges();
                Transport.send(msg);

                retour = true;
                SendMail.log.info("Mail sent to " + to1 + " via " + smtpServer);
            } catch (final MessagingException | IOException e) {
                retour = false;
                SendMail.log.error("Mail " + smtpServer + ":" + smtpPort + " fail to " + to1, e);
            }
        }
        return retour;
    }

    /**
     * Session smtp, authentifiée (avec STARTTLS) quand user et password sont donnés
     */
    private static Session newSession(final String smtpServer, final String smtpPort, final String user, final String password) {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", smtpServer);
        props.setProperty("mail.smtp.port", smtpPort);
        // This unauthenticated session is returned as it is unless both user and password are
        // non-empty.
        Session session = Session.getInstance(props, null);

        if ((user != null) && (!user.isEmpty())) {
            if ((password != null) && (!password.isEmpty())) {
                props.put("mail.smtp.auth", "true");
                try {

                    MailSSLSocketFactory sf;
                    sf = new MailSSLSocketFactory();

                    // If the SSL socket factory cannot be built, only the stack trace is printed,
                    // and the session is still created without it.
                    props.put("mail.smtp.ssl.socketFactory", sf);

                } catch (final GeneralSecurityException e) {
                    e.printStackTrace();
                }

                props.put("mail.smtp.starttls.enable", "true");
                props.setProperty("mail.smtp.user", user);
                props.setProperty("mail.smtp.password", password);
                // The Authenticator hands the same user and password to JavaMail whenever the
                // server asks for credentials.
                session = Session.getInstance(props, new Authenticator() {

                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, password);
                    }

                });

            }
        }
        return session;
    }

    /**
     * Crée un multipart enfant du sous-type donné, rattaché au parent
     */
    private static Multipart newChild(final Multipart parent, final String subtype) throws MessagingException {
        // The child is wrapped in a new body part appended to the parent, so the parent's parts
        // follow the order of the calls; callers then fill the returned child.
        final MimeMultipart child = new MimeMultipart(subtype);
        final MimeBodyPart mbp = new MimeBodyPart();
        parent.addBodyPart(mbp);
        mbp.setContent(child);
        return child;
    }

}
