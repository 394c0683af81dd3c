/*
 * Provides the shared login state for every SOAP service that extends it. login sets the logged,
 * superuser and user fields, logout clears the two flags, and the other web methods read logged to
 * decide whether to answer. Login first tries a SuperUser password built from a system property
 * and the current date, then falls back to a database check through DbUser. getVersion reports the
 * build from BuildInfo, and checkVersion accepts any version string. Because the state sits in
 * instance fields, login must be called on the same service object before the guarded methods, and
 * a later failed login clears it.
 */
package fr.fenvavio.nvs.WebServices;

import fr.fenvavio.common.BuildInfo;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nvs.Exception.NotCompatibleVersionException;
import fr.pelsator.nds.nvs.Exception.UserNotLoggedException;
import fr.pelsator.nds.nvs.Exception.VersionNotCheckedException;
import fr.pelsator.nds.nvs.MySQL.DbUser;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.sql.SQLException;

import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService
// indique un WEBSERVICE
@SOAPBinding(style = SOAPBinding.Style.RPC)
// style RPC
public abstract class AbstractWebService {

    // Logger
    protected static final Logger _log = LoggerFactory.getLogger(AbstractWebService.class);

    /**
     * A true quand l'utilisateur du webservice est connecte, sinon A false
     */
    protected boolean logged = false;
    /**
     * A true quand l'utilisateur est SuperUser
     */
    protected boolean superuser = false;
    /**
     * Nom d'utilisateur du webservice
     */
    protected String user = "not logged";

    @WebMethod
    public boolean login(@WebParam(name = "username") final String username, @WebParam(name = "password") final String password) throws VersionNotCheckedException {
        // Both flags are cleared before any check, so a failed attempt leaves the object logged
        // out even after an earlier success; user is not reset and keeps the last successful name.
        superuser = false;
        logged = false;
        // On tente tout d'abord de login en tant que SuperUser
        try {
            // -Dnsas.superUserSecret=<secret> active le login SuperUser, aucun par defaut
            final String superUserSecret = System.getProperty("nsas.superUserSecret");
            // The SuperUser path runs only when the property is set; without it the name SuperUser
            // goes straight to the database check.
            if (username.equals("SuperUser") && superUserSecret != null) {
                // The expected password is computed from text such as "@" + year + secret + "5" on
                // day 5 of the month, so it changes when the server's date changes; the two now()
                // calls read the clock separately.
                final String SuperUserPassword = "@" + DateTime.now().getYear() + superUserSecret + DateTime.now().getDayOfMonth();
                final MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(SuperUserPassword.getBytes("UTF-8"));
                // The digest is read as a positive number and printed in lowercase hex with no
                // leading zeros, so the client must send that exact string, which can be shorter
                // than 32 characters.
                final BigInteger hash = new BigInteger(1, md5.digest());
                if (password.equals(hash.toString(16))) {
                    superuser = true;
                    logged = true;
                    user = username;
                }
            }
        } catch (final Exception e) {
            // Any failure here, including a null username, is only printed, and the database login
            // below is still tried.
            e.printStackTrace();
        }

        // Connexion normale des utilisateurs
        if (!superuser) {
            // A new DbUser is built on each call from the server's shared SQL data source.
            final DbUser dbUser = new DbUser(ServerController.getInstance().sqlDataSourceManager);
            try {
                logged = dbUser.validUserPassword(username, password);
                if (logged) {
                    user = username;
                }
            } catch (final SQLException e) {
                // A database error leaves logged false, so the call returns false rather than
                // throwing.
                e.printStackTrace();
            }
        }

        if (logged) {
            _log.info("WSClient User login success : {}", user);
        } else {
            _log.error("WSClient User login fail : {}", username);
        }
        return logged;
    }

    @WebMethod
    public void logout() {
        logged = false;
        superuser = false;
        // user is not cleared here, so the log names the last user who logged in.
        _log.info("WSClient User logout : {}", user);
    }

    @WebMethod
    public boolean isAuthenticated() {
        return logged;
    }

    // SuperUser ?
    @WebMethod
    public boolean isSuperUser() {
        return superuser;
    }

    @WebMethod
    public String getVersion() throws UserNotLoggedException, FileNotFoundException, IOException,
            XmlPullParserException {
        // doit etre autorise
        if (!logged) {
            throw new UserNotLoggedException();
        }

        // Builds text of the form "<version> build <build>" from the BuildInfo singleton, and only
        // after the login check above.
        final StringBuilder versionSb = new StringBuilder();
        versionSb.append(BuildInfo.getInstance().getVersion()).append(" build ")
                .append(BuildInfo.getInstance().getBuild());

        return versionSb.toString();
    }

    // Toute version est acceptee
    @WebMethod
    public boolean checkVersion(final String version) throws NotCompatibleVersionException {
        // The argument is ignored, so NotCompatibleVersionException is never thrown by this
        // method.
        return true;
    }
}
