/*
 * Base class for the SOAP RPC services in this package. It holds per-instance session state: the
 * `logged` and `superuser` flags and the `user` name. The subclass web methods check `logged`
 * before doing any work. `login` sets these flags, trying a SuperUser path first when the
 * `nsas.superUserSecret` system property is set and otherwise asking `DbUser` to validate the
 * credentials against the server's SQL data source. `logout` clears both flags, `getVersion`
 * reports build information to logged-in callers, and `checkVersion` accepts any version string.
 */
package fr.pelsator.nds.nsas.WebServices;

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
@SOAPBinding(style = SOAPBinding.Style.RPC)
public abstract class AbstractWebService
{
	//-------------------------------------------------------------------------------------------
	//Members
	//-------------------------------------------------------------------------------------------
	protected static final Logger _log =  LoggerFactory.getLogger(AbstractWebService.class);

	/*
	 * logged
	 */
	protected boolean logged = false;

	/*
	 * superuser
	 */
	protected boolean superuser = false;

	/*
	 * user
	 */
	protected String user = "not logged";
	
	//-------------------------------------------------------------------------------------------
	//Public Methods
	//-------------------------------------------------------------------------------------------
	//Authentication
	//-------------------------------------------------------------------------------------------
	 /**
	   * The login class method 
	   *
	   * @return	true if authenticated, otherwise false if not authenticated
	 * @throws VersionNotCheckedException 
	   */
    @WebMethod()
    public boolean login(@WebParam(name = "username") String username, @WebParam(name = "password") String password) throws VersionNotCheckedException
    {
    		// Both flags are cleared before any check, so a failed login also ends an earlier
    		// authenticated state. `user` is not reset and keeps the last successful name.
    		superuser = false;
    		logged = false;
    		try {
				// -Dnsas.superUserSecret=<secret> enables the SuperUser login, none by default
				String superUserSecret = System.getProperty("nsas.superUserSecret");
				// A null username throws here. The catch below swallows it, and the database check
				// then runs with the same arguments.
				if( username.equals("SuperUser") && superUserSecret != null )
				{
					// The expected password is built from "@", then the current year, then the
					// secret, then the day of month; with secret s on day 7 the text is "@", the
					// year, s and "7" joined. The client must send the MD5 of its UTF-8 bytes as
					// lowercase hex.
					String SuperUserPassword = "@" + DateTime.now().getYear() + superUserSecret + DateTime.now().getDayOfMonth();
		    		MessageDigest md5 = MessageDigest.getInstance("MD5");
		    		md5.update(SuperUserPassword.getBytes("UTF-8")); 
		    		// Signum 1 keeps the digest positive. `toString(16)` drops leading zeros, so a
		    		// digest starting with byte 0x0a gives 31 hex digits, and the client's string
		    		// must match that exactly.
		    		BigInteger hash = new BigInteger(1,md5.digest());
		    		if( password.equals( hash.toString(16)) )
		    		{
			    		superuser = true;
		    	    	logged = true;
		    	    	user = username;
		    		}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    		// Reached when SuperUser is not requested, the secret is unset, the hash did not
    		// match, or the SuperUser check threw. A `SQLException` from the database leaves
    		// `logged` false.
    		if( superuser == false )
    		{
    	    	DbUser dbUser = new DbUser(ServerController.getInstance().sqlDataSourceManager);
    	    	try
    	    	{
    	    		logged = dbUser.validUserPassword(username, password);
    	    		if( logged )
    	    		{
    	    			user = username;
    	    		}
    	    	}
    	    	catch(SQLException e)
    	    	{
    	    		e.printStackTrace();
    	         }
    		}
    		/*
    		 * Run LOG
    		 */
    	    if( logged ) 
    	    {
    	    	_log.info("WSClient User login success : {}", user);
    	    } else {
    	    	_log.error("WSClient User login fail : {}", username);
    	    }    		
    	    
    	    return logged;
    }

    @WebMethod()
    public void logout()
    {
        // `user` is kept, so the log line below names the last user that logged in.
        logged = false;
        superuser = false;
        _log.info("WSClient User logout : {}", user);
    }
    
    /**
     * @return logged
     */
    @WebMethod()
    public boolean isAuthenticated() {
        return logged;
    }

    /**
     * @return superuser
     */
    @WebMethod()
    public boolean isSuperUser() {
        return superuser;
    }    
	//-------------------------------------------------------------------------------------------
	//Web Server Version
	//-------------------------------------------------------------------------------------------	
	/**
	 * @return the current version of NVS
	 */
   @WebMethod()
   public String getVersion() throws UserNotLoggedException, FileNotFoundException, IOException, XmlPullParserException {
	// Build information is only returned to logged-in callers.
	if( logged == false ) {
           throw new UserNotLoggedException();
       }
       StringBuilder versionSb = new StringBuilder();
       // The result reads as the version, then " build ", then the build identifier.
       versionSb.append(BuildInfo.getInstance().getVersion()).append(" build ").append(BuildInfo.getInstance().getBuild());
       
       return versionSb.toString();
   }
   
	/**
	 * @return always true, every version is accepted
	 */
   @WebMethod()
   public boolean checkVersion(String version) throws NotCompatibleVersionException
   {
	   // Never throws `NotCompatibleVersionException` despite the declaration, so no caller is
	   // rejected here.
	   return true;
   }
    
}
